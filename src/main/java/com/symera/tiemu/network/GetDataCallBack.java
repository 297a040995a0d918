package com.symera.tiemu.network;

import java.util.ArrayList;

/**
 * Result of one GameHall request: the workers fill ret (and hasmore, errorCode), then call
 * onResultOK or onFailed.
 */
public abstract class GetDataCallBack<T>
{
	public ArrayList<T> ret = new ArrayList<T>();
	public int errorCode;
	public boolean hasmore;

	public abstract void onResultOK();

	public abstract void onFailed();
}
