/*
 * Models a user account: login data, profile, points and binding kind under TiFieldAnnotation ids
 * 1 to 15 and 48, plus bindstate, channel and runtime connection state. resetInfo clears the
 * profile, copyInfo copies it from another GameUser, and copyInfoFromBindQQModel fills it from QQ
 * data. None of these three methods touches userid, token, password, deviceid, regtime,
 * credential, channel or the connection fields.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation;


public class GameUser {
	@TiFieldAnnotation(id=1)
	public long userid;
	@TiFieldAnnotation(id=2)
	public String token;
	@TiFieldAnnotation(id=3)
	public String password;
	@TiFieldAnnotation(id=4)
	public String deviceid;
	@TiFieldAnnotation(id=5)
	public long regtime;
	@TiFieldAnnotation(id=6)
	public String unionid;
	@TiFieldAnnotation(id=7)
	public String openid;
	@TiFieldAnnotation(id=8)
	public String nickname;
	@TiFieldAnnotation(id=9)
	public int sex;
	@TiFieldAnnotation(id=10)
	public String province;
	@TiFieldAnnotation(id=11)
	public String city;
	@TiFieldAnnotation(id=12)
	public String country;
	@TiFieldAnnotation(id=13)
	public String headimgurl;
	@TiFieldAnnotation(id=14)
	public int point;
	@TiFieldAnnotation(id=15)
	public int bindtype;
	
	public int bindstate;
	public String channel;
	
	@TiFieldAnnotation(id=48)
	public byte[] credential;
	
	//runtime data;
	public boolean logoned;
	public TiConnection conn;
	public String connectKey;
	


	/**
	 * A reset user ends with null profile strings and ids, sex and point at 0, bindstate 0, and
	 * bindtype 1 rather than 0.
	 */
	public void resetInfo(){
		nickname = null;
		sex = 0;
		province = null;
		city = null;
		country = null;
		headimgurl = null;
		point = 0;
		unionid = null;
		openid = null;
		bindstate = 0;
		bindtype = 1;
	}
	
	/**
	 * Copies profile, ids, point and bindtype but keeps this object's bindstate; user must be
	 * non-null.
	 */
	public void copyInfo(GameUser user){
		nickname = user.nickname;
		sex = user.sex;
		province = user.province;
		city = user.city;
		country = user.country;
		headimgurl = user.headimgurl;
		unionid = user.unionid;
		openid = user.openid;
		point = user.point;
		bindtype = user.bindtype;
	}
	
	public void copyInfoFromBindQQModel(BindQQModel user){
		nickname = user.nickname;
		// A null or empty sex keeps the current value, exactly 女 gives 2, and any other text gives
		// 1.
		if (user.sex!=null && !user.sex.isEmpty()){
			if(user.sex.equals("女")) {
				sex = 2;
			}
			else{
				sex = 1;
			}
		}
		province = user.province;
		city = user.city;
		country = user.country;
		headimgurl = user.headimgurl;
		openid = user.openid;
		// unionid also takes the QQ openid, so both fields end equal; point and bindtype stay
		// unchanged.
		unionid = user.openid;
	}

    @Override
    public String toString() {
        // Masks token and password as *** and shows credential only by its length, as in [16
        // bytes].
        return "GameUser [userid=" + userid + ", token=" + (token == null ? null : "***")
                + ", password=" + (password == null ? null : "***") + ", deviceid=" + deviceid
                + ", regtime=" + regtime + ", unionid=" + unionid + ", openid="
                + openid + ", nickname=" + nickname + ", sex=" + sex
                + ", province=" + province + ", city=" + city + ", country="
                + country + ", headimgurl=" + headimgurl + ", point=" + point
                + ", bindtype=" + bindtype + ", credential="
                + (credential == null ? null : "[" + credential.length + " bytes]") + ", channel=" + channel
                + ", bindstate=" + bindstate + ", logoned=" + logoned
                + ", conn=" + conn + ", connectKey=" + connectKey + "]";
    }
	
}
