/*
 * Keeps one shared cleaner thread and groups registered objects into linked lists keyed by their
 * expiry value. Each put appends to the list for its key and wakes the thread with that key. The
 * first use of a key also records a container, which report later walks. The static block starts a
 * thread with pool size 3, and a later initialize disposes it before starting a replacement. After
 * dispose, Instance is null, so put throws NullPointerException until initialize runs again.
 */
package com.brilerix.ticommon.ticleaner;

import com.brilerix.ticommon.tiutil.TiLinkedList;
import com.brilerix.ticommon.tiutil.TiLinkedNode;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TiCleaner {
	public static TiCleanerThread Instance;

	/**
	 * Only read and written inside synchronized methods, so the class lock guards it.
	 */
	private static HashMap<Long, TiLinkedList<TiCleanerObject>> listsByKey = new HashMap<Long, TiLinkedList<TiCleanerObject>>();
	/**
	 * Copy-on-write lets the unsynchronized report iterate while a concurrent put adds a new key.
	 */
	static CopyOnWriteArrayList<TiCleanerContainer> containers = new CopyOnWriteArrayList<TiCleanerContainer>();

	static {
		initialize(3);
	}

	public static synchronized void initialize(int threadPoolSize) {
		if (Instance == null) {
			Instance = new TiCleanerThread(threadPoolSize);
			Instance.start();
		} else {
			Instance.dispose();
			Instance = new TiCleanerThread(threadPoolSize);
			Instance.start();
		}
	}

	/**
	 * The returned node is the handle for this entry in the list for this key.
	 */
	public static synchronized TiLinkedNode<TiCleanerObject> put(Long secondToExpire, TiCleanerObject object) {
		TiLinkedList<TiCleanerObject> list = listsByKey.get(secondToExpire);
		if (list == null) {
			list = new TiLinkedList<TiCleanerObject>();
			listsByKey.put(secondToExpire, list);
			containers.add(new TiCleanerContainer(secondToExpire, list));
		}

		TiLinkedNode<TiCleanerObject> node = list.put(object);
		Instance.wakeup(secondToExpire);
		return node;
	}

	/**
	 * Reuses an existing node instead of wrapping a new object, so a node can be moved to another
	 * expiry list.
	 */
	public static synchronized TiLinkedNode<TiCleanerObject> put(Long secondToExpire, TiLinkedNode<TiCleanerObject> node) {
		TiLinkedList<TiCleanerObject> list = listsByKey.get(secondToExpire);
		if (list == null) {
			list = new TiLinkedList<TiCleanerObject>();
			listsByKey.put(secondToExpire, list);
			containers.add(new TiCleanerContainer(secondToExpire, list));
		}

		list.put(node);
		Instance.wakeup(secondToExpire);
		return node;
	}

	public static synchronized void dispose() {
		Instance.dispose();
		Instance = null;
	}

	/**
	 * Runs without the class lock, so the sizes reflect a moment and may change during the loop.
	 */
	public static String report() {
		StringBuffer sb = new StringBuffer();
		sb.append("TiCleaner Report:\r\n");

		for (TiCleanerContainer container : containers) {
			sb.append("Expire: " + container.expireTime + ", class: " + container.list.getClass().getName() + ", size: " + container.list.size() + ".\r\n");
		}

		return sb.toString();
	}
}
