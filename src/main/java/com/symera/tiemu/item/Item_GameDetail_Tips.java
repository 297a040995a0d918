/*
 * Rotating hint panel with two text views and a fixed list of 26 tips. initView shows the last tip
 * in the first view and a different random tip in the second. start schedules a runnable that puts
 * a random tip into a random one of the two views. The runnable keeps rescheduling itself until
 * stop removes it.
 */
package com.symera.tiemu.item;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symera.tiemu.R;

import java.util.ArrayList;
import java.util.Random;

public class Item_GameDetail_Tips extends RelativeLayout {
	private View rootView;
	private TextView tipView1;
	private ArrayList<TextView> tipViews;
	private TextView tipView2;
	private ArrayList<String> tips;
	private Random random;
	/**
	 * Index of the tip last shown by showRandomTip; -1 means none yet, so the first pick always
	 * displays.
	 */
	private int lastTipIndex;
	/**
	 * Created during field initialization, so it is bound to the constructing thread's Looper, and
	 * the tip runnable runs there.
	 */
	private Handler _handler = new Handler();
	private Runnable action;
	
	public Item_GameDetail_Tips(Context context) {
		super(context);
		initView();
	}
	
	public Item_GameDetail_Tips(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	private void initView() {
		lastTipIndex = -1;
		tips = new ArrayList<String>();
		tips.add("使用酷咖点券解锁联机服务马上开始网络联机！");
		tips.add("联机游戏的时候可实时发送语音哟～");
		tips.add("观众点击游戏屏幕可以发送实时弹幕消息呀～");
		tips.add("点击左上角使用微信登录认证即送300点券呐！");
		tips.add("按住语音键对准手机麦克风大声说话吧！");
		tips.add("每天都有不同的免费网络联机游戏哟～");
		tips.add("不解锁联机服务，仍然可以进入游戏大厅观战哦～");
		tips.add("单机游戏时，接上游戏手柄可以大家一起玩哈～");
		tips.add("进入游戏后，点击1P/2P可以更换控制的哦");
		tips.add("少数手机开启蓝牙后会影响网络信号。");
		tips.add("如果联机游戏变卡了试试关掉蓝牙吧！");
		tips.add("网络信号越好，联机游戏越流畅哟！");
		tips.add("帮助伙伴加入酷咖游戏，大家一起才好玩～");
		tips.add("观战时可以发送弹幕消息，但是不能发送实时语音。");
		tips.add("文明观战，热心点赞～！");
		tips.add("同时连接多个游戏设备，甚至键盘也能玩游戏滴哟！");
		tips.add("按键不正确？进入游戏后找到手柄设置修改它～");
		tips.add("还有许多小秘密，慢慢找哟～");
		tips.add("酷咖们在二十一楼，有空来喝茶吧。");
		tips.add("关闭手机省电模式释放手机性能，游戏更流畅！");
		tips.add("进入游戏，在菜单页可以更改屏幕显示比例。");
		tips.add("有些游戏显示比例和屏幕比例一样。");
		tips.add("百度贴吧找到酷咖游戏，说出你最想要的！");
		tips.add("单机游戏时可以随时存档、读档～");
		tips.add("联机游戏时可以存档，只有1P可以读档哦");
		tips.add("关注[酷咖游戏]公众账号获取新消息！");
		 
		rootView = LayoutInflater.from(getContext()).inflate(R.layout.item_gamedetail_tips, this);
		tipView1 = (TextView) rootView.findViewById(R.id.game_detail_tips1);
		tipView2 = (TextView) rootView.findViewById(R.id.game_detail_tips2);
		
		tipViews = new ArrayList<TextView>();
		tipViews.add(tipView1);
		tipViews.add(tipView2);
		
		this.setBackgroundResource(R.drawable.search_bg);
		
		// shows a random tip and reschedules itself every 6 to 12 seconds
		action = new Runnable() {
			@Override
			public void run() {
				showRandomTip();
				_handler.postDelayed(action, random.nextInt(6000) + 6000);
			}
		};
		
		// Assigned in initView during construction, so it exists before start can schedule the
		// action that uses it.
		random = new Random(System.currentTimeMillis());
		tipView1.setText(tips.get(tips.size() - 1));
		// For 26 tips, nextInt(size - 1) yields 0 to 24 and never index 25, which the first view
		// already shows, so the two views start out different.
		tipView2.setText(tips.get(random.nextInt(tips.size() - 1)));
	}
	
	public void start() {
		// The first change comes after 6000 to 11999 ms; calling start twice runs two scheduling
		// chains, and stop removes both.
		_handler.postDelayed(action, random.nextInt(6000) + 6000);
	}
	
	public void stop() {
		_handler.removeCallbacks(action);
	}
	
	private void showRandomTip() {
		int index = random.nextInt(tips.size());
		// A repeat of the previous index skips this round without redrawing, and the runnable
		// still reschedules.
		if (lastTipIndex == index) {
			return;
		}
		lastTipIndex = index;
		// Which of the two views changes is also random, so one view may keep its tip across
		// several rounds.
		int index2 = random.nextInt(tipViews.size());
		tipViews.get(index2).setText(tips.get(index));
	}
}
