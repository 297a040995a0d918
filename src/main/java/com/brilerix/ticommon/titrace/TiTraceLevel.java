/*
 * Trace levels in steps of 100; get maps any value by value/100, so 250 gives Warn, and 500 or
 * anything negative below -99 gives Debug.
 */
package com.brilerix.ticommon.titrace;

public enum TiTraceLevel {
	Debug  (0),
	Info   (100),
	Warn   (200),
	Error  (300),
	Critical(400),
	;
	
	private int value;
	private static TiTraceLevel[] levelByIndex;
	
	TiTraceLevel(int value) {
		setValue(value);
	}
	
	public void setValue(int value) {
		this.value = value;
	}

	public int getValue(){
		return value;
	}

	public static TiTraceLevel get(int value) {
		int index = value / 100;
		if (index >= 0 && index < levelByIndex.length) return levelByIndex[index];
		return Debug;
	}
	
	static {
		// Needs each value to be a distinct multiple of 100 below 100 times the level count.
		levelByIndex = new TiTraceLevel[Debug.values().length];
		for (TiTraceLevel level : TiTraceLevel.values()) {
			levelByIndex[level.getValue()/100] = level;
		}
	}
}
