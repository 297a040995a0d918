/*
 * Declares the operations a network core provides: voice clips and chat messages, delay values,
 * kicking and blocking users by id, admin status, per-player input and key pad state, server info,
 * handling of incoming TiRequest objects, a byte key and a map from input slot to user.
 */
package com.symera.tiemu.emuhelper;

import android.util.SparseArray;

import com.symera.tiemu.datamodel.PlayServerInfo;
import com.symera.tiemu.entry.SymeraUser;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiRequest;

public interface IBaseNetCore {
    void sendVoiceClip(byte[] data);

    int getDelay();

    public void kickUser(long userId);

    public void addBlockUser(long userId);

    public void removeBlockUser(long userId);

    public boolean isBlocked(long userId);

    void pauseAudio();

    void resumeAudio();

    void sendMessage(String text, TiConnection.SendCallback callback);

    boolean isAdmin();

    int getPlayerInput(int playerIndex);

    void setKeyPadDown(int keyIndex, int keyCode);

    void setKeyPadUp(int keyIndex, int keyCode);

    int getMaxPlayers();

    int getRemoteInputSize();

    PlayServerInfo getServerInfo();

    String getDelayInfo();

    void processData(TiRequest request);

    byte[] getKey();

    SparseArray<SymeraUser> getInputMap();
}
