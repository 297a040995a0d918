/*
 * Pairs an expiry key with its cleaner list so report can print each group's size.
 */
package com.brilerix.ticommon.ticleaner;

import com.brilerix.ticommon.tiutil.TiLinkedList;

public class TiCleanerContainer {
	long expireTime;
	TiLinkedList<TiCleanerObject> list;

	public TiCleanerContainer(long expireTime, TiLinkedList<TiCleanerObject> list) {
		this.expireTime = expireTime;
		this.list = list;
	}
}
