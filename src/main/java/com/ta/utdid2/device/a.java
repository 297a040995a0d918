/*
 * Holds one device record of four strings and two longs. Class b fills it through the
 * package-private setters, and readers use the getters. Strings start empty and the longs start at
 * zero.
 */
package com.ta.utdid2.device;

public final class a {
	private String a = "";
	private String b = "";
	private String c = "";
	private String d = "";
	private long e = 0;
	private long f = 0;

	final void a(long checksum) {
		this.f = checksum;
	}

	final long a() {
		return e;
	}

	final void b(long timestamp) {
		this.e = timestamp;
	}

	final public String b() {
		return a;
	}

	final void a(String mac) {
		this.a = mac;
	}

	final public String c() {
		return b;
	}

	final void b(String imei) {
		this.b = imei;
	}

	final public String d() {
		return c;
	}

	final void A(String device_id) {
		this.c = device_id;
	}

	final public String e() {
		return d;
	}

	final void B(String utdid) {
		this.d = utdid;
	}
}
