/*
 * Plain holder that pairs an arbitrary object with an associated agent.
 */
package com.brilerix.ticommon.tiutil;

public class TiContainer {
	public Object Object;
	public Object Agent;
}
