/*
 * Builds the chat overlay, which has a newest-first message list, a player list with a pinned
 * entry for the local user, a text input, and a scrolling danmaku layer drawn over the game.
 * Outgoing text goes from sendMessage through sendChat to the net core, and only a successful send
 * echoes it locally. Incoming text arrives through addDanmaku. Both paths feed addMessage, which,
 * like setPlayers, posts its change to the handler before touching the lists the adapters read.
 * setNetCore and setCallback must be called before the user interacts with the overlay, because
 * the listeners use those fields without null checks.
 */
package com.symera.tiemu.emuhelper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.symera.tiemu.R;
import com.symera.tiemu.activity.EmuBaseActivity;
import com.symera.tiemu.activity.dialog.ManageDialog;
import com.symera.tiemu.controls.MessageListCallback;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.item.Item_ChatMessage;
import com.symera.tiemu.item.Item_DanmakuMessage;
import com.symera.tiemu.item.Item_Player;
import com.brilerix.ticommon.ticonnection.TiConnection;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.parser.DanmakuFactory;

public class Control_MessageList extends FrameLayout {

	/**
	 * Renders each chat entry as an Item_DanmakuMessage, reusing recycled views. It rebinds only
	 * when the recycled row holds a different message object, by reference.
	 */
	class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new Item_DanmakuMessage(getContext());
			}
			Item_ChatMessage message = messages.get(position);
			Item_DanmakuMessage item = (Item_DanmakuMessage) convertView;
			if (message != item.getMessage()) {
				item.setMessage(message);
			}
			return convertView;
		}

	}

	/**
	 * Renders players the same way as MessageAdapter, with Item_Player rows that are rebound only
	 * when the held user object differs.
	 */
	class PlayerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return players.size();
		}

		@Override
		public Object getItem(int position) {
			return players.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new Item_Player(getContext());
			}
			SymeraUser player = players.get(position);
			Item_Player item = (Item_Player) convertView;
			if (player != item.getPlayer()) {
				item.setPlayer(player);
			}
			return convertView;
		}

	}

	/**
	 * Set by each constructor, so getInstance returns the most recently constructed control.
	 */
	private static Control_MessageList instance;

	private boolean visible;

	private EditText inputText;
	private TextView sendButton;

	private CheckBox danmakuCheckBox;

	private IDanmakuView danmakuView;

	/**
	 * Both lists are changed only inside runnables posted to _handler, so the adapters always read
	 * them from the handler's thread.
	 */
	private CopyOnWriteArrayList<Item_ChatMessage> messages = new CopyOnWriteArrayList<Item_ChatMessage>();
	private CopyOnWriteArrayList<SymeraUser> players = new CopyOnWriteArrayList<SymeraUser>();

	private MessageAdapter messageAdapter;
	private PlayerAdapter playerAdapter;

	/**
	 * Created with no arguments during construction, so it is bound to the looper of the
	 * constructing thread.
	 */
	private Handler _handler;

	private ListView messageList;
	private Item_Player topPlayer;
	private ListView playerList;

	private BaseDanmakuParser mParser;// 解析器对象

	private View messageLayout;

	private IBaseNetCore netCore;

	private MessageListCallback callback;

	public Control_MessageList(Context context) {
		super(context);

		instance = this;
		initViews();
	}

	public Control_MessageList(Context context, AttributeSet attrs) {
		super(context, attrs);

		instance = this;
		initViews();
	}

	public static Control_MessageList getInstance() {
		return instance;
	}

	/**
	 * Inflates the layout into this frame and wires every listener. The order matters: the handler
	 * and adapters must exist before any list is attached, and the danmaku view is prepared last.
	 */
	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.control_messagelist,
				this);
		_handler = new Handler();
		messageAdapter = new MessageAdapter();
		playerAdapter = new PlayerAdapter();
		messages = new CopyOnWriteArrayList<Item_ChatMessage>();
		messageList = (ListView) findViewById(R.id.list_messages);
		topPlayer = (Item_Player) findViewById(R.id.players_list_top);
		// The local user is shown in a fixed row above the list and is not part of players.
		topPlayer.setPlayer(SymeraUser.getInstance());
		playerList = (ListView) findViewById(R.id.list_players);
		inputText = (EditText) findViewById(R.id.txt_message);
		danmakuCheckBox = (CheckBox) findViewById(R.id.danmaku_checkbox);
		danmakuCheckBox.setChecked(SymeraUser.getInstance().isShowDanmaku());
		danmakuCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SymeraUser.getInstance().setShowDanmaku(isChecked);
						danmakuView.setVisibility(SymeraUser.getInstance()
								.isShowDanmaku() ? View.VISIBLE : View.INVISIBLE);
					}

				});
		sendButton = (Button) findViewById(R.id.btn_send);

		messageLayout = findViewById(R.id.layout_message);
		findViewById(R.id.btn_close).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						hideMessages();

						callback.onDismiss();
					}
				});

		messageList.setAdapter(messageAdapter);

		messageList
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Long-pressing your own message returns false, so the press is not
						// consumed and no dialog opens.
						final Item_DanmakuMessage messageItem = (Item_DanmakuMessage) view;
						if (messageItem.getMessage().userId == SymeraUser.getInstance().userid) {
							return false;
						}
						if (netCore.isAdmin()) {
							ManageDialog dialog = new ManageDialog(
									getContext(), messageItem.getMessage().userId,
									messageItem.getMessage().name,
									netCore.isBlocked(messageItem.getMessage().userId));
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									ManageDialog current = (ManageDialog) dialog;
									// The dialog reports its choice as a code: 0 does nothing, 1
									// kicks, 2 blocks, and 3 unblocks the message's author.
									switch (current.opCode()) {
									case 0:
										break;
									case 1:
										netCore.kickUser(messageItem.getMessage().userId);
										break;
									case 2:
										netCore.addBlockUser(messageItem.getMessage().userId);
										break;
									case 3:
										netCore.removeBlockUser(messageItem.getMessage().userId);
										break;
									}
								}
							});
							dialog.show();
						} else {
							Toast.makeText(getContext(), R.string.not_admin,
									Toast.LENGTH_SHORT).show();
						}
						return true;
					}
				});
		playerList.setAdapter(playerAdapter);
		// While players is empty, the list shows the no-player text view.
		playerList.setEmptyView(findViewById(R.id.txt_noplayer));

		playerList.setDividerHeight(0);
		messageList.setDividerHeight(0);

		inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendMessage();
					return true;
				}
				return false;
			}
		});
		// The key action is not checked, so this runs for each Enter event. sendMessage clears the
		// field, so a later call finds empty text and sends nothing.
		inputText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					sendMessage();
					return true;
				}
				return false;
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});

		// Prepends a mention to the current draft and moves the cursor to the end. For example,
		// "hi" becomes "@Bob hi".
		playerList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Item_Player player = (Item_Player) view;
						String text = inputText.getText().toString();
						inputText.setText("@" + player.getPlayer().getNickName()
								+ " " + text);
						inputText.setSelection(inputText.length());
					}
				});
		playerList
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						if (netCore.isAdmin()) {
							final Item_Player playerItem = (Item_Player) view;
							ManageDialog dialog = new ManageDialog(
									getContext(), playerItem.getPlayer().userid,
									playerItem.getPlayer().getNickName(),
									netCore.isBlocked(playerItem.getPlayer().userid));
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									ManageDialog current = (ManageDialog) dialog;
									switch (current.opCode()) {
									case 0:
										break;
									case 1:
										netCore.kickUser(playerItem.getPlayer().userid);
										break;
									case 2:
										netCore.addBlockUser(playerItem.getPlayer().userid);
										break;
									case 3:
										netCore.removeBlockUser(playerItem.getPlayer().userid);
										break;
									}
								}
							});
							dialog.show();
						} else {
							Toast.makeText(getContext(), R.string.not_admin,
									Toast.LENGTH_SHORT).show();
						}
						return true;
					}
				});

		danmakuView = (IDanmakuView) findViewById(R.id.sv_danmaku);
		danmakuView.setVisibility(SymeraUser.getInstance().isShowDanmaku() ? View.VISIBLE
				: View.INVISIBLE);
		// 配置弹幕库
		DanmakuGlobalConfig.DEFAULT.setDanmakuStyle(2, 3.0F)
				.setDuplicateMergingEnabled(false)
				.setMaximumVisibleSizeInScreen(80);

		if (danmakuView != null) {
			// The parser returns an empty collection, so the view starts with nothing scheduled.
			// Every item is added live later.
			mParser = new BaseDanmakuParser() {

				@Override
				protected Danmakus parse() {
					return new Danmakus();
				}
			};
			// Playback starts only once the view reports it is prepared, which happens after
			// prepare(mParser) below.
			danmakuView.setCallback(new DrawHandler.Callback() {
				@Override
				public void updateTimer(DanmakuTimer timer) {
				}

				@Override
				public void prepared() {
					danmakuView.start();
				}
			});
			danmakuView.prepare(mParser);
			danmakuView.showFPS(false);
			danmakuView.enableDanmakuDrawingCache(true);
		}
	}

	/**
	 * Colors are ARGB. While a game runs, the alpha is 0xe0, about 88% opaque, so the game shows
	 * through. Otherwise it is fully opaque.
	 */
	public void setTransparentBackground(boolean gameRunning) {
		if (gameRunning) {
			messageLayout.setBackgroundColor(0xe02b2f39);
		} else {
			messageLayout.setBackgroundColor(0xff303a5c);
		}
	}

	public void setNetCore(IBaseNetCore netCore) {
		this.netCore = netCore;
	}

	/**
	 * The local echo is added only in sendOK, labelled with the "me" string and coloured orange. A
	 * failed send leaves no trace in the list.
	 */
	private void sendChat(final String text) {
		netCore.sendMessage(text, new TiConnection.SendCallback() {
			@Override
			public void sendOK() {
				showDanmaku(text);
				addMessage(new Item_ChatMessage(SymeraUser.getInstance().userid,
						getContext().getString(R.string.me), text,
						R.color.orange));
			}

			@Override
			public void sendFailed() {

			}
		});
	}

	/**
	 * Draws the user's own message as a scrolling item at the view's current time, so it appears
	 * immediately. It is larger (px32) than incoming items and red with a white shadow and green
	 * border.
	 */
	private void showDanmaku(String text) {
		if (!SymeraUser.getInstance().isShowDanmaku()) {
			return;
		}
		BaseDanmaku danmu = DanmakuFactory
				.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
		if (danmu == null || danmakuView == null) {
			return;
		}
		danmu.text = text;
		danmu.padding = 5;
		danmu.priority = 1; // 一定会显示
		danmu.isLive = true;
		danmu.time = danmakuView.getCurrentTime();
		danmu.textSize = getResources().getDimension(R.dimen.px32);
		danmu.textColor = 0xffff0000;// Color.RED;
		danmu.textShadowColor = 0xffffffff;// Color.WHITE;
		danmu.borderColor = 0xff00ff00;// Color.GREEN;
		danmakuView.addDanmaku(danmu);
	}
	
	/**
	 * The message is always added to the list. When danmaku display is off, the activity is told a
	 * new one arrived instead of drawing it, and drawing is skipped.
	 */
	public void addDanmaku(long userId, String name, String text) {
		addMessage(new Item_ChatMessage(userId, name, text, R.color.ti_white_blue));
		// add danmaku
		if (!SymeraUser.getInstance().isShowDanmaku()) {
			EmuBaseActivity.getInstance().showNewDanmaku();
			return;
		}
		BaseDanmaku danmu = DanmakuFactory
				.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
		if (danmu == null || danmakuView == null) {
			return;
		}
		danmu.text = text;
		danmu.padding = 5;
		danmu.priority = 1; // 一定会显示
		danmu.isLive = true;
		danmu.time = danmakuView.getCurrentTime();
		danmu.textSize = getResources().getDimension(R.dimen.px30);
		danmu.textColor = 0xffffffff;// Color.WHITE;
		danmakuView.addDanmaku(danmu);
	}

	/**
	 * Whitespace-only input is not sent, but the field is cleared in every case.
	 */
	private void sendMessage() {
		String text = inputText.getText().toString().trim();
		if (!text.isEmpty()) {
			sendChat(text);
		}
		inputText.setText("");
	}

	public void setPlayers(final Collection<SymeraUser> players) {
		_handler.post(new Runnable() {

			@Override
			public void run() {
				Control_MessageList.this.players.clear();
				Control_MessageList.this.players.addAll(players);
				playerAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Runs 100 ms later on the handler's thread. The cap check happens before inserting, so the
	 * list grows to 51 entries and then stays at 51: at 51, one is removed and one is added.
	 */
	public void addMessage(final Item_ChatMessage message) {
		_handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (messages.size() > 50) {
					// newest first, so the oldest is at the end
					messages.remove(messages.size() - 1);
				}
				messages.add(0, message);
				messageAdapter.notifyDataSetChanged();
			}
		}, 100);
	}

	public void showMessages() {
		visible = true;
		inputText.setVisibility(View.VISIBLE);
		messageLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Besides hiding the overlay, this clears the activity's new-danmaku indicator and dismisses
	 * the soft keyboard. The context must be an Activity, because it is cast to one on newer API
	 * levels.
	 */
	public void hideMessages() {
		visible = false;
		EmuBaseActivity.getInstance().hideNewDanmaku();
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Below API 11 the keyboard is hidden via the input field's window token; otherwise the
		// Activity's focused view is used, and nothing is done if none has focus.
		if (Build.VERSION.SDK_INT < 11) {
			// 低版本，隐藏软键盘
			imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
		} else {
			View view = ((Activity) getContext()).getCurrentFocus();
			if (view != null) {
				// 隐藏软键盘
				imm.hideSoftInputFromWindow(view.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		inputText.setSelected(false);
		inputText.clearFocus();
		inputText.setVisibility(View.GONE);
		messageLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Reflects only the last showMessages or hideMessages call.
	 */
	public boolean getVisible() {
		return visible;
	}

	public void release() {
		danmakuView.release();
	}

	public void setCallback(MessageListCallback callback) {
		this.callback = callback;
	}
}
