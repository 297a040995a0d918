/*
 * Plain data holder for an order record: ten public fields carry TiFieldAnnotation ids 1 to 10,
 * one more field is untagged, and toString prints all eleven fields.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class OrderInner {
	/**
	 * Possible values for ordertype; nothing in this class checks that ordertype holds one of
	 * them.
	 */
	public static final int OrderType_Buy = 1;
	public static final int OrderType_Receive = 2;
	@TiFieldAnnotation(id = 1)
	public int productid;
	@TiFieldAnnotation(id = 2)
	public int gameid;
	@TiFieldAnnotation(id = 3)
	public String srcunionid;
	@TiFieldAnnotation(id = 4)
	public String targetunionid;
	@TiFieldAnnotation(id = 5)
	public int ordertype;
	@TiFieldAnnotation(id = 6)
	public long ordertime;
	@TiFieldAnnotation(id = 7)
	public long orderexpiretime;
	@TiFieldAnnotation(id = 8)
	public long expiretime;
	@TiFieldAnnotation(id = 9)
	public long finishtime;
	@TiFieldAnnotation(id = 10)
	public long orderstate;
	
	/**
	 * This is the only field without a TiFieldAnnotation, so it has no field id, though toString
	 * still prints it last.
	 */
	public int id;

	@Override
	public String toString() {
		return "OrderInner [productid=" + productid + ", gameid=" + gameid + ", srcunionid=" + srcunionid
				+ ", targetunionid=" + targetunionid + ", ordertype=" + ordertype + ", ordertime=" + ordertime
				+ ", orderexpiretime=" + orderexpiretime + ", expiretime=" + expiretime + ", finishtime=" + finishtime
				+ ", orderstate=" + orderstate + ", id=" + id + "]";
	}
	
}
