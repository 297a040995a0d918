package com.symera.tiemu.imagine;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.symera.tiemu.activity.BaseActivity;

import java.io.IOException;
import java.util.UUID;

/**
 * Bluetooth pads for the native host. A scan reports each found device's class to the host and,
 * when the host wants that class, its address and name; the end of the scan is reported as status
 * 0. Sockets are RFCOMM serial-port sockets.
 */
public final class Bluetooth
{
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static BroadcastReceiver scanReceiver;

	public static BluetoothAdapter defaultAdapter()
	{
		return BluetoothAdapter.getDefaultAdapter();
	}

	public static boolean startScan(Activity act, BluetoothAdapter adapter)
	{
		if (scanReceiver == null)
		{
			scanReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
					{
						BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						if (BaseActivity.onScanDeviceClass(device.getBluetoothClass().getDeviceClass()))
							BaseActivity.onScanDeviceName(device.getAddress(), device.getName());
					}
					else
					{
						context.unregisterReceiver(this);
						scanReceiver = null;
						BaseActivity.onBTScanStatus(0);
					}
				}
			};
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			act.registerReceiver(scanReceiver, filter);
		}
		return adapter.startDiscovery();
	}

	/**
	 * The scan's end then arrives as a finished scan.
	 */
	public static void cancelScan(Activity act, BluetoothAdapter adapter)
	{
		adapter.cancelDiscovery();
	}

	/**
	 * A non-zero listen waits for the device to connect instead of connecting to addr. Returns
	 * null when no connection is made.
	 */
	public static BluetoothSocket openSocket(BluetoothAdapter adapter, String addr, int listen, boolean insecure)
	{
		try
		{
			if (listen != 0)
			{
				BluetoothServerSocket server = insecure
						? adapter.listenUsingInsecureRfcommWithServiceRecord("pad", SERIAL_PORT)
						: adapter.listenUsingRfcommWithServiceRecord("pad", SERIAL_PORT);
				BluetoothSocket socket;
				try
				{
					socket = server.accept();
				}
				finally
				{
					server.close();
				}
				return socket;
			}
			BluetoothDevice device = adapter.getRemoteDevice(addr);
			BluetoothSocket socket = insecure
					? device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT)
					: device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			try
			{
				socket.connect();
			}
			catch (IOException connectError)
			{
				try
				{
					socket.close();
				}
				catch (IOException ignored) {}
				throw connectError;
			}
			return socket;
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
