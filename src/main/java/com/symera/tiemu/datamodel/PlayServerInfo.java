/*
 * Plain data holder for a play server's name, address, state, id and player count, tagged with
 * TiFieldAnnotation ids 1 to 5.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class PlayServerInfo {
	@TiFieldAnnotation(id = 1)
	public String servername;
	@TiFieldAnnotation(id = 2)
	public String address;
	@TiFieldAnnotation(id = 3)
	public int state;
	@TiFieldAnnotation(id = 4)
	public int id;
	@TiFieldAnnotation(id = 5)
	public int playercount;
	/**
	 * This is the only field with no TiFieldAnnotation, though toString still prints it.
	 */
	public String inneraddress;
	
	@Override
	public String toString() {
		return "PlayServerInfo [servername=" + servername + ", address=" + address + ", state=" + state + ", id=" + id
				+ ", playercount=" + playercount + ", inneraddress=" + inneraddress + "]";
	}

}
