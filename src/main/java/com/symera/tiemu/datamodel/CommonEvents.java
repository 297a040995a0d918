/*
 * Defines the integer event codes that name request, reply and notification kinds. They are
 * grouped by area: user binding, hall and catalog queries, notifications, messages, feedback,
 * points and orders, and game sessions. Values are not in declaration order and leave gaps, so a
 * code's number tells nothing about its group.
 */
package com.symera.tiemu.datamodel;

public class CommonEvents {
	
	/*
	 * 用户相关
	 */
	public static final int WXUserBindEvent = 1;
	/**
	 * The binding events are 1 and 3 for WeChat and QQ, with unbinding at 2 between them.
	 */
	public static final int UserUnBindEvent =2;
	public static final int QQUserBindEvent = 3;
	
	/**
	 * Hall and catalog lookups use 18 to 38 and 48 to 49. The numbers are not consecutive: 31, 35
	 * and 36 are skipped.
	 */
	public static final int SubscribeHallEvent = 48;
	public static final int UnSubscribeHallEvent = 49;
	public static final int GetPlatformsEvent = 18;
	public static final int GetGameTypesEvent = 19;
	public static final int GetGamesEvent = 20;
	public static final int SearchGameEvent = 21;
	public static final int GetRecommendGameEvent = 22;
	public static final int AddSearchEvent = 23;
	public static final int GetHotSearchEvent = 24;
	public static final int GetGameInfoByGameIdEvent = 25;
	public static final int GetGameInfoByRomNameEvent = 26;
	public static final int GetProductInnerEvent = 27;
	public static final int GetProductOuterEvent = 28;
	public static final int GetProductInnerInfoEvent = 29;
	public static final int GetShareContentEvent = 30;
	public static final int GetModelVersionEvent = 32;
	public static final int GetWXAuthQRCodeEvent = 33;
	public static final int GetQQAuthURLEvent = 34;
	public static final int GetUserInfoEvent = 37;
	public static final int UpdateUserInfoEvent = 38;

	
	
	
	/*
	 * 绑定通知事件
	 */
	public static final int UserBindNotifyEvent = 161;

	
	/*
	 * 游戏点券变化
	 */
	public static final int UserPointNotifyEvent = 160;
	
	/*
	 * 消息系统相关
	 */
	public static final int MessageGetEvent = 69;
	/**
	 * Message codes are 69, 70 and 74, so a sent message and its acknowledgement are not adjacent
	 * numbers.
	 */
	public static final int MessageSendEvent = 70;
	public static final int MessageGetAckEvent = 74;
	
	/*
	 * 反馈
	 */
	public static final int FeedbackEvent = 64;
	
	
	/*
	 * 点券系统
	 */
	public static final int RewardEvent = 96;
	/**
	 * Order codes run 80, 81 and 83, with order creation at 88 and 89 and RewardEvent at 96 just
	 * above.
	 */
	public static final int OrderEvent = 80;			//点券
	public static final int OrderCheckEvent = 81;		//点券校验
	public static final int WXOrderCreate = 88;         //创建微信订单
	public static final int AliPayOrderCreate = 89;         //创建AliPay订单
	public static final int OrderGameListEvent = 83;
	
	/*
	 * 会话创建，退出相关
	 */
	public static final int CreateSessionEvent = 50;
	/**
	 * Session lifecycle codes run 50 to 54, with the server list at 59; keep-alive at 55 belongs
	 * to the push group below.
	 */
	public static final int JoinSessionEvent = 51;
	public static final int QuitSessionEvent = 52;
	public static final int DestorySessionEvent = 53;
	public static final int GetPlayingSessions = 54;
	public static final int GetPlayServerListEvent = 59;
	
	/*
	 * 会话过程推送相关
	 */
	public static final int SessionKeepAliveEvent = 55;
	public static final int SessionDestoryNotifyEvent = 48;
	public static final int SessionInfoUpdateNotifyEvent = 49;
}
