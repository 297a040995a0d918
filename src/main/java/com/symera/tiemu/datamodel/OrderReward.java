/*
 * Plain data holder for a reward order: eight public fields carry TiFieldAnnotation ids 1 to 8, id
 * is left untagged, and toString prints all nine fields.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class OrderReward {
	@TiFieldAnnotation(id = 1)
	public int rewardid;
	@TiFieldAnnotation(id = 2)
	public String srcunionid;
	@TiFieldAnnotation(id = 3)
	public String targetunionid;
	@TiFieldAnnotation(id = 4)
	public long ordertime;
	@TiFieldAnnotation(id = 5)
	public long orderexpiretime;
	@TiFieldAnnotation(id = 6)
	public long expiretime;
	@TiFieldAnnotation(id = 7)
	public long finishtime;
	@TiFieldAnnotation(id = 8)
	public long orderstate;
	
	/**
	 * This is the only field with no TiFieldAnnotation id, yet toString still includes it as the
	 * last entry.
	 */
	public int id;
	
	@Override
	public String toString() {
		return "OrderReward [rewardid=" + rewardid + ", srcunionid=" + srcunionid + ", targetunionid="
				+ targetunionid + ", ordertime=" + ordertime + ", orderexpiretime=" + orderexpiretime + ", expiretime="
				+ expiretime + ", finishtime=" + finishtime + ", orderstate=" + orderstate + ", id=" + id + "]";
	}
	
	
}
