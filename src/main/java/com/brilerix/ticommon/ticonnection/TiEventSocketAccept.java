/*
 * Callback that receives a TiConnection through accept.
 */
package com.brilerix.ticommon.ticonnection;

public interface TiEventSocketAccept {
	public void accept(TiConnection connection);
}
