/*
 * Tick callback: isStop chooses between work and a final onStopWork.
 */
package com.symera.tiemu.emuhelper;

public interface TiWorkSession {
    public abstract boolean isStop();

    public abstract void work();

    public abstract void onStopWork();
}
