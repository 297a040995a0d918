/*
 * Doubly linked node that its owner list links through prev and next.
 */
package com.brilerix.ticommon.tiutil;

public class TiLinkedNode<K>{
	TiLinkedList<K> owner;
	TiLinkedNode<K> prev;
	TiLinkedNode<K> next;
	private K object;

	public TiLinkedNode(K o){
		this.object = o;
	}
	
	public K object(){
		return this.object;
	}
	
	public void suicide(){
		this.owner.remove(this);
	}

}
