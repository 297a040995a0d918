/*
 * Stand-in for the Tencent QQ SDK (com.tencent.tauth.IUiListener): the result listener of QQ sign-in
 * and of QQ user-info requests. Only the members the app calls.
 */
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
