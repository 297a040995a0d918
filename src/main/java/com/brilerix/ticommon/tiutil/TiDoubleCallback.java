/*
 * Callback that receives two values, of types T and K, together.
 */
package com.brilerix.ticommon.tiutil;

public interface TiDoubleCallback<T,K> {
	void process(T first,K second);
}
