/*
 * Represents one message between users, with sender and target ids, a type, a byte payload and a
 * time under TiFieldAnnotation ids 1 to 5. It also has unannotated id, state and subfix fields.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

import java.util.Arrays;

public class GameMessage {

	/**
	 * Type constants: 1 for normal and 2 for reward.
	 */
	public static final int MessageType_Normal = 1;			
	public static final int MessageType_Reward = 2;
	@TiFieldAnnotation(id=1)
	public long fromid;
	@TiFieldAnnotation(id=2)
	public long targetid;
	@TiFieldAnnotation(id=3)
	public int type;
	@TiFieldAnnotation(id=4)
	public byte description[];
	@TiFieldAnnotation(id=5)
	public long time;
	
	public long id;
	public int state;
	public int subfix;

    @Override
    public String toString() {
        return "GameMessage [fromid=" + fromid + ", targetid=" + targetid
                + ", type=" + type + ", description="
                + Arrays.toString(description) + ", time=" + time + ", id="
                + id + ", state=" + state + ", subfix=" + subfix + "]";
    }
	
	
}
