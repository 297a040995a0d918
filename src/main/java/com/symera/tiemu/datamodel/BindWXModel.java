/*
 * Holds the unionid, openid and access token for a WeChat binding under TiFieldAnnotation ids 1 to
 * 3; toString prints all three as they are.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class BindWXModel {
	@TiFieldAnnotation(id=1)
	public String unionid;
	@TiFieldAnnotation(id=2)
	public String openid;
	@TiFieldAnnotation(id=3)
	public String accesstoken;
	@Override
	public String toString() {
		return "BindWXModel [unionid=" + unionid + ", openid=" + openid
				+ ", accesstoken=" + accesstoken + "]";
	}
	
}
