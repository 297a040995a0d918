/*
 * LinkedHashMap kept in access order that evicts the least recently used entry once size exceeds
 * maxSize; get, put and delete are serialized by one lock.
 */
package com.brilerix.ticommon.tiutil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TiLRUHashMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = -2972747102696385239L;
	private final Lock lock = new ReentrantLock();
    private final int maxSize;

    public TiLRUHashMap(int maxSize) {
        // Access order makes get reorder entries, so reads change the map and take the lock too.
        super(maxSize, 0.75F, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
        // With maxSize 2 and no reads, putting a, b, then c evicts a.
        return size() > maxSize;
    }

    @Override
    public V get(final Object key) {
    	try {
    		lock.lock();
        	return super.get(key);
    	} finally {
    		lock.unlock();
    	}
    }

    @Override
    public V put(final K key, final V value) {
    	try {
    		lock.lock();
        	return super.put(key, value);
    	} finally {
    		lock.unlock();
    	}            
    }
    
    public V delete(final K key) {
	    try {
	    	lock.lock();
	    	return super.remove(key);
		}finally{
			lock.unlock();	
		}	
   }
}
