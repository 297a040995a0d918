/*
 * Map entry that passes its key to the TiLinkedNode constructor, reads it back through object(),
 * and keeps a replaceable value beside it.
 */
package com.brilerix.ticommon.tiutil;

import java.util.Map;

public class TiLinkedMapNode<K, V> extends TiLinkedNode<K> implements Map.Entry<K, V> {

	private V value;

	public TiLinkedMapNode(K key, V value) {
		super(key);
		setValue(value);
	}

	@Override
	public K getKey() {
		return super.object();
	}

	@Override
	public V setValue(V value) {
		V temp = this.value;
		this.value = value;
		return temp;
	}

	@Override
	public V getValue() {
		return value;
	}

}
