/*
 * A unit of work run by a worker thread or inline by its caller.
 */
package com.brilerix.ticommon.ticonnection;

public interface TiThreadAgent
{
	public void process();
}
