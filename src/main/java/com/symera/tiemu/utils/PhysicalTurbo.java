/*
 * Keeps turbo masks per name and copies them onto matching players of the current game mask.
 */
package com.symera.tiemu.utils;

import com.symera.tiemu.activity.EmuBaseActivity;
import com.symera.tiemu.emuhelper.Control_Game_Mask;

import java.util.HashMap;

public class PhysicalTurbo {

	private static HashMap<String,Integer> turbos = new HashMap<String,Integer>();

	
	public static boolean isTurbo(String name,int key)
	{
		Integer i = turbos.get(name);
		if(i!=null)
		{
			// True only when every bit of key is set in the stored mask.
			if((i.intValue() & key)==key)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
		
	}

	public static void setTurbo(String name, int turbo) {
		turbos.put(name, turbo);
		// Each player slot whose description equals name gets the new mask.
		Control_Game_Mask control_Game_Mask =  EmuBaseActivity.getInstance().getMask();
		for(int i = 0; i < control_Game_Mask.getMaxPlayer(); i++){
			if(control_Game_Mask.getDesc(i)!=null)
				if(name.equals(control_Game_Mask.getDesc(i))){
					control_Game_Mask.setTurbos(i, turbo);
				}
		}
	}

	/**
	 * Re-applies the stored mask to the game mask, using 0 for an unknown name.
	 */
	public static void setTurbo(String name) {
		Integer i = turbos.get(name);
		if(i == null){
			setTurbo(name,0);
		}else{
			setTurbo(name,i);
		}
	}

}
