/*
 * Sends a GameSession through TiObjectConverter.getBytes and back through getObject, then checks
 * that the result matches. It covers plain values, nested objects, a list of users with byte
 * arrays, and a field that is never set, which must stay null.
 */
package com.brilerix.ticommon.tiutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brilerix.ticommon.titrace.TiTraceLevel;
import com.brilerix.ticommon.titrace.TiTracer;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.datamodel.GameSession;
import com.symera.tiemu.datamodel.GameUser;
import com.symera.tiemu.datamodel.PlayServerInfo;

import org.junit.Test;

public class TiObjectConverterTest {

	@Test
	public void gameSessionRoundTripsWithNestedAndListFields() {
		TiTracer.initialize(TiTraceLevel.Warn);
		GameSession s = new GameSession();
		s.tableid = 7;
		s.sessionkey = "key-1";
		s.gameinfo = new GameInfo();
		s.gameinfo.gameid = 1001;
		s.gameinfo.name = "Game";
		s.gameinfo.addtime = 1234567890123L;
		s.gameserver = new PlayServerInfo();
		s.gameserver.address = "127.0.0.1:61024";
		// Two users with ids 1 and 2; each credential ends with its id, so the second one is {1,
		// 2, 2}.
		for (long id = 1; id <= 2; id++) {
			GameUser u = new GameUser();
			u.userid = id;
			u.nickname = "p" + id;
			u.credential = new byte[] { 1, 2, (byte) id };
			s.players.add(u);
		}

		GameSession back = TiObjectConverter.getObject(GameSession.class, TiObjectConverter.getBytes(s));

		assertEquals(7, back.tableid);
		assertEquals("key-1", back.sessionkey);
		// servername is never assigned, so the round trip must give back null and not some other
		// value.
		assertNull(back.servername);
		assertEquals(1001, back.gameinfo.gameid);
		assertEquals("Game", back.gameinfo.name);
		assertEquals(1234567890123L, back.gameinfo.addtime);
		assertEquals("127.0.0.1:61024", back.gameserver.address);
		assertEquals(2, back.players.size());
		// Index 1 holds userid 2 and index 0 holds nickname p1, which shows that the list comes
		// back in its original order.
		assertEquals(2L, back.players.get(1).userid);
		assertEquals("p1", back.players.get(0).nickname);
		assertArrayEquals(new byte[] { 1, 2, 2 }, back.players.get(1).credential);
	}
}
