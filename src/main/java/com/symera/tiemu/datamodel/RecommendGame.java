/*
 * Pairs a game id with a search count; neither field carries a TiFieldAnnotation id.
 */
package com.symera.tiemu.datamodel;

public class RecommendGame {
	
	public int gameid;
	public int searchcount;
	
	@Override
	public String toString() {
		return "RecommendGame [gameid=" + gameid + ", searchcount="
				+ searchcount + "]";
	}
	

}
