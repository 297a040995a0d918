/*
 * Contract for a job that builds and sends requests over a TiConnection given by its caller.
 */
package com.symera.tiemu.network;

import com.brilerix.ticommon.ticonnection.TiConnection;

interface ConnectionWorker
{
	void work(TiConnection conn);
}
