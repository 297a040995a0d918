/*
 * Carries one user feedback report under TiFieldAnnotation ids 1 to 5: device name, OS and client
 * version, the game id and the text.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class Feedback {
	@TiFieldAnnotation(id=1)
	public String devicename;
	@TiFieldAnnotation(id=2)
	public String osversion;
	@TiFieldAnnotation(id=3)
	public String clientversion;
	@TiFieldAnnotation(id=4)
	public int gameid;
	@TiFieldAnnotation(id=5)
	public String content;
	
	/**
	 * userid, deviceid and time are unannotated and default to 0 or null; toString prints them
	 * with the rest.
	 */
	public long userid;
	
	public String deviceid;
	
	public long time;

    @Override
    public String toString() {
        return "Feedback [devicename=" + devicename + ", osversion="
                + osversion + ", clientversion=" + clientversion + ", gameid="
                + gameid + ", content=" + content + ", userid=" + userid
                + ", deviceid=" + deviceid + ", time=" + time + "]";
    }
	
}
