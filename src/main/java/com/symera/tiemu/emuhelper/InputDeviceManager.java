/*
 * Keeps static registries of game controllers. devices is keyed by descriptor and vdevices by
 * integer id, and both hold TiInputDevice entries for hardware joysticks and virtual devices.
 * initialize is reference-counted: the first call registers a receiver for virtual-device intents
 * and an InputManager listener, then clears both maps and loads the current devices. Each add, and
 * each removal that finds an entry in devices, sends a local ACTION_GAMECONTROLLER_CHANGED
 * broadcast. Each uninitialize must match an initialize, and the call that brings the count to
 * zero unregisters both listeners.
 */
package com.symera.tiemu.emuhelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.input.InputManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.InputDevice;

import com.symera.tiemu.R;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.service.TiVirtualDeviceProvider;
import com.symera.tiemu.service.TiVirtualInputDevice;
import com.symera.tiemu.utils.Consts;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public class InputDeviceManager {
    /**
     * Keyed by descriptor, so adding a device whose descriptor is already present replaces the
     * earlier entry.
     */
    public static HashMap<String, TiInputDevice> devices = new HashMap<String, TiInputDevice>();
    public static SparseArray<TiInputDevice> vdevices = new SparseArray<TiInputDevice>();

    private static InputManager inputManager;
    private static BroadcastReceiver _receiver;

    private static InputManager.InputDeviceListener deviceListener;

    /**
     * Counts initialize calls so that only the first one sets up, and only the matching final
     * uninitialize tears down.
     */
    private static AtomicInteger initCount = new AtomicInteger(0);

    public static void initialize() {
        if (initCount.getAndIncrement() > 0)
            return;

        _receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context paramContext, Intent paramIntent) {
                switch (paramIntent.getAction()) {
                    case "ACTION_NEWINPUTDEVICE": {
                        // The virtual device arrives as a serialized byte array in the
                        // "virtualinputdevice" extra and is rebuilt with TiObjectConverter.
                        TiVirtualInputDevice vd = TiObjectConverter.getObject(TiVirtualInputDevice.class, paramIntent.getByteArrayExtra("virtualinputdevice"));

                        InputDeviceManager.addVirtualDevice(vd);
                        String msg = String.format(TiEmuApplication.getInstance().getString(R.string.device_connected), vd.getName());
                        TiEmuApplication.getInstance().toast(msg);

                        break;
                    }
                    case "ACTION_REMOVEINPUTDEVICE":

                        TiVirtualInputDevice vd = TiObjectConverter.getObject(TiVirtualInputDevice.class, paramIntent.getByteArrayExtra("virtualinputdevice"));

                        InputDeviceManager.removeDevice(vd.getDescriptor());
                        String msg2 = String.format(TiEmuApplication.getInstance().getString(R.string.device_disconnected), vd.getName());
                        TiEmuApplication.getInstance().toast(msg2);

                        break;

                    default:
                        break;
                }
            }

        };

        IntentFilter filter = new IntentFilter("ACTION_NEWINPUTDEVICE");
        filter.addAction("ACTION_REMOVEINPUTDEVICE");
        // On SDK 33 and above the receiver is registered as not exported. Older releases instead
        // limit senders to holders of Consts.INTERNAL_PERMISSION.
        if (Build.VERSION.SDK_INT >= 33) {
            TiEmuApplication.getInstance().registerReceiver(_receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            TiEmuApplication.getInstance().registerReceiver(_receiver, filter, Consts.INTERNAL_PERMISSION, null);
        }

        deviceListener = new InputManager.InputDeviceListener() {

            @Override
            public void onInputDeviceRemoved(int deviceid) {
                // A toast is shown only if the removed id was tracked in devices.
                TiInputDevice dev2 = removeDevice(deviceid);
                if (dev2 != null) {
                    String msg = String.format(TiEmuApplication.getInstance().getString(R.string.device_disconnected),
                            dev2.getName());
                    TiEmuApplication.getInstance().toast(msg);
                }
            }

            @Override
            public void onInputDeviceChanged(int deviceid) {
                // A changed device is removed and added again to refresh its entry, with no toast.
                // If it can no longer be looked up, nothing changes.
                InputDevice dev = InputDevice.getDevice(deviceid);
                if (dev != null) {
                    removeDevice(deviceid);
                    addInputDevice(dev);
                }
            }

            @Override
            public void onInputDeviceAdded(int deviceid) {
                // The connect toast appears even when addInputDevice drops the device for not
                // being a joystick.
                InputDevice dev = InputDevice.getDevice(deviceid);
                if (dev != null) {
                    InputDeviceManager.addInputDevice(dev);
                    String msg = String.format(TiEmuApplication.getInstance().getString(R.string.device_connected),
                            dev.getName());
                    TiEmuApplication.getInstance().toast(msg);
                }
            }
        };

        // Both maps are cleared only on first initialization, just before the current devices are
        // enumerated.
        devices.clear();
        vdevices.clear();

        if (inputManager == null)
            inputManager = (InputManager) TiEmuApplication.getInstance().getSystemService(Context.INPUT_SERVICE);

        // A null handler makes the listener run on the calling thread's looper.
        inputManager.registerInputDeviceListener(deviceListener, null);

        int[] devids = InputDevice.getDeviceIds();
        InputDevice pDevice;


        for (int i = 0; i < devids.length; i++) {
            pDevice = InputDevice.getDevice(devids[i]);
            if (pDevice != null) {
                // On SDK 19 and above, devices that report isVirtual are skipped. Below 19, every
                // device is offered to addInputDevice.
                if (Build.VERSION.SDK_INT >= 19) {
                    if (!pDevice.isVirtual())
                        addInputDevice(pDevice);
                } else {
                    addInputDevice(pDevice);
                }
            }
        }

        for (TiVirtualInputDevice vd : TiVirtualDeviceProvider.getVirtualDevices()) {
            addVirtualDevice(vd);
        }
    }

    /**
     * Removes by descriptor, then drops the same device's id from vdevices. An unknown descriptor
     * changes nothing and sends no broadcast.
     */
    protected synchronized static void removeDevice(String paramString) {
        TiInputDevice dev = devices.remove(paramString);
        if (dev != null) {
            vdevices.remove(dev.getId());

            Intent intent = new Intent("ACTION_GAMECONTROLLER_CHANGED");
            LocalBroadcastManager.getInstance(TiEmuApplication.getInstance()).sendBroadcast(intent);
        }
    }

    /**
     * The vdevices entry is always removed. devices is then scanned for the first entry with this
     * id, which is removed and returned. If none is found, null is returned.
     */
    protected synchronized static TiInputDevice removeDevice(int deviceid) {
        vdevices.remove(deviceid);
        Iterator<TiInputDevice> iterator = devices.values().iterator();
        while (iterator.hasNext()) {
            TiInputDevice d = iterator.next();
            if (d.getId() == deviceid) {
                iterator.remove();

                Intent intent = new Intent("ACTION_GAMECONTROLLER_CHANGED");
                LocalBroadcastManager.getInstance(TiEmuApplication.getInstance()).sendBroadcast(intent);

                return d;
            }
        }

        return null;
    }

    /**
     * The id is 1 plus the number of entries with the same descriptor: none gives 1, one existing
     * entry gives 2. The put then replaces that existing entry in devices.
     */
    private synchronized static void addVirtualDevice(TiVirtualInputDevice paramVD) {
        int num = 1;
        for (TiInputDevice d : devices.values()) {
            if (d.getDescriptor().equals(paramVD.getDescriptor()))
                num++;
        }

        paramVD.setId(num);

        devices.put(paramVD.getDescriptor(), paramVD);
        vdevices.put(paramVD.getId(), paramVD);

        Intent intent = new Intent("ACTION_GAMECONTROLLER_CHANGED");
        LocalBroadcastManager.getInstance(TiEmuApplication.getInstance()).sendBroadcast(intent);
    }

    private synchronized static void addInputDevice(InputDevice paramInputDevice) {
        int num = 1;
        for (TiInputDevice d : devices.values()) {
            String descriptor;
            // The key is the descriptor on SDK 19 and above, and the device name below that. The
            // count is passed to TiInputDevice as its number.
            if (Build.VERSION.SDK_INT >= 19) {
                descriptor = paramInputDevice.getDescriptor();
            } else {
                descriptor = paramInputDevice.getName();
            }

            if (d.getDescriptor() != null && d.getDescriptor().equals(descriptor))
                num++;
        }

        TiInputDevice d = new TiInputDevice(paramInputDevice, num);
        // Only devices that TiInputDevice reports as joysticks are registered. Others are dropped
        // without a broadcast.
        if (d.isJoyStick()) {
            devices.put(d.getDescriptor(), d);
            vdevices.put(d.getId(), d);

            Intent intent = new Intent("ACTION_GAMECONTROLLER_CHANGED");
            LocalBroadcastManager.getInstance(TiEmuApplication.getInstance()).sendBroadcast(intent);
        }
    }

    public static TiInputDevice getDevice(InputDevice device) {
        for (TiInputDevice d : devices.values()) {
            // Matches on the same InputDevice object or the same id, and returns the first match
            // in map order.
            if (d.getDevice() == device || d.getId() == device.getId()) {
                return d;
            }
        }

        return null;
    }


    public static void uninitialize() {
        // Only the call that brings the count to zero unregisters anything. The maps and
        // inputManager are kept.
        if (initCount.decrementAndGet() == 0) {
            TiEmuApplication.getInstance().unregisterReceiver(_receiver);
            inputManager.unregisterInputDeviceListener(deviceListener);
            deviceListener = null;
        }
    }

    /**
     * Looks up by id in vdevices and returns null when that id is not registered.
     */
    public static TiInputDevice getDevice(int paramInt) {
        return vdevices.get(paramInt);
    }

}
