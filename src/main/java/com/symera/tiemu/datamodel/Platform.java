/*
 * Plain data holder describing a platform, with five public fields tagged TiFieldAnnotation ids 1
 * to 5 and a toString that prints each of them in id order.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class Platform {
	@TiFieldAnnotation(id = 1)
	public int platformid;
	@TiFieldAnnotation(id = 2)
	public String platformname;
	@TiFieldAnnotation(id = 3)
	public int platformtype;
	@TiFieldAnnotation(id = 4)
	public String platformpic;
	@TiFieldAnnotation(id = 5)
	public int platformstate;
	@Override
	public String toString() {
		return "Platform [platformid=" + platformid + ", platformname="
				+ platformname + ", platformtype=" + platformtype
				+ ", platformpic=" + platformpic + ", platformstate="
				+ platformstate + "]";
	}
	

}
