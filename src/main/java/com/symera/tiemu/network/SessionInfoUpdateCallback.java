package com.symera.tiemu.network;

import com.symera.tiemu.datamodel.GameSession;

/**
 * Listener for GameSession changes; onDestory receives only an id, not a GameSession.
 */
public interface SessionInfoUpdateCallback
{
	public void onUpdate(GameSession newInfo);

	public void onDestory(int id);
}
