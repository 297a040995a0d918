/*
 * Runs a networked play session for the emulator over one TCP connection, and falls back to local
 * input when no session is active. Callers supply a server with setPlayserver and a mask with
 * setMask, then call connect. Once connected, the socket callback registers this object for
 * incoming events and calls joinRoom; a successful join starts the input thread and calls
 * syncPlayers, which assigns the seat and may call requestState. Incoming transactions reach
 * transactionCreated, which dispatches on the request method: input frames, save-state requests,
 * room events, and chat or voice. Work that touches emulator state is queued with
 * choreographerHelper.addInjectEvent instead of running on the network callback.
 */
package com.symera.tiemu.emuhelper;

import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.util.SparseArray;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.BaseActivity;
import com.symera.tiemu.activity.EmuBaseActivity;
import com.symera.tiemu.controls.NetStatePanel;
import com.symera.tiemu.datamodel.PlayServerInfo;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.entry.TiEmuApplication;
import com.symera.tiemu.imagine.ChoreographerHelper;
import com.symera.tiemu.sdl.SDLInputThread;
import com.symera.tiemu.utils.AmrDecoder;
import com.symera.tiemu.utils.Consts;
import com.brilerix.ticommon.init.TiCommon;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventReceived;
import com.brilerix.ticommon.ticonnection.TiEventSocket;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiTcpSocket;
import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.timessage.TiBody;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titrace.TiTraceLevel;
import com.brilerix.ticommon.tiutil.TiFileUtils;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class BaseEmuNetCore implements IBaseNetCore, TiEventReceived {
	private static final String TAG = "BaseEmuNetCore";
	/**
	 * Smoothed round-trip latency estimate. syncPlayers and setControlPos reset it to 100, and
	 * processData blends each new sample into it.
	 */
	private int delay = 0;
	private int maxRemoteIndex = 0;
	private String _romId;
	private ArrayList<Long> blockedUsers;
	/**
	 * When true, stopNetPlay skips its "switched to local" toast.
	 */
	public boolean Dispose;
	/**
	 * Voice decoders keyed by incoming stream id; one is created on a stream's first clip and
	 * removed when the stream ends.
	 */
	private LongSparseArray<AmrDecoder> amrDecoders;
	private int maxPlayers;
	/**
	 * Seat index: -2 means local play or no seat, 0 and up is a seat taken from the server's sync
	 * reply, and other negative values come from the server when no seat was granted.
	 */
	private int playerId;
	private PlayServerInfo serverInfo;
	/**
	 * One input bitmask per player slot; the array is reallocated, which clears every pressed bit,
	 * each time connect runs.
	 */
	private int[] localInput;
	/**
	 * Users by seat index, filled from the sync reply and from join and leave room events.
	 */
	private SparseArray<SymeraUser> inputUsers;
	/**
	 * Every known user in the room, keyed by user id; seated players are added here too, and chat
	 * is shown only for senders found in this map.
	 */
	private ConcurrentHashMap<Long, SymeraUser> spectatorMap;
	private ByteBuffer inputBuffer;
	private TiConnection connection;
	private boolean _running;
	TiTcpSocket tcpSocket;
	/**
	 * Key bytes taken from header 7 of a successful join reply.
	 */
	private byte[] key;
	private int lastLatency;
	private SDLInputThread inputThread;
	private Control_Game_Mask _mask;
	/**
	 * Per-seat latency values from header 8 of each input frame; the length is fixed to
	 * maxPlayers.
	 */
	private int[] remoteDelays;
	private CoreKeyEvent keyEvent;
	private int stateIndex;
	/**
	 * Set after the first state chunk is written, so later chunks append to the temp file instead
	 * of overwriting it.
	 */
	private boolean stateWritten;
	private boolean stateFailed;

	/**
	 * Sets up local-play defaults and a socket whose connected callback takes over the new
	 * connection. connectFailed does nothing, so a failed connect leaves the object in local mode.
	 */
	private BaseEmuNetCore(String romId, int stateIndex, int maxPlayers) {
		TiCommon.initialize(TiTraceLevel.Warn, 30);
		_romId = romId;
		blockedUsers = new ArrayList<Long>();
		this.stateIndex = stateIndex;
		this.maxPlayers = maxPlayers;
		remoteDelays = new int[this.maxPlayers];
		playerId = -2;
		_running = true;
		initInputKey(this.maxPlayers);
		amrDecoders = new LongSparseArray<AmrDecoder>();
		inputUsers = new SparseArray<SymeraUser>();
		spectatorMap = new ConcurrentHashMap<Long, SymeraUser>();
		Dispose = false;
		tcpSocket = new TiTcpSocket(5, 32 * 1024, 30);
		tcpSocket.setEvent(new TiEventSocket() {
			@Override
			public void connectFailed(TiConnection connection) {
			}

			@Override
			public void connected(TiConnection connection) {
				// The event receiver is swapped to this object before joinRoom runs, so that the
				// join reply and later server pushes arrive at transactionCreated and
				// disconnected.
				BaseEmuNetCore.this.connection = connection;
				BaseEmuNetCore.this.connection.setEvent(BaseEmuNetCore.this);
				BaseActivity.Instance.IsLocal = false;
				if (inputThread != null)
					inputThread.setConn(BaseEmuNetCore.this.connection);
				joinRoom();
			}
		});
	}

	public static BaseEmuNetCore create(String romId, int stateIndex,
			int maxPlayers) {
		return new BaseEmuNetCore(romId, stateIndex, maxPlayers);
	}

	/**
	 * Returns the latency last reported for that seat; player must be below maxPlayers.
	 */
	public int getDelay(int player) {
		return remoteDelays[player];
	}

	@Override
	public byte[] getKey() {
		return key;
	}

	public void setKeyEvent(CoreKeyEvent keyEvent) {
		this.keyEvent = keyEvent;
	}

	public void initInputKey(int maxPlayers) {
		localInput = new int[maxPlayers];
	}

	public boolean isRunning() {
		return _running;
	}

	/**
	 * Stops the socket's machinery. The current connection, input thread and maps are left as they
	 * are.
	 */
	public void dispose() {
		_running = false;
		if (tcpSocket != null)
			tcpSocket.dispose();
	}

	@Override
	public void setKeyPadDown(int player, int keyCode) {
		// On platform 1, key codes 64 and 128 are turbo variants. They start turbo on bit 16 or 32
		// and are then handled as that plain bit, so pressing 64 both registers turbo and sets bit
		// 16.
		int platformId = EmuBaseActivity.getInstance().getSession().gameinfo.platformid;
		if (platformId == 1) {
			if (keyCode == 64) {
				Control_Game_Mask.Instance.addTurbos(player, 16);
				keyCode = 16;
			} else if (keyCode == 128) {
				Control_Game_Mask.Instance.addTurbos(player, 32);
				keyCode = 32;
			}
		}
		// In local mode (-2) the change is also reported to keyEvent; with a seat it is only
		// recorded; any other negative id ignores the key entirely.
		if (playerId == -2) {
			localInput[player] |= keyCode;
			if (keyEvent != null)
				keyEvent.onKey(player, localInput[player]);
		} else if (playerId >= 0)
			localInput[player] |= keyCode;
		// two mutually exclusive bits pressed together: keep only the new one
		if ((localInput[player] & 0x3) == 0x3) {
			// Example: with 0x1 held, pressing 0x2 gives 0x3; the mask ~0x3 | 0x2 clears 0x1 and
			// keeps 0x2. Note that in local mode keyEvent has already been told about the combined
			// value.
			localInput[player] &= ((~0x3) | keyCode);
		}
		if ((localInput[player] & 0xC) == 0xC) {
			localInput[player] &= ((~0xC) | keyCode);
		}
	}

	@Override
	public void setKeyPadUp(int player, int keyCode) {
		// Mirrors setKeyPadDown, including the turbo remap, so a released 64 stops the turbo on 16
		// and clears bit 16.
		int platformId = EmuBaseActivity.getInstance().getSession().gameinfo.platformid;
		if (platformId == 1) {
			if (keyCode == 64) {
				Control_Game_Mask.Instance.removeTurbos(player, 16);
				keyCode = 16;
			} else if (keyCode == 128) {
				Control_Game_Mask.Instance.removeTurbos(player, 32);
				keyCode = 32;
			}
		}
		if (playerId == -2) {
			localInput[player] &= (~keyCode);
			if (keyEvent != null)
				keyEvent.onKey(player, localInput[player]);
		} else if (playerId >= 0)
			localInput[player] &= (~keyCode);
	}

	/**
	 * Clears only the running flag reported by isRunning; the connection is left open.
	 */
	public void doEmuFramePosted() {
		_running = false;
	}

	/**
	 * Blocks the calling thread for 500 ms before connecting, and does nothing when no server has
	 * been set.
	 */
	public void connect() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if (serverInfo == null)
			return;
		if (connection != null) {
			// The old connection's event receiver is cleared before it is closed, so its
			// callbacks, such as disconnected, no longer reach this object.
			connection.setEvent(null);
			connection.close();
			connection = null;
		}
		initInputKey(maxPlayers);
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, serverInfo.address);
		}
		tcpSocket.connect(this.serverInfo.address, 30);
	}

	@Override
	public PlayServerInfo getServerInfo() {
		return serverInfo;
	}

	@Override
	public boolean isAdmin() {
		// Admin status is inferred from the mask holding a control position for seat 0.
		return _mask != null && _mask.getPosMap().get(0) != null;
	}

	/**
	 * Kick, block and unblock share one pattern: a method-1 request with a flag in header 16 and
	 * the target user in header 9. A -16 response means success; any other code or a timeout shows
	 * a failure toast.
	 */
	@Override
	public void kickUser(final long userId) {
		TiRequest request = new TiRequest((byte) 1);
		request.addHeader(new TiHeader((byte) 16, 0x20));
		request.addHeader(new TiHeader((byte) 9, userId));
		TiTransaction trans = connection.createTransaction(request);
		trans.setEvent(new TiEventTransaction() {

			@Override
			public void timeOut(TiTransaction transaction) {
				TiEmuApplication.getInstance().shortToast(
						TiEmuApplication.getInstance().getString(R.string.kick)
								+ " "
								+ TiEmuApplication.getInstance().getString(
										R.string.setting_failed));
			}

			@Override
			public void responseReceived(TiTransaction transaction,
					TiResponse response) {
				if (response.getResponseCode() == -16)
					TiEmuApplication.getInstance().shortToast(
							TiEmuApplication.getInstance().getString(
									R.string.kick)
									+ " "
									+ TiEmuApplication.getInstance()
											.getString(R.string.setting_success));
				else
					TiEmuApplication.getInstance().shortToast(
							TiEmuApplication.getInstance().getString(
									R.string.kick)
									+ " "
									+ TiEmuApplication.getInstance()
											.getString(R.string.setting_failed));
			}
		});
		trans.sendRequest();
	}

	@Override
	public void addBlockUser(final long userId) {
		TiRequest request = new TiRequest((byte) 1);
		request.addHeader(new TiHeader((byte) 16, 0x21));
		request.addHeader(new TiHeader((byte) 9, userId));
		TiTransaction trans = connection.createTransaction(request);
		trans.setEvent(new TiEventTransaction() {

			@Override
			public void timeOut(TiTransaction transaction) {
				TiEmuApplication.getInstance().shortToast(
						TiEmuApplication.getInstance().getString(
								R.string.block)
								+ " "
								+ TiEmuApplication.getInstance().getString(
										R.string.setting_failed));
			}

			@Override
			public void responseReceived(TiTransaction transaction,
					TiResponse response) {
				if (response.getResponseCode() == -16) {
					// The local list changes only after the server confirms.
					blockedUsers.add(userId);
					TiEmuApplication.getInstance().shortToast(
							TiEmuApplication.getInstance().getString(
									R.string.block)
									+ " "
									+ TiEmuApplication.getInstance()
											.getString(R.string.setting_success));
				} else
					TiEmuApplication.getInstance().shortToast(
							TiEmuApplication.getInstance().getString(
									R.string.block)
									+ " "
									+ TiEmuApplication.getInstance()
											.getString(R.string.setting_failed));
			}
		});
		trans.sendRequest();
	}

	@Override
	public void removeBlockUser(final long userId) {
		TiRequest request = new TiRequest((byte) 1);
		request.addHeader(new TiHeader((byte) 16, 0x22));
		request.addHeader(new TiHeader((byte) 9, userId));
		TiTransaction trans = connection.createTransaction(request);
		trans.setEvent(new TiEventTransaction() {

			@Override
			public void timeOut(TiTransaction transaction) {
				TiEmuApplication.getInstance().shortToast(
						TiEmuApplication.getInstance().getString(
								R.string.unblock)
								+ " "
								+ TiEmuApplication.getInstance().getString(
										R.string.setting_failed));
			}

			@Override
			public void responseReceived(TiTransaction transaction,
					TiResponse response) {
				if (response.getResponseCode() == -16) {
					// userId is a long, so this call resolves to remove(Object) and removes the
					// boxed value, not an index.
					blockedUsers.remove(userId);
					TiEmuApplication.getInstance().shortToast(
							TiEmuApplication.getInstance().getString(
									R.string.unblock)
									+ " "
									+ TiEmuApplication.getInstance()
											.getString(R.string.setting_success));
				} else
					TiEmuApplication.getInstance().shortToast(
							TiEmuApplication.getInstance().getString(
									R.string.unblock)
									+ " "
									+ TiEmuApplication.getInstance()
											.getString(R.string.setting_failed));
			}
		});
		trans.sendRequest();
	}

	/**
	 * Synchronous query that blocks the caller until a reply or a timeout. Only response code -3
	 * yields false; a timeout, a missing response or any other code yields true.
	 */
	@Override
	public boolean isBlocked(final long userId) {
		TiRequest request = new TiRequest((byte) 1);
		request.addHeader(new TiHeader((byte) 16, 0x23));
		request.addHeader(new TiHeader((byte) 9, userId));
		final TiConnection conn = connection;
		TiTransaction trans = conn.createTransaction(request);
		// The event is set and the request is sent while holding the connection's lock, and both
		// callbacks need that lock to notify. A reply therefore cannot notify before wait()
		// starts, because wait() releases the lock.
		synchronized (conn) {
			trans.setEvent(new TiEventTransaction() {

				@Override
				public void timeOut(TiTransaction transaction) {
					synchronized (conn) {
						conn.notify();
					}
				}

				@Override
				public void responseReceived(TiTransaction transaction,
						TiResponse response) {
					synchronized (conn) {
						conn.notify();
					}
				}
			});
			trans.sendRequest();
			try {
				conn.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return trans.getResponse() == null
				|| trans.getResponse().getResponseCode() != -3;
	}

	/**
	 * Join request: header 7 carries the rom id, 1 the user id, 10 the nickname and 12 the
	 * credential. The join needs a live connection and a mask set through setMask.
	 */
	private void joinRoom() {
		TiRequest request = new TiRequest((byte) 112);
		request.addHeader(new TiHeader((byte) 16, 0x01));
		request.addHeader(new TiHeader((byte) 7, this._romId));
		request.addHeader(new TiHeader((byte) 1,
				SymeraUser.getInstance().userid));
		request.addHeader(new TiHeader((byte) 10,
				SymeraUser.getInstance().getNickName()));
		request.addHeader(new TiHeader((byte) 9, 1));
		request.addHeader(new TiHeader((byte) 12,
				SymeraUser.getInstance().credential));
		TiTransaction trans = this.connection.createTransaction(request);
		trans.setEvent(new TiEventTransaction() {

			@Override
			public void timeOut(TiTransaction transaction) {
			}

			@Override
			public void responseReceived(TiTransaction transaction,
					TiResponse response) {
				// A rejected join clears serverInfo, so a later connect() returns early until
				// setPlayserver is called again.
				if (response.getResponseCode() != -16) {
					serverInfo = null;
					connection.close();
				} else {
					TiHeader keyHeader = response
							.getHeader((byte) 7);
					if (keyHeader != null)
						key = keyHeader.getValue();
					_mask.clearPosMap();
					// The input thread is started before syncPlayers so that the receive index in
					// the sync reply can be applied to it.
					startInputThread();
					syncPlayers();
				}
			}
		});
		trans.sendRequest();
	}

	/**
	 * Asks the server for seating, sending the current playerId, which is -2 after a fresh join.
	 * Codes -16 and -14 carry the seat; -14 additionally triggers a state request. Code -13
	 * carries only the spectator list.
	 */
	private void syncPlayers() {
		delay = 100;
		TiRequest request = new TiRequest((byte) 1);
		request.addHeader(new TiHeader((byte) 16, 0x01));
		request.addHeader(new TiHeader((byte) 9, playerId));
		TiTransaction trans = this.connection.createTransaction(request);
		trans.setEvent(new TiEventTransaction() {

			@Override
			public void timeOut(TiTransaction transaction) {
			}

			@Override
			public void responseReceived(TiTransaction transaction,
					TiResponse response) {
				switch (response.getResponseCode()) {
				case -16:
				case -14:
					if (response.getHeader((byte) 11) != null
							&& inputThread != null)
						inputThread.setRecvIndex(response.getHeader((byte) 11).getInt());
					BaseActivity.Instance.getMessageView().setPlayers(spectatorMap.values());
					if (response.getHeader((byte) 9) != null) {
						BaseEmuNetCore.this.playerId = response.getHeader(
								(byte) 9).getInt();
						ArrayList<TiHeader> headers = response
								.getHeaders((byte) 7);
						for (int i = 0; i < headers.size(); i++) {
							if (headers.get(i).getValue() != null
									&& headers.get(i).getValue().length > 0) {
								SymeraUser user = TiObjectConverter.getObject(
										SymeraUser.class, headers.get(i)
												.getValue());
								// Slots are indexed by header position. An empty value leaves that
								// seat without an entry, so header order must match seat numbers.
								inputUsers.put(i,
										user);
							}
						}
						initControl(BaseEmuNetCore.this.playerId);
						syncState(response.getResponseCode() == -14);

						// The server replied but granted no seat; the user stays connected without
						// control.
						if (playerId < 0) {
							TiEmuApplication.getInstance().toast(
									TiEmuApplication.getInstance().getString(
											R.string.control_set_failed_need_sit));
							delay = 100;
						}
					} else {
						// A seating reply without a seat header ends the session by closing the
						// connection.
						playerId = -2;
						connection.close();
					}
					break;
				case -13:
					ArrayList<TiHeader> headers = response
							.getHeaders((byte) 10);
					for (int i = 0; i < headers.size(); i++) {
						if (headers.get(i).getValue() != null
								&& headers.get(i).getValue().length > 0) {
							SymeraUser user = TiObjectConverter.getObject(
									SymeraUser.class, headers.get(i)
											.getValue());
							spectatorMap.put(user.userid, user);
						}
					}
					break;
				}
			}
		});
		trans.sendRequest();
	}

	/**
	 * Marks the activity as networked; the state is fetched only when the server asked for it with
	 * code -14.
	 */
	private void syncState(boolean needRequest) {
		BaseActivity.Instance.IsLocal = false;
		if (needRequest)
			requestState();
	}

	/**
	 * At most one input thread exists; stopNetPlay nulls it so that the next successful join
	 * creates a fresh one.
	 */
	private void startInputThread() {
		if (inputThread == null) {
			inputThread = new SDLInputThread(this);
			inputThread.setPriority(Thread.MAX_PRIORITY);
			inputThread.setControlSetting(_mask.getPosMap());
			inputThread.setConn(connection);
			inputThread.start();
		}
	}

	@Override
	public int getRemoteInputSize() {
		return BaseActivity.choreographerHelper.getRemoteInputCount();
	}

	/**
	 * Fetches the shared save state, which may arrive in several chunks. The reply handler appends
	 * each chunk to the temp file and loads it only after the last chunk, if no write failed. Does
	 * nothing without a TCP connection.
	 */
	public void requestState() {
		if (connection == null || !connection.isTcpConnected())
			return;
		if (inputThread != null)
			inputThread.setRecvIndex(0);

		this.stateWritten = false;
		this.stateFailed = false;
		if (BaseActivity.choreographerHelper != null)
			BaseActivity.choreographerHelper
					.addInjectEvent(new ChoreographerHelper.EmuInjectEvent() {
						@Override
						public void callback() {
							// The request is built inside an inject event, so it goes out from the
							// emulator's callback, under this object's lock, the same lock
							// sendRequestState uses.
							synchronized (BaseEmuNetCore.this) {
								TiRequest request = new TiRequest(
										(byte) 5);
								TiTransaction trans = connection
										.createTransaction(request);
								trans.setEvent(new TiEventTransaction() {

									@Override
									public void timeOut(
											TiTransaction transaction) {
										if (Log.isLoggable(TAG, Log.ERROR)) {
											Log.e(TAG, "RequestState TimeOut");
										}
									}

									@Override
									public void responseReceived(
											TiTransaction transaction,
											TiResponse response) {
										synchronized (BaseEmuNetCore.this) {
											TiHeader streamId = null;
											switch (response.getResponseCode()) {
											// -13 marks a middle chunk and -16 the last one,
											// matching sendSaveState. A state of 70000 bytes
											// arrives as 30720 and 30720 with -13, then 8560 with
											// -16.
											case -16:
											case -13:
												Consts.createDirectory(Consts.ROM_PATH);
												File f = new File(
														Consts.ROM_PATH
																+ ".temp.sav");
												FileOutputStream outStream = null;
												try {
													// The append flag is stateWritten: false for the
													// first chunk, so a stale file is truncated; true
													// afterwards, so later chunks accumulate.
													outStream = new FileOutputStream(
															f,
															stateWritten);
													stateWritten = true;
													outStream
															.write(response
																	.getBody()
																	.getValue());
													if (Log.isLoggable(TAG,
															Log.INFO)) {
														Log.i(TAG,
																"load state size: "
																		+ response
																				.getBody()
																				.getValue().length);
													}
													outStream.flush();
													outStream.close();
												} catch (FileNotFoundException e) {
													stateFailed = true;
													e.printStackTrace();
												} catch (IOException e) {
													stateFailed = true;
													e.printStackTrace();
												} finally {
													TiFileUtils.closeQuietly(outStream);
												}
												if (response.getResponseCode() == -16) {
													streamId = response.getHeader((byte) 9);
													if (inputThread != null)
														synchronized (inputThread) {
															// The receive index is set and queued remote input
															// is discarded under the input thread's lock. Frames
															// queued before the snapshot would otherwise be
															// replayed on top of it.
															inputThread.setRecvIndex(streamId
																	.getInt());
															BaseActivity.choreographerHelper
																	.clearInput();
														}
													if (!stateFailed)
														loadSyncedSave();
												}
												break;
											// -6 tells the client to start from the reset save
											// instead of a transferred state; no file is written.
											case -6:
												streamId = response.getHeader((byte) 9);
												if (inputThread != null)
													synchronized (inputThread) {
														inputThread
																.setRecvIndex(streamId
																		.getInt());
														BaseActivity.choreographerHelper
																.clearInput();
													}
												loadResetSave();
												break;
											}
										}
									}

									// Loading is queued as another inject event, so the emulator
									// reads the file inside its own frame callback.
									private void loadSyncedSave() {
										if (BaseActivity.choreographerHelper != null)
											BaseActivity.choreographerHelper
													.addInjectEvent(new ChoreographerHelper.EmuInjectEvent() {
														@Override
														public void callback() {
															BaseActivity
																	.loadStateFromFile(Consts.ROM_PATH
																			+ ".temp.sav");
															TiEmuApplication
																	.getInstance()
																	.toast(TiEmuApplication
																			.getInstance()
																			.getString(
																					R.string.netplay_synchronized));
														}
													});
									}

									private void loadResetSave() {
										if (BaseActivity.choreographerHelper != null)
											BaseActivity.choreographerHelper
													.addInjectEvent(new ChoreographerHelper.EmuInjectEvent() {
														@Override
														public void callback() {
															BaseActivity
																	.loadStateFromFile(Consts.ROM_PATH
																			+ ".reset.sav");
															TiEmuApplication
																	.getInstance()
																	.toast(TiEmuApplication
																			.getInstance()
																			.getString(
																					R.string.netplay_synchronized));
														}
													});
									}
								});
								trans.sendRequest();
							}
						}
					});
	}

	/**
	 * Tears the session down and returns to local play. The IsLocal guard turns repeat calls, such
	 * as disconnected after an explicit stop, into no-ops.
	 */
	public void stopNetPlay() {
		if (!BaseActivity.Instance.IsLocal) {
			BaseActivity.Instance.IsLocal = true;
			playerId = -2;
			BaseActivity.choreographerHelper.clearInput();
			if (connection != null)
				connection.close();
			if (inputThread != null)
				inputThread.stopRunning();
			// Nulling the thread lets startInputThread create a new one on the next join.
			inputThread = null;
			for (int i = 0; i < amrDecoders.size(); i++)
				amrDecoders.valueAt(i).stop();
			amrDecoders.clear();
			this.inputUsers.clear();
			this.spectatorMap.clear();
			_mask.refreshPlayerBlank();
			_mask.refreshPlayerControl();
			if (!Dispose) {
				TiEmuApplication.getInstance().toast(
						TiEmuApplication.getInstance().getString(
								R.string.disconnect_changeto_local));
			}
		}
	}

	@Override
	public int getPlayerInput(int player) {
		// The mask applies any active turbo to the raw bitmask before it is handed out.
		return _mask.turboInput(player, localInput[player]);
	}

	public int getPlayerId() {
		return playerId;
	}

	public void setPlayerId(int playerId) {
		this.playerId = playerId;
	}

	/**
	 * Entry point for server-initiated requests, dispatched by method: 4 input frame, 5 save-state
	 * request, 3 room event selected by header 16, 2 voice or chat.
	 */
	@Override
	public void transactionCreated(TiConnection conn,
			final TiTransaction transaction) {
		TiRequest request = transaction.getRequest();
		switch (request.getMethod()) {
		case 4:
			processData(request);
			break;
		case 5:
			sendSaveState(transaction, request);
			break;
		case 3:
			TiHeader flag = request.getHeader((byte) 16);
			if (flag != null) {
				switch (flag.getInt()) {
				// 0x10: another participant asked for a resync, so this client re-fetches the
				// state.
				case 0x10:
					requestState();
					TiEmuApplication.getInstance().toast(
							TiEmuApplication.getInstance().getString(
									R.string.netplay_request_new_state));
					break;
				// 0x11: reset broadcast. The reset save is loaded, and the receive index from
				// header 9 is applied, inside the emulator callback so both happen at the same
				// frame boundary.
				case 0x11:
					if (BaseActivity.choreographerHelper != null)
						BaseActivity.choreographerHelper
								.addInjectEvent(new ChoreographerHelper.EmuInjectEvent() {
									@Override
									public void callback() {
										BaseActivity
												.loadStateFromFile(Consts.ROM_PATH
														+ ".reset.sav");
										if (inputThread != null)
											synchronized (inputThread) {
												inputThread.setRecvIndex(request.getHeader((byte) 9).getInt());
												BaseActivity.choreographerHelper.clearInput();
											}
									}
								});
					break;
				// 0x33: a user joined. With a seat in header 9, a seat that is new or now held by
				// a different user is recorded, announced with a 1-based seat number, and its
				// local control position removed. The user is then added to the room list if
				// absent.
				case 0x33:
					TiHeader idHeader = request
							.getHeader((byte) 9);
					SymeraUser player = TiObjectConverter.getObject(
							SymeraUser.class,
							request.getHeader((byte) 7).getValue());
					TiEmuApplication te = TiEmuApplication.getInstance();
					if (idHeader != null) {
						int idValue = idHeader.getInt();
						if (inputUsers.get(idValue) == null
								|| inputUsers.get(idValue).userid != player.userid) {
							te.shortToast(String.format(
									te.getString(R.string.gamesession_join),
									player.getNickName(), idValue + 1));
							inputUsers.put(idValue, player);
							_mask.getPosMap().remove(idValue);
						}
						_mask.refreshPlayerBlank();
						_mask.refreshPlayerControl();
					}
					if (spectatorMap.get(player.userid) == null) {
						spectatorMap.put(player.userid, player);
						BaseActivity.Instance.getMessageView().setPlayers(spectatorMap.values());
					}
					break;
				// 0x34: a user left. Header 7 present means they left the room, so they are also
				// dropped from the room list; without it they only gave up the seat. No seat
				// header means a spectator left.
				case 0x34:
					idHeader = request.getHeader((byte) 9);
					long userId = request.getHeader((byte) 1)
							.getLong();
					if (idHeader != null) {
						int id = idHeader.getInt();
						_mask.getPosMap().remove(id);
						SymeraUser user = inputUsers.get(id);
						if (user != null) {
							inputUsers.remove(id);
							if (request.getHeader((byte) 7) != null) {
								spectatorMap.remove(userId);
								BaseActivity.Instance.getMessageView().setPlayers(spectatorMap.values());
								TiEmuApplication.getInstance()
										.shortToast(
												String.format(
														TiEmuApplication
																.getInstance()
																.getString(
																		R.string.gamesession_exit),
														user.getNickName()));
							} else
								TiEmuApplication
										.getInstance()
										.shortToast(
												String.format(
														TiEmuApplication
																.getInstance()
																.getString(
																		R.string.gamesession_quit),
														user.getNickName(),
														id + 1));
						}
						_mask.refreshPlayerBlank();
						_mask.refreshPlayerControl();
					} else {
						if (request.getHeader((byte) 7) != null) {
							SymeraUser user = spectatorMap.remove(userId);
							BaseActivity.Instance.getMessageView().setPlayers(spectatorMap.values());
						}
					}
					break;
				}

			}
			break;
		case 2:
			// Header 1 holds the sender's user id for chat. For voice, the same header is read as
			// an int and used as the decoder key.
			long userId = request.getHeader((byte) 1).getLong();
			if (request.getHeader((byte) 16) != null) {
				switch (request.getHeader((byte) 16).getInt()) {
				case 1:
					// Game audio is paused for the whole incoming voice stream and resumed when
					// flag 2 ends it.
					BaseActivity.pauseAudio();
					int streamId = transaction.getRequest()
							.getHeader((byte) 1).getInt();
					AmrDecoder decoder = amrDecoders.get(streamId);
					if (decoder == null) {
						decoder = new AmrDecoder();
						amrDecoders.put(streamId, decoder);
						decoder.start();
					}
					decoder.addClip(transaction.getRequest().getBody()
							.getValue());
					break;
				case 2:
					streamId = transaction.getRequest()
							.getHeader((byte) 1).getInt();
					decoder = amrDecoders.get(streamId);
					if (decoder != null) {
						decoder.stop();
						amrDecoders.remove(streamId);
					}
					BaseActivity.resumeAudio();
					break;
				}
			} else {
				// Chat has no flag header; text from a sender not in spectatorMap is ignored.
				SymeraUser sender = spectatorMap.get(userId);
				if (sender != null)
					BaseActivity.Instance.getMessageView().addDanmaku(
							sender.userid,
							sender.getNickName(),
							request
									.getBody()
									.getString());
			}
			break;
		}
	}

	@Override
	public void processData(TiRequest request) {
		ArrayList<TiHeader> inputs = request.getHeaders((byte) 7);
		int[] remoteInput = new int[inputs.size()];
		int[] remoteInput2 = new int[inputs.size()];
		for (int i = 0; i < inputs.size(); i++) {
			inputBuffer = ByteBuffer.wrap(inputs.get(i).getValue());
			remoteInput[i] = inputBuffer.getInt();
			// Only when more than 4 bytes remain is a second input read. If any seat lacks it,
			// remoteInput2 becomes null and stays null, so the whole second frame is dropped.
			if (inputBuffer.remaining() > 4) {
				int input2 = inputBuffer.getInt();
				if (remoteInput2 != null)
					remoteInput2[i] = input2;
			} else
				remoteInput2 = null;
			if (i == playerId && inputBuffer.hasRemaining()) {
				int localIndex = inputBuffer.getInt();
				if (localIndex > maxRemoteIndex)
					maxRemoteIndex = localIndex;
				if (localIndex > 0) {
					// The echoed value is this device's clock masked to 28 bits. Latency is the
					// current masked time minus that echo.
					lastLatency = (int) ((System.currentTimeMillis() & 0xFFFFFFFL) - localIndex);

					// Exponential smoothing, 29 parts old to 1 part new. With delay 100 and a
					// sample of 160: (2900 + 160) / 30 = 102, using integer division.
					delay = (delay * 29 + lastLatency) / 30;
				}
			}
		}
		// The first frame is queued before the second, so the choreographer consumes them in
		// order.
		BaseActivity.choreographerHelper.addInput(remoteInput);
		if (remoteInput2 != null)
			BaseActivity.choreographerHelper.addInput(remoteInput2);
		
		ArrayList<TiHeader> latencys = request.getHeaders((byte) 8);
		if (latencys != null) {
			// Capped at maxPlayers so that extra latency headers cannot index past remoteDelays.
			int count = Math.min(latencys.size(), remoteDelays.length);
			for (int i = 0; i < count; i++) {
				remoteDelays[i] = latencys.get(i).getInt();
				SymeraUser user = inputUsers.get(i);
				String name = null;
				// An empty seat that this device controls is labelled with the local user's
				// nickname; otherwise it shows an empty name.
				if (user == null) {
					if ((_mask.getPosMap().get(i) == null))
						name = "";
					else {
						user = SymeraUser.getInstance();
						name = user.getNickName();
					}
				} else {
					name = user.getNickName();
				}
				if (NetStatePanel.getInstance() != null)
					NetStatePanel.getInstance().setNetState(i, remoteDelays[i],
							name);
			}
		}
	}

	/**
	 * Answers a state request from the emulator callback. Header 9 picks the file: slots 1 to 9
	 * map to a state slot file, anything else to the temp file.
	 */
	private void sendSaveState(final TiTransaction requestTransaction,
			final TiRequest request) {
		final TiHeader flag = request.getHeader((byte) 9);
		final int slot = flag != null ? flag.getInt() : 0;
		if (BaseActivity.choreographerHelper != null)
			BaseActivity.choreographerHelper
					.addInjectEvent(new ChoreographerHelper.EmuInjectEvent() {
						@Override
						public void callback() {
							if (inputThread != null)
								synchronized (inputThread) {
									// While runFrame returns true, the event re-queues itself and
									// tries again on a later callback; the state is saved only
									// once it returns false.
									if (BaseActivity.choreographerHelper
											.runFrame()) {
										BaseActivity.choreographerHelper
												.addInjectEvent(this);
										return;
									}
								}
							else if (BaseActivity.choreographerHelper
									.runFrame()) {
								BaseActivity.choreographerHelper
										.addInjectEvent(this);
								return;
							}

							Consts.createDirectory(Consts.ROM_PATH);
							String fileName = Consts.ROM_PATH + ".temp.sav";
							// Example: slot 3 with stateIndex 0 gives ROM_PATH + "states0/" +
							// romId + ".003".
							if (slot > 0 && slot < 10)
								fileName = Consts.ROM_PATH + "states"
										+ stateIndex + "/"
										+ BaseActivity.Instance.getRomId()
										+ ".00" + slot;
							BaseActivity.saveStateIntoFile(fileName);
							File f = new File(fileName);
							FileInputStream inStream = null;
							byte[] state = null;
							try {
								inStream = new FileInputStream(f);

								// available() is taken as the file size, so the whole file is read
								// into a single array.
								state = new byte[inStream.available()];
								if (Log.isLoggable(TAG, Log.INFO)) {
									Log.i(TAG, "save state size: "
											+ state.length);
								}
								inStream.read(state);
								inStream.close();
							} catch (FileNotFoundException e) {
								// Read failures answer the request with -5 (file not found) or -3
								// (other I/O error) instead of state data.
								TiResponse response = new TiResponse(request,
										(byte) -5);
								requestTransaction.sendResponse(response);
							} catch (IOException e) {
								TiResponse response = new TiResponse(request,
										(byte) -3);
								requestTransaction.sendResponse(response);
							} finally {
								TiFileUtils.closeQuietly(inStream);
							}
							if (state == null)
								return;
							TiResponse response;
							// States over 30720 bytes are split into 30720-byte chunks; every
							// chunk but the last is marked -13, and the last is marked -16. A
							// state of exactly 30720 bytes goes out whole as -16.
							if (state.length > 30720) {
								int idx = 0;
								while (idx < state.length) {

									int length = state.length - idx > 30720 ? 30720
											: (state.length - idx);
									byte[] value = new byte[length];
									System.arraycopy(state, idx, value, 0,
											value.length);
									idx += value.length;
									response = new TiResponse(
											request,
											idx < state.length ? (byte) -13
													: (byte) -16);
									response.setBody(new TiBody(value));
									requestTransaction.sendResponse(response);
								}
							} else {
								response = new TiResponse(request,
										(byte) -16);
								response.setBody(new TiBody(state));
								requestTransaction.sendResponse(response);
							}
						}

					});
	}

	@Override
	public void disconnected(TiConnection conn) {
		// A stale connection closing does not clear a newer one, but stopNetPlay runs in either
		// case.
		if (connection == conn) {
			connection = null;
		}
		stopNetPlay();
	}

	/**
	 * Drops the connection and seat but, unlike stopNetPlay, leaves IsLocal, the input thread and
	 * the user maps unchanged.
	 */
	public void disconnect() {
		if (connection != null)
			connection.close();
		playerId = -2;
		connection = null;
	}

	@Override
	public void sendVoiceClip(byte[] clip) {
		if (connection != null && connection.isTcpConnected()) {
			TiRequest request = new TiRequest((byte) 2);
			// A null clip sends flag 0x02, which the receiver treats as the end of the voice
			// stream.
			if (clip != null) {
				request.addHeader(new TiHeader((byte) 16, 0x01));
				request.setBody(new TiBody(clip));
			} else
				request.addHeader(new TiHeader((byte) 16, 0x02));
			connection.createTransaction(request).sendRequest();
		}
	}

	@Override
	public void sendMessage(String str, TiConnection.SendCallback callback) {
		if (connection != null && connection.isTcpConnected()) {
			TiRequest request = new TiRequest((byte) 2);
			// A null or empty message sends nothing, so the callback is not invoked.
			if (str != null && str.length() > 0) {
				request.setBody(new TiBody(str));
				connection.createTransaction(request).sendRequest(callback);
			}
		}
	}

	@Override
	public void pauseAudio() {
		BaseActivity.pauseAudio();
	}

	@Override
	public void resumeAudio() {
		BaseActivity.resumeAudio();
	}

	public int[] getLocalInput() {
		return localInput;
	}

	public void setPlayserver(PlayServerInfo info) {
		serverInfo = info;
	}

	@Override
	public String getDelayInfo() {
		// Returns null when no server is set.
		if (this.serverInfo != null) {
			return this.serverInfo.address + " " + "Delay: " + delay
					+ " RemoteInputSize: "
					+ BaseActivity.choreographerHelper.getRemoteInputCount();
		}
		return null;
	}

	@Override
	public int getDelay() {
		return delay;
	}

	@Override
	public SparseArray<SymeraUser> getInputMap() {
		return this.inputUsers;
	}

	public ConcurrentHashMap<Long, SymeraUser> getSpectatorMap() {
		return this.spectatorMap;
	}

	public void setMask(Control_Game_Mask mask) {
		this._mask = mask;
	}

	public void initControl(int playerId) {
		_mask.refreshPlayerBlank();
		if (playerId < 0) {
			// Without a seat, devices are assigned per slot only in local play; a missing device
			// becomes an empty name.
			if (EmuBaseActivity.getInstance().IsLocal) {
				for (int i = 0; i < maxPlayers; i++) {
					String name = DeviceSettings.getInstance().getDevice(i);
					if (name == null)
						name = "";
					_mask.setInitDevice(i, name);
				}
			}
		} else {
			// A seated player uses the device stored at index 7 for their seat; an empty name
			// becomes null.
			String name = DeviceSettings.getInstance().getDevice(7);
			if (name != null && name.isEmpty())
				name = null;
			_mask.setInitDevice(playerId, name);
		}

		_mask.refreshPlayerControl();
		BaseActivity.Instance.displayTouchPad();
	}

	/**
	 * Asks for seat pos, using flag 0x03 when forced and 0x02 otherwise; the reply goes to
	 * callback. Returns false, with nothing sent, when not TCP-connected. delay is reset either
	 * way.
	 */
	public boolean setControlPos(int pos, boolean force,
			TiEventTransaction callback) {
		delay = 100;
		if (this.connection != null && this.connection.isTcpConnected()) {
			TiRequest request = new TiRequest((byte) 1);
			if (force)
				request.addHeader(new TiHeader((byte) 16, 0x03));
			else
				request.addHeader(new TiHeader((byte) 16, 0x02));
			request.addHeader(new TiHeader((byte) 9, pos));
			TiTransaction trans = connection.createTransaction(request);
			trans.setEvent(callback);
			trans.sendRequest();
			return true;
		}
		return false;
	}

	@Override
	public int getMaxPlayers() {
		return maxPlayers;
	}

	public boolean hasServerAddr() {
		return this.serverInfo != null;
	}

	public void insertDefaultControl(int pos) {
		_mask.insertDefaultControl(pos);
	}

	/**
	 * Restores the reset save inside the emulator callback; in network play it then sends the
	 * resync flag through sendRequestState.
	 */
	public void resetGame() {
		if (BaseActivity.choreographerHelper != null)
			BaseActivity.choreographerHelper
					.addInjectEvent(new ChoreographerHelper.EmuInjectEvent() {
						@Override
						public void callback() {
							BaseActivity.loadStateFromFile(Consts.ROM_PATH
									+ ".reset.sav");
							if (!BaseActivity.Instance.IsLocal)
								sendRequestState();
						}
					});
	}

	public synchronized void sendRequestState() {
		TiRequest request = new TiRequest((byte) 1);
		// 0x10 is the same flag that transactionCreated handles by calling requestState.
		request.addHeader(new TiHeader((byte) 16,
				0x10));
		if (connection != null)
			connection.createTransaction(request).sendRequest();
	}

	/**
	 * Receives the full bitmask for a player after every key change, but only while playerId is
	 * -2.
	 */
	public interface CoreKeyEvent {
		void onKey(int player, int localInput);
	};
}
