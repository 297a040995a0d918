/*
 * Holds one pairing of an index with an emulator key value.
 */
package com.symera.tiemu.utils;

public class PhysicalCombo {
	public int index;
	public int emuKey;
	public PhysicalCombo(int index,int emuKey)
	{
		this.index = index;
		this.emuKey = emuKey;
	}
}
