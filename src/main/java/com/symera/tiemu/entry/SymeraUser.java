/*
 * Keeps a process-wide user profile, extending GameUser, stored as one object file named .GAME in
 * the app files directory. getInstance loads that file lazily. Each setter changes a field and
 * then rewrites the whole object through saveUser, which can also send a local
 * ACTION_USERINFO_UPDATED broadcast. Boolean preferences are packed as bits of switches. Danmaku
 * and raphe are stored inverted, so a cleared bit means on. Equality and hashing depend only on
 * userid.
 */
package com.symera.tiemu.entry;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.symera.tiemu.R;
import com.symera.tiemu.datamodel.GameUser;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation;
import com.brilerix.ticommon.tiutil.TiFileUtils;

import java.io.File;

public class SymeraUser extends GameUser {

	@TiFieldAnnotation(id = 80)
	public int switches;

	@TiFieldAnnotation(id = 81)
	public long lastMsgTime;

	@TiFieldAnnotation(id = 82)
	public int screenMode;
	
	@TiFieldAnnotation(id = 83)
	public int textureMode;
	
	@TiFieldAnnotation(id = 84)
	public int REMOTEINPUTSIZE;

	public static final int SCREEN_MODE_ORIGINAL = 0;

	public static final int SCREEN_MODE_FULL = 1;

	public static final int SCREEN_MODE_SMALL = 2;
	
	public static final int SCREEN_MODE_4_3 = 3;
	
	public static final int SCREEN_MODE_SMALL_4_3 = 4;
	
    public static final int PLAYGAME_TRANSPARENT_MENU = 7;
    
    public static final int PLAYGAME_SHOW_NET_STATES = 8;
    public static final int SHOW_NAVIGATION_BAR = 9;
	
	private static SymeraUser instance;
	
	/**
	 * Computed when the class loads, so the application instance must already exist.
	 */
	private static final String gamePath = TiEmuApplication.getInstance().getFilesDir()+"/.GAME";

	public static SymeraUser getInstance() {
		// The file is read only on the first call, or again after destory clears the cache.
		if (SymeraUser.instance == null) {
			SymeraUser.instance = loadUser();
		}
		return SymeraUser.instance;
	}

	/**
	 * Clears the profile fields of the cached instance, not necessarily this object, then saves
	 * and broadcasts.
	 */
	public void clearProfile() {
		instance.nickname = null;
		instance.sex = 0;
		instance.province = null;
		instance.city = null;
		instance.country = null;
		instance.headimgurl = null;
		instance.point = 0;
		instance.unionid = null;
		saveUser(true);
	}
	
	public int getScreenMode(){
		return this.screenMode;
	}
	
	public void setScreenMode(int screenMode){
		this.screenMode = screenMode;
		saveUser(false);
	}

	public void saveSwitches(int flag, boolean set) {
		if(flag > 63 || flag < 0)
			return;
		// Example: for flag 3 with switches 0b0001, set gives 0b1001; clear ANDs with ~0b1000,
		// which gives back 0b0001.
		if(set)
			this.switches = (1<<flag) | this.switches;
		else
			this.switches = ~(1<<flag) & this.switches;
		saveUser(false);
	}

	public boolean getSwitches(int flag) {
		int data = this.switches;
		int flagValue = 1<<flag;
		return (data & flagValue) == flagValue;
	}
	/**
	 * Bit 3 holds the opposite of "show", so the default 0 means danmaku is shown.
	 */
	public void setShowDanmaku(boolean show){
		saveSwitches(3, !show);
	}
	
	public boolean isShowDanmaku(){
		return !getSwitches(3);
	}
	
	public void setTcpConnection(boolean connected){
		saveSwitches(6, connected);
	}
	
	public boolean isTcpConnection(){
		return getSwitches(6);
	}
	
	public void setBinded(boolean binded){
		saveSwitches(2, binded);
	}
	
	public boolean isBinded(){
		return getSwitches(2);
	}
	public void setHasNewMessage(boolean hasNew){
		saveSwitches(1, hasNew);
	}
	public boolean hasNewMessage(){
		return getSwitches(1);
	}
	public void setShouldVibrate(boolean vibrate){
		saveSwitches(4, vibrate);
	}
	public boolean shouldVibrate(){
		return getSwitches(4);
	}
	public void setShouldRaphe(boolean raphe){
		// Stored inverted like danmaku, so a zero bit 5 means shouldRaphe returns true.
		saveSwitches(5, !raphe);
	}
	public boolean shouldRaphe(){
		return !getSwitches(5);
	}
	
	public static void saveUser(SymeraUser user,boolean broadcastUserInfoUpdated) {
		// The given user replaces the cached instance before it is written, so later getInstance
		// calls return it.
		SymeraUser.instance = user;
		TiFileUtils.saveObjectToFile(user, gamePath);
		if (broadcastUserInfoUpdated) {
			Intent intent = new Intent("ACTION_USERINFO_UPDATED");
			LocalBroadcastManager.getInstance(TiEmuApplication.getInstance())
            .sendBroadcast(intent);
		}
	}

	public static void saveUser(boolean broadcastUserInfoUpdated) {
		// Writes the cached instance, not this, so setters only persist their change when called
		// on the cached object.
		TiFileUtils.saveObjectToFile(instance, gamePath);
		if (broadcastUserInfoUpdated) {
			Intent intent = new Intent("ACTION_USERINFO_UPDATED");
			LocalBroadcastManager.getInstance(TiEmuApplication.getInstance())
                    .sendBroadcast(intent);
		}
	}

	public void setLastMsgTime(long lastMsgTime) {
		this.lastMsgTime = lastMsgTime;
		saveUser(false);
	}

	public void setPoint(int point, boolean notifyUser) {
		this.point = point;
		saveUser(notifyUser);
	}

	/**
	 * Deletes the file and drops the cache, so the next getInstance loads from the file path
	 * again.
	 */
	public static void destory() {
		TiFileUtils.deleteFile(new File(gamePath));
		SymeraUser.instance = null;
	}

	public String getNickName() {
		// With no nickname, the result is the nickname_prefix string followed by userid.
		return nickname == null ? TiEmuApplication.getInstance().getString(
				R.string.nickname_prefix)
				+ userid : nickname;
	}

	public boolean hasNickName() {
		return nickname != null;
	}

	@Override
	public int hashCode() {
		// Hashes userid alone, which matches equals comparing only userid.
		return Long.valueOf(userid).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SymeraUser) {
			return this.userid == ((SymeraUser) obj).userid;
		}

		return false;
	}

	private static SymeraUser loadUser() {
		SymeraUser user = (SymeraUser) TiFileUtils.loadObjectFromFile(SymeraUser.class, gamePath);
		return user;
	}
}
