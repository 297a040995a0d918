/*
 * Runs an Android service that lets remote keypads connect over TCP port 62015 and act as input
 * devices. While advertising is switched on by broadcast, a thread announces this device's address
 * over UDP. A connecting keypad sends method 112 with its key, and handleTransaction then
 * registers it at once if the key was approved before, parks it in pendingTransactions while
 * asking the app for approval, or refuses it. The receiver completes or rejects parked requests.
 * registerDevice stores the device, hands its connection to TiVirtualKeypadEvent and announces it
 * with ACTION_NEWINPUTDEVICE.
 */
package com.symera.tiemu.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.symera.tiemu.datamodel.VirtualPadModel;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.utils.Consts;
import com.symera.tiemu.utils.DefaultExceptionHandler;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventReceived;
import com.brilerix.ticommon.ticonnection.TiEventSocket;
import com.brilerix.ticommon.ticonnection.TiTcpListener;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titrace.TiTraceLevel;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class TiVirtualKeypad extends Service {
	private static final String TAG = "TiVirtualKeypad";
	/**
	 * Set in onCreate; TiVirtualKeypadEvent reaches devices and sendBroadcast through it.
	 */
	static TiVirtualKeypad instance;
	/**
	 * Ids are handed out downward: the first new device gets -62015, the next -62016.
	 */
	private static int nextDeviceId = -62015;
	private int buttonCount;
	private int platformId;
	private boolean broadcasting;
	
	private TiTcpListener listener;

	/**
	 * Keys approved through Action_VKEY_AUTHED; later connections with these keys skip the
	 * approval step.
	 */
	CopyOnWriteArraySet<String> authedKeys = new CopyOnWriteArraySet<String>();
	/**
	 * Registered devices keyed by the hex key from header 7; the same string is stored as the
	 * device's desc, which TiVirtualKeypadEvent uses to remove the entry.
	 */
	ConcurrentHashMap<String, TiVirtualInputDevice> devices = new ConcurrentHashMap<String, TiVirtualInputDevice>();
	/**
	 * Registration requests waiting for approval, keyed like devices; an entry leaves on approval,
	 * on rejection or when its connection drops.
	 */
	private ConcurrentHashMap<String, TiTransaction> pendingTransactions = new ConcurrentHashMap<String, TiTransaction>();
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		// Guards the advertising thread: startBroadcasting ignores repeats while it is true, and
		// the thread stops after its current sleep once stopBroadcasting clears it.
		private boolean _running;

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals("ACTION_SENDBORADCAST")) {
				startBroadcasting();
				broadcasting=true;
			} else if (intent.getAction().equals("ACTION_STOPSENDBORADCAST")) {
				stopBroadcasting();
				broadcasting=false;
			} else if(intent.getAction().equals("ACTION_GAME_START")){
				sendGameStart(intent);
			}else if(intent.getAction().equals("ACTION_GAME_QUIT")){
				sendGameQuit();
			} else	{
				// Both approval actions carry the key in authedkey; on approval, authname becomes
				// the device name.
				String tid = intent.getStringExtra("authedkey");
				String tname = intent.getStringExtra("authname");
				if (intent.getAction().equals("Action_VKEY_AUTHED")) {
					// The key is remembered even when no transaction is pending, for example after
					// the keypad disconnected, so its next attempt registers directly.
					authedKeys.add(tid);
					TiTransaction trans = pendingTransactions.remove(tid);
					if (trans != null) {
						registerDevice(tid, tname, trans);
					}
				} else if (intent.getAction().equals("ACTION_VKEY_REJECTED")) {
					TiTransaction trans = pendingTransactions.remove(tid);
					if (trans != null) {
						// Rejection answers with status -4 but leaves the connection open, unlike
						// the refusal paths in handleTransaction.
						trans.sendResponse((byte) -4);
					}
				}
			}
		}
		private void sendGameQuit() {
			Iterator<TiVirtualInputDevice> iterator = devices.values()
					.iterator();
			while (iterator.hasNext()) {
				TiVirtualInputDevice device = iterator.next();
				if (device.getConn() != null) {
					// Quitting sends the same method 3 request as sendGameStart, but without the
					// button and platform headers.
					TiRequest request = new TiRequest((byte) 3);
					device.getConn().createTransaction(request).sendRequest();
				}
			}
		}

		private void sendGameStart(Intent intent) {

			Iterator<TiVirtualInputDevice> iterator = devices.values().iterator();
			// The values are kept in fields so that devices registering later receive them in
			// their registration response; each connected device is also sent a method 3 request
			// with header 7 as the button count and header 9 as the platform id.
			buttonCount=intent.getIntExtra("buttoncount", 0);
			platformId=intent.getIntExtra("platformid", 0);
			while (iterator.hasNext()) {
				TiVirtualInputDevice device = iterator.next();
				if (device.getConn() != null) {
					TiRequest request = new TiRequest((byte) 3);
					request.addHeader(new TiHeader((byte) 7,buttonCount));
					request.addHeader(new TiHeader((byte) 9, platformId));
					device.getConn().createTransaction(request).sendRequest();
				}
			}
		}

		private void stopBroadcasting() {
			_running = false;
		}

		private void startBroadcasting() {
			if (_running)
				return;
			_running = true;
			new Thread(new Runnable() {
				public void run() {
					VirtualPadModel device = new VirtualPadModel();
					// The advertised payload is the Wi-Fi address plus the port the TCP listener
					// uses, with the phone model as name; it is serialized once and resent every
					// 500 ms to UDP port 64315.
					device.ip = wifiIpAddress() + ":62015";
					device.name = android.os.Build.MODEL;
					DatagramSocket udpClient = null;
					// Any exception, including an interrupted sleep, ends the loop silently, and
					// the finally block closes the socket.
					try {
						final InetAddress address = InetAddress
								.getByName(Consts.BROADCAST_ADDRESS);
						udpClient = new DatagramSocket();
						final byte[] pkg = TiObjectConverter.getBytes(device);
						DatagramPacket pak = new DatagramPacket(pkg,
								pkg.length, address, 64315);
						while (_running) {
							udpClient.send(pak);
							Thread.sleep(500);
						}
					} catch (Exception e) {
					} finally {
						if (udpClient != null) {
							udpClient.close();
						}
					}
				}
			}).start();
		}
	};

	public void onCreate() {
		super.onCreate();
		
		// Applies to every thread without its own handler, including the advertising thread
		// started by the receiver.
		Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));
		
		broadcasting=false;
		// Deletes the stored device database, so each service start begins with no persisted
		// devices.
		TiVirtualDeviceProvider.init();
		instance = this;
		TiTracer.initialize(TiTraceLevel.Warn);
		TiTransaction.initialize(30);
		IntentFilter filter = new IntentFilter(
				"ACTION_SENDBORADCAST");
		filter.addAction("ACTION_STOPSENDBORADCAST");
		filter.addAction("Action_VKEY_AUTHED");
		filter.addAction("ACTION_VKEY_REJECTED");
		filter.addAction("ACTION_GAME_START");
		filter.addAction("ACTION_GAME_QUIT");
		// From API 33 the receiver is registered as not exported; on earlier versions senders must
		// hold Consts.INTERNAL_PERMISSION.
		if (android.os.Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, Consts.INTERNAL_PERMISSION, null);
		}
		
		listener=new TiTcpListener(5, 32768, 60);
		// Every new connection first routes its transactions to handleTransaction; registerDevice
		// later replaces this handler with TiVirtualKeypadEvent.
		listener.setEvent(new TiEventSocket() {
			@Override
			public void connected(TiConnection connection) {
				connection.setEvent(new TiEventReceived() {
					@Override
					public void transactionCreated(TiConnection connection,
							TiTransaction transaction) {
						handleTransaction(transaction);
					}
					@Override
					public void disconnected(TiConnection connection) {
						// The agent is the key string only between handleTransaction and
						// registration, so this drops a parked request when its keypad goes away.
						if (connection.getAgent() != null
								&& connection.getAgent() instanceof String) {
							pendingTransactions.remove(connection.getAgent());
						}
					}
				});
			}

			@Override
			public void connectFailed(TiConnection connection) {
			}
		});
		try {
			// A failure to bind is only printed; the service keeps running without a listener.
			listener.listen(Consts.LISTEN_ADDRESS, 62015, 50);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_REDELIVER_INTENT is OR-ed into the flags passed to the base class, and the result
		// is whatever the base class returns.
		int ret=super.onStartCommand(intent, flags|START_REDELIVER_INTENT, startId);
		
		return ret;
	}

	public void onDestroy() {
		// Shutdown order: stop accepting connections, clear the stored devices, announce the
		// removal of each in-memory device, then unregister the receiver.
		listener.dispose();
		TiVirtualDeviceProvider.init();

		for (TiVirtualInputDevice inputDevice : devices.values()) {
			Intent intent = new Intent("ACTION_REMOVEINPUTDEVICE");
			intent.putExtra("virtualinputdevice",
					TiObjectConverter.getBytes(inputDevice));
			sendBroadcast(intent);
		}
		unregisterReceiver(receiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void registerDevice(String devName, String devDesc,
			TiTransaction trans) {
		TiConnection connection = trans.getConnection();

		// A key already in devices reuses its object, so a reconnecting keypad keeps its id and
		// nothing new is written to the database.
		TiVirtualInputDevice inputDevice = devices.get(devName);
		if (inputDevice == null) {
			// This argument order puts the display name (devDesc) into name and the key (devName)
			// into desc.
			inputDevice = new TiVirtualInputDevice(nextDeviceId, devDesc,
					devName, connection);
			TiVirtualDeviceProvider.insert(inputDevice);
			devices.put(devName, inputDevice);
			nextDeviceId--;
		}
		// Later transactions on this connection go to TiVirtualKeypadEvent, and the agent changes
		// from the key string to the device object that its disconnected handler casts.
		connection.setEvent(new TiVirtualKeypadEvent(inputDevice.getId()));
		connection.setAgent(inputDevice);
		// Only requests with a sequence header get a reply. Status -16 accepts, and the button and
		// platform headers are added once a game start has set buttonCount above 0.
		if (trans.getRequest().getCsquence() != null) {
			TiResponse response = new TiResponse(trans.getRequest(),
					(byte) -16);
			if (buttonCount > 0) {
				response.addHeader(new TiHeader((byte) 7,buttonCount));
				response.addHeader(new TiHeader((byte) 9, platformId));
			}
			trans.sendResponse(response);
		}
		Intent intent = new Intent("ACTION_NEWINPUTDEVICE");
		intent.putExtra("virtualinputdevice",
				TiObjectConverter.getBytes(inputDevice));
		sendBroadcast(intent);
	}

	protected String wifiIpAddress() {
		WifiManager wifiManager = (WifiManager) TiEmuApplication.getInstance().getApplicationContext().getSystemService(WIFI_SERVICE);
        long hostAddress = wifiManager.getConnectionInfo().getIpAddress();
        // Example: an int 0x0501A8C0 is reversed to 0xC0A80105, whose four bytes getByAddress
        // turns into 192.168.1.5.
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
        	hostAddress = Integer.reverseBytes((int)hostAddress);
        }
        // toByteArray drops leading zero bytes, so an address of 0 gives a single byte;
        // getByAddress rejects that length and the method returns null.
        byte[] addressBytes = BigInteger.valueOf(hostAddress).toByteArray();

        String ipAddressString;
        try {
            ipAddressString = InetAddress.getByAddress(addressBytes).getHostAddress();
        } catch (UnknownHostException ex) {
            ipAddressString = null;
        }
        return ipAddressString;
	}

	void handleTransaction(final TiTransaction transaction) {
		TiRequest request = transaction.getRequest();
		// Method 112 is the registration request: header 7 holds the key, read as hex, and header
		// 10 holds the display name.
		if (request.getMethod() == 112) {
			TiHeader devId = request.getHeader((byte) 7);
			if (devId == null || devId.getValue() == null)
				return;
			String userid = devId.getHexString();
			String userName = request.getHeader((byte) 10).getString();
			// The key is stored as agent so the initial disconnect handler can drop a parked
			// transaction.
			transaction.getConnection().setAgent(userid);
			if (authedKeys.contains(userid)) {
				registerDevice(userid, userName, transaction);
			} else {
				// Approval is only asked for while advertising. Otherwise the unknown keypad gets
				// -4, and the connection is closed once the reply is sent.
				if (broadcasting) {
					Intent intent = new Intent(
							"ACTION_VKEY_NEED_AUTH");
					intent.putExtra("authname", request
							.getHeader((byte) 10).getString());
					intent.putExtra("authedkey", userid);
					// The transaction is parked before the broadcast, so an immediate answer from
					// the receiver finds it.
					pendingTransactions.put(userid, transaction);
					sendBroadcast(intent);
				} else {
					transaction.sendResponse(new TiResponse(transaction
							.getRequest(), (byte) -4), new TiConnection.SendCallback() {
						@Override
						public void sendOK() {
							transaction.getConnection().close();
						}
						@Override
						public void sendFailed() {
						}
					});
				}
			}
		} else if (request.getCsquence() != null) {
			// Any other request with a sequence header is refused the same way; requests without
			// one are ignored.
			transaction.sendResponse(new TiResponse(request, (byte) -4), new TiConnection.SendCallback() {
				@Override
				public void sendOK() {
					transaction.getConnection().close();
				}
				@Override
				public void sendFailed() {
				}
			});
		}
	}
}
