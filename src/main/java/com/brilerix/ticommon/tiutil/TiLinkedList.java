package com.brilerix.ticommon.tiutil;

/**
 * Doubly linked list of TiLinkedNode. put and kick append at the tail, so the head is the oldest.
 */
public class TiLinkedList<K> {
	private TiLinkedNode<K> head;
	private TiLinkedNode<K> tail;
	private TiLinkedNode<K> cursor;
	private int length = 0;

	public TiLinkedNode<K> put(K o) {
		TiLinkedNode<K> node = new TiLinkedNode<K>(o);
		append(node);
		return node;
	}

	private void append(TiLinkedNode<K> node) {
		node.owner = this;
		node.prev = tail;
		if (tail != null)
			tail.next = node;
		else
			head = node;
		tail = node;
		length++;
	}

	/**
	 * A node not in this list, as one removed before, is left as it is.
	 */
	public void remove(TiLinkedNode<K> node) {
		if (node == null || node.owner != this)
			return;
		if (node.prev != null)
			node.prev.next = node.next;
		else
			head = node.next;
		if (node.next != null)
			node.next.prev = node.prev;
		else
			tail = node.prev;
		node.owner = null;
		node.prev = node.next = null;
		length--;
	}

	/**
	 * Moves the node to the tail, or puts it back there when it was removed.
	 */
	public void kick(TiLinkedNode<K> node) {
		remove(node);
		append(node);
	}

	public TiLinkedNode<K> getFirst() {
		return head;
	}

	public int length() {
		return length;
	}

	public TiLinkedNode<K> takeAwayFirst() {
		TiLinkedNode<K> node = head;
		remove(node);
		return node;
	}

	public TiLinkedNode<K> takeAwayLast() {
		TiLinkedNode<K> node = tail;
		remove(node);
		return node;
	}

	public void moveToHead() {
		cursor = head;
	}

	/**
	 * Returns the node at the cursor and moves the cursor on; null at the end.
	 */
	public TiLinkedNode<K> get() {
		TiLinkedNode<K> node = cursor;
		if (node != null)
			cursor = node.next;
		return node;
	}

}
