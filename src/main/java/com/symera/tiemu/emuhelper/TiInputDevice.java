/*
 * Wraps an Android InputDevice with an index that tells apart several devices of the same kind:
 * from index 2 upward, the index is added to the name and the descriptor. On API 19 and above the
 * descriptor comes from InputDevice.getDescriptor; below that it comes from the device name.
 */
package com.symera.tiemu.emuhelper;

import android.os.Build;
import android.view.InputDevice;

public class TiInputDevice {
    private int index;
    private InputDevice device;

    public TiInputDevice(InputDevice aDevice, int aIndex) {
        this.device = aDevice;
        this.index = aIndex;
    }

    /**
     * Leaves the device null, and every getter except isJoyStick reads it.
     */
    public TiInputDevice() {
    }

    public int getId() {
        return this.device.getId();
    }

    public String getName() {
        if (this.index > 1) {
            return this.device.getName() + " #" + this.index;
        }
        return this.device.getName();
    }

    public String getDescriptor() {
        if (Build.VERSION.SDK_INT >= 19) {
            if (this.index > 1) {
                return this.device.getDescriptor() + this.index;
            }
            return this.device.getDescriptor();
        }
        if (this.index > 1) {
            return this.device.getName() + this.index;
        }
        return this.device.getName();
    }

    public InputDevice getDevice() {
        return this.device;
    }

    public boolean isJoyStick() {
        return true;
    }
}
