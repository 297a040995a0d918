/*
 * Single-method callback notified through onDismiss.
 */
package com.symera.tiemu.controls;

public interface MessageListCallback {
	public void onDismiss();
}
