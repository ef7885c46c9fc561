package com.bradetor.util;

import java.util.Hashtable;
import java.util.LinkedList;

public class CacheHashtable<K,V> {
	Hashtable<K,V> cache;
	/**
	 * Keys ordered most recently used first; get moves a hit to the front and put evicts from the
	 * back.
	 */
	LinkedList<K> priority;
	int capacity;
	
	public CacheHashtable (int capacity) {
		this.cache = new Hashtable<K,V>(capacity);
		this.priority = new LinkedList<K>();
		this.capacity = capacity;
	}
	
	public V get (K key) {
		V ret = cache.get(key);
		if (ret != null) {
			priority.remove(key);
			priority.addFirst(key);
		}
		return ret;
	}
	
	public void put (K key, V value) {
		K tmpkey;
		// A key stored again drops its old entry, so it is neither evicted for itself nor listed twice.
		if (cache.remove(key) != null) priority.remove(key);
		while (cache.size() >= capacity) {
			tmpkey = priority.getLast();
			priority.removeLast();
			cache.remove(tmpkey);
		}
		priority.addFirst(key);
		cache.put(key, value);
	}
	
}
