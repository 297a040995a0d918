/*
 * Builds one device record per process and caches it. a(Context) returns the cached record or
 * calls b(Context), which, under the shared lock a_5, reads an identifier through c and other
 * values through f. It stores them in a new record with the current time and adds an Adler-32
 * checksum of those fields. A null context, or an identifier for which h.a is true, gives null.
 * Because null is also cached, the next call tries again.
 */
package com.ta.utdid2.device;

import android.content.Context;

import com.ta.utdid2.b.a.f;
import com.ta.utdid2.b.a.h;

import java.util.zip.Adler32;

public final class b {
	final static Object a_5 = new Object();
	static String a_4 = "YOUR_APP_KEY";
	private static a a = null;

	private static a b(Context context) {
		if (null != context) {
			a device_info = new a();
			synchronized (a_5) {
				String utdid = c.a(context).a();
				if (h.a(utdid)) {
					return null;
				}
				// Removes one trailing newline from the identifier before it is stored and hashed.
				if (utdid.endsWith("\n")) {
					utdid = utdid.substring(0, utdid.length() - 1);
				}
				a di = new a();
				long timestamp = System.currentTimeMillis();

				String imei = f.a(context);
				String mac = f.b(context);
				String device_id = imei;
				String primary_id = imei;
				di.A(device_id);
				di.a(primary_id);
				di.b(timestamp);

				di.b(mac);

				di.B(utdid);
				// The checksum input is, in order, the value set by B, the value set by A, the
				// timestamp as decimal digits, the value set by b(String) and the value set by
				// a(String).
				String from_checksum = String.format("%s%s%s%s%s", di.e(), di.d(), di.a(),
						di.c(), di.b());

				// Adler-32 over all collected fields, 0 when there is nothing to hash
				long checksum = 0;
				if (!h.a(from_checksum)) {
					Adler32 ad = new Adler32();
					ad.reset();
					// getBytes uses the platform default charset, so the checksum depends on it
					// for non-ASCII values.
					ad.update(from_checksum.getBytes());
					checksum = ad.getValue();
				}
				di.a(checksum);
				device_info = di;
			}
			return device_info;
		}
		return null;
	}

	/**
	 * Synchronized on the class, so concurrent first calls build the record only once.
	 */
	public synchronized static a a(Context context) {
		if (null != a) {
			return a;
		}
		if (context != null) {
			a device_info = null;
			device_info = b(context);
			a = device_info;
			return a;
		} else
			return null;
	}

}
