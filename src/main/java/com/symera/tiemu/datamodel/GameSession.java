/*
 * Describes one game table: its id, the GameInfo being played, the player list, the server name
 * and PlayServerInfo, a session key, a player count and a type. Nested fields carry
 * TiFieldType.Object or ObjectArray in their annotations.
 */
package com.symera.tiemu.datamodel;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation.TiFieldType;

import java.util.ArrayList;

public class GameSession {

	@TiFieldAnnotation(id = 1)
	public int tableid;
	
	@TiFieldAnnotation(id = 2,fieldtype=TiFieldType.Object)
	public GameInfo gameinfo;
	
	/**
	 * players starts as an empty list rather than null, so callers can add at once. playercount is
	 * a separate field and is not derived from the list size here.
	 */
	@TiFieldAnnotation(id = 3,fieldtype=TiFieldType.ObjectArray)
	public ArrayList<GameUser> players = new ArrayList<GameUser>();
	
	@TiFieldAnnotation(id = 4)
	public String servername;
	
	@TiFieldAnnotation(id = 5,fieldtype=TiFieldType.Object)
	public PlayServerInfo gameserver;
	
	@TiFieldAnnotation(id = 6)
	public String sessionkey;
	
	@TiFieldAnnotation(id = 7)
	public int playercount;
	
	@TiFieldAnnotation(id = 8)
	public int type;

    @Override
    public String toString() {
        return "GameSession [tableid=" + tableid + ", gameinfo=" + gameinfo
                + ", players=" + players + ", gameserver=" + gameserver
                + ", sessionkey=" + sessionkey + "]";
    }
	
	
}
