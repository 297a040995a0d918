/*
 * Stores a turbo key bitmask for each control description and copies it to every player slot of
 * the current game mask whose description matches.
 */
package com.symera.tiemu.utils;

import com.symera.tiemu.activity.EmuBaseActivity;
import com.symera.tiemu.emuhelper.Control_Game_Mask;

import java.util.HashMap;

public class TurboKeys {

	private static HashMap<String, Integer> turboByDesc = new HashMap<String, Integer>();

	public static boolean isTurbo(String desc, int key) {
		Integer turbo = turboByDesc.get(desc);
		// All bits of key must be set: with stored 0b0110, key 0b0010 is true and key 0b0011 is
		// false.
		return turbo!=null && (turbo & key) == key;
	}

	public static void setTurbo(String desc, int key) {
		// Replaces the whole stored mask rather than adding bits.
		turboByDesc.put(desc, key);

		Control_Game_Mask mask = EmuBaseActivity.getInstance().getMask();
		for (int i = 0; i < mask.getMaxPlayer(); i++) {
			if (mask.getDesc(i) != null && desc.equals(mask.getDesc(i))) {
				mask.setTurbos(i, key);
			}
		}
	}

	public static void setTurbo(String desc) {
		Integer turbo = turboByDesc.get(desc);
		// An unknown description is stored as 0, meaning no turbo keys.
		if (turbo == null) {
			setTurbo(desc, 0);
			return;
		}

		setTurbo(desc,turbo);
	}

}
