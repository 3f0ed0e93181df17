/*
 * Keeps at most capacity entries in access order and records the entry each put evicts.
 */
package com.ibm.spss.textanalytics.utils;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of bounded size that evicts its least recently used entry when a put goes beyond the
 * capacity. The entry evicted by the last put is kept for the caller.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final int capacity;
	private Map.Entry<K, V> removedEldestEntry = null;

	/**
	 * @param capacity the maximum number of entries
	 */
	public LRUCache(int capacity) {
		// The third argument selects access order, so get also makes an entry most recent.
		super(16, 0.75f, true);
		this.capacity = capacity;
	}

	@Override
	public V put(K key, V value) {
		// Cleared before every put, so a put that evicts nothing never reports an older eviction.
		removedEldestEntry = null;
		return super.put(key, value);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// LinkedHashMap calls this after inserting. With capacity 2, a third distinct key makes
		// size 3, and the least recently used entry goes.
		if (size() > capacity) {
			// The entry is copied because the map removes the original just after this returns.
			removedEldestEntry = new AbstractMap.SimpleImmutableEntry<K, V>(eldest);
			return true;
		}
		return false;
	}

	/**
	 * @return the entry evicted by the last put, or null if it evicted none
	 */
	public Map.Entry<K, V> getRemovedEldestEntry() {
		return removedEldestEntry;
	}
}
