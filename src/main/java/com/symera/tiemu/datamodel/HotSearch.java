/*
 * Pairs a subject id with a game id under TiFieldAnnotation ids 1 and 2; toString prints both.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class HotSearch {
	@TiFieldAnnotation(id=1)
	public int subjectid;
	@TiFieldAnnotation(id=2)
	public int gameid;
	@Override
	public String toString() {
		return "HotSearch [subjectid=" + subjectid + ", gameid=" + gameid + "]";
	}
	
}
