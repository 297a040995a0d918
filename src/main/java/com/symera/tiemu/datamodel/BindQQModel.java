/*
 * Carries a QQ account's openid, access token and profile data under TiFieldAnnotation ids 1, 2
 * and 8 to 13, plus unannotated userip and sig. GameUser.copyInfoFromBindQQModel reads its profile
 * fields.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class BindQQModel {
	@TiFieldAnnotation(id=1)
	public String openid;
	@TiFieldAnnotation(id=2)
	public String accesstoken;
	@TiFieldAnnotation(id=8)
	public String nickname;			//用户在QQ空间的昵称。
	@TiFieldAnnotation(id=9)
	public String sex;			//性别。
	@TiFieldAnnotation(id=10)
	public String province;			//用户自定义的地址，省份;
	@TiFieldAnnotation(id=11)
	public String city;			//用户自定义的地址，城市;
	@TiFieldAnnotation(id=12)
	public String country;
	@TiFieldAnnotation(id=13)
	public String headimgurl;		//用户头像图片的URL
	
	public String userip;			//user's ip address.
	public String sig;
		@Override
		public String toString() {
			return "BindQQModel [openid=" + openid + ", accesstoken="
					+ (accesstoken == null ? null : "***") + ", nickname=" + nickname + ", sex=" + sex
					+ ", province=" + province + ", city=" + city
					+ ", country=" + country + ", headimgurl=" + headimgurl
					+ ", userip=" + userip + ", sig=" + (sig == null ? null : "***") + "]";
		}

	
}
