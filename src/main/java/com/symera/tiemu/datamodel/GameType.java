/*
 * Holds one game category's id, name and picture under TiFieldAnnotation ids 1 to 3, matching
 * GameInfo's typeid, typename and typepic.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class GameType {
	@TiFieldAnnotation(id=1)
	public int typeid;
	@TiFieldAnnotation(id=2)
	public String typename;
	@TiFieldAnnotation(id=3)
	public String typepic;
	@Override
	public String toString() {
		return "GameType [typeid=" + typeid + ", typename=" + typename
				+ ", typepic=" + typepic + "]";
	}
	
}
