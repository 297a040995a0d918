/*
 * Callback that receives one result of type T through process.
 */
package com.brilerix.ticommon.tiutil;

public interface TiCallback<T> {
	void process(T result);
}
