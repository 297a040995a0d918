/*
 * Pairs a TiLinkedList of keys with two concurrent maps: one from each key to its list node, and
 * one from each key to its value. put and get pass an existing key's node to the list's kick.
 * kickFirst and kickLast take the key at the list's first or last node and remove it from both
 * maps.
 */
package com.brilerix.ticommon.tiutil;

import com.brilerix.ticommon.titrace.TiTracer;

import java.util.concurrent.ConcurrentHashMap;

public class TiLinkedHashMap<K, V> {
    private static final TiTracer tracer = TiTracer.create(TiLinkedHashMap.class);
	TiLinkedList<K> list = new TiLinkedList<K>();
	ConcurrentHashMap<K, TiLinkedNode<K>> nodeIndex = new ConcurrentHashMap<K, TiLinkedNode<K>>();
	ConcurrentHashMap<K, V> valueMap = new ConcurrentHashMap<K, V>();
	
	public synchronized void put(K index, V object) {
		TiLinkedNode<K> node = nodeIndex.get(index);
		// A known key reuses its node, so each key has only one node in the list.
		if (node != null) {
			list.kick(node);
		} else {
			nodeIndex.put(index, list.put(index));
		}
		valueMap.put(index, object);
    }
	
	public K kickLast() {
		TiLinkedNode<K> node = list.takeAwayLast();
		nodeIndex.remove(node.object());
		valueMap.remove(node.object());
		return node.object();
    }
	
	public K kickFirst() {
		TiLinkedNode<K> node = list.takeAwayFirst();
		nodeIndex.remove(node.object());
		valueMap.remove(node.object());
		return node.object();
    }

	public void printAll() {
		list.moveToHead();
		if (tracer.InfoAvailable()) {
			for(TiLinkedNode<K> node = list.get();node!=null;node=list.get()) {
				tracer.Info("list:" + node.object());
			}
		}
    }

	public V get(K index) {
		TiLinkedNode<K> node = nodeIndex.get(index);
		if (node != null) list.kick(node);
		return valueMap.get(index);
    }

}
