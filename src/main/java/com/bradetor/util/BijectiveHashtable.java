/*
 * Keeps a one-to-one pairing between two types that can be looked up from either side, using a
 * forward and an inverse Hashtable that every mutator updates together.
 */
package com.bradetor.util;

import java.util.Hashtable;

public class BijectiveHashtable<F,S> {
	Hashtable<F,S> map = new Hashtable<F,S>();
	Hashtable<S,F> invMap = new Hashtable<S,F>();
	
	public BijectiveHashtable() {
	}
	
	public S getSecondValue(F key) {
		return map.get(key);
	}
	
	public F getFirstValue(S key) {
		return invMap.get(key);
	}
	
	public void put(F key, S value) {
		// Drop any old pairing of either side so both maps stay inverse
		S prevValue = map.remove(key);
		if (prevValue != null) invMap.remove(prevValue);
		F prevKey = invMap.remove(value);
		if (prevKey != null) map.remove(prevKey);
		// For example, after put(a, 1), a call to put(b, 1) removes a↔1 first and leaves only b↔1;
		// being Hashtables, both maps throw on a null key or value.
		map.put(key, value);
		invMap.put(value, key);
	}
	
	public void removeFirstKey(F key) {
		S prevValue = map.get(key);
		map.remove(key);
		if (prevValue != null) invMap.remove(prevValue);
	}
	
	public void removeSecondKey(S key) {
		F prevKey = invMap.get(key);
		invMap.remove(key);
		if (prevKey != null) map.remove(prevKey);
	}
	
}
