/*
 * Describes a client version with its detail text, download url and update state under
 * TiFieldAnnotation ids 1 to 4, plus an unannotated targetversion.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class ClientVersionInfo {
    /**
     * Values meant for state are 1, 2 and 3. A new object has state 0, which matches none of them
     * until it is set.
     */
    public static final int ClientVersionState_Normal = 1;
    public static final int ClientVersionState_OptionUpdate = 2;
    public static final int ClientVersionState_RequireUpdate = 3;
	@TiFieldAnnotation(id=1)
	public String version;
	@TiFieldAnnotation(id=2)
	public String versiondetail;
	@TiFieldAnnotation(id=3)
	public String downloadurl;
	@TiFieldAnnotation(id=4)
    public int state;
	
    public String targetversion;

    @Override
    public String toString() {
        return "ClientVersionInfo [version=" + version + ", versiondetail="
                + versiondetail + ", downloadurl=" + downloadurl + ", state="
                + state + ", targetversion=" + targetversion + "]";
    }
	
	
}
