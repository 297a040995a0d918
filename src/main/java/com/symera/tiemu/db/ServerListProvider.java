/*
 * Holds the play-server list in a static field; getInfos returns null until init runs, then the
 * very list passed in.
 */
package com.symera.tiemu.db;

import com.symera.tiemu.datamodel.PlayServerInfo;

import java.util.ArrayList;

public class ServerListProvider {

	private static ArrayList<PlayServerInfo> playServerInfos ;
	public static void init(ArrayList<PlayServerInfo> infos){ 
		playServerInfos = infos;
	}
	public static ArrayList<PlayServerInfo> getInfos(){
		return playServerInfos;
	}

}
