/*
 * Package-private single-method type for a unit of work run against a TiConnection.
 */
package com.symera.tiemu.network;

import com.brilerix.ticommon.ticonnection.TiConnection;

interface NetworkTask {
	void work(TiConnection conn);
}
