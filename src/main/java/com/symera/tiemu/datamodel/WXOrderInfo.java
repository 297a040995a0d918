/*
 * Holds five order strings, numbered 1 to 5 by TiFieldAnnotation and spelled as their names stand,
 * with a toString that prints each one.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class WXOrderInfo {

	@TiFieldAnnotation(id = 1)
	public String appid;
	@TiFieldAnnotation(id = 2)
	public String mch_id;
	@TiFieldAnnotation(id = 3)
	public String prepay_id;
	@TiFieldAnnotation(id = 4)
	public String code_url;
	@TiFieldAnnotation(id = 5)
	public String key;
	@Override
	public String toString() {
		return "WXOrderInfo [appid=" + appid + ", mch_id=" + mch_id
				+ ", prepay_id=" + prepay_id + ", code_url=" + code_url
				+ ", key=" + key + "]";
	}
	
	
}
