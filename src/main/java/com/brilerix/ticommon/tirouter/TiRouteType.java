/*
 * Connection choice: first slot, header 1 key, header 2 key, or random.
 */
package com.brilerix.ticommon.tirouter;

public enum TiRouteType {
	Default,
	From,
	To,
	Random,
}
