/*
 * Groups integer error codes by service area, with each area starting at its own multiple of ten
 * thousand and ServerError at 1000 outside them.
 */
package com.symera.tiemu.datamodel;

public class CommonErrorCode {

	public static final int ServerError = 1000;
	
	/* 
	 * 点券服务错误
	 */
	public static final int OrderError_GameNotExist 	= 10000;
	/**
	 * Order errors count upward from 10000, so 10001 through 10003 follow GameNotExist in steps of
	 * one.
	 */
	public static final int OrderError_PointNotEnough 	= 10001;
    public static final int OrderError_UserNotBind      = 10002;//目标用户未绑定
    public static final int OrderError_ParameterError   = 10003;//参数错误

	/*
	 * 游戏相关
	 */
	public static final int GameError = 20000;

	/*
	 * 用户相关错误
	 */
	public static final int UserError = 30000;
	
	/*
	 * 注册相关错误
	 */
	public static final int RegistError = 40000;
	
	/*
	 * 消息转发服务错误
	 */
	public static final int MessageError = 50000;
	
}
