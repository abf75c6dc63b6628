package com.norlalor.mobilelibrary.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A cache that holds values up to a total size (sizeOf, 1 per entry unless overridden) and evicts
 * the least recently used entries first. Unlike android.util.LruCache, snapshot() is sorted by the
 * keys' natural order.
 */
public class SortedLruCache<K, V> {

    private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>(0, 0.75f, true);
    private final int maxSize;
    private int size;

    public SortedLruCache(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * A hit moves the entry to the most recently used end. A miss asks create(key) and stores a
     * non-null answer.
     */
    public V get(K key) {
        V value;
        synchronized (this) {
            value = map.get(key);
        }
        if (value == null) {
            value = create(key);
            if (value != null) {
                put(key, value);
            }
        }
        return value;
    }

    /**
     * Returns the value replaced, which is handed to entryRemoved(false, ...).
     */
    public V put(K key, V value) {
        V previous;
        synchronized (this) {
            size += sizeOf(key, value);
            previous = map.put(key, value);
            if (previous != null) {
                size -= sizeOf(key, previous);
            }
        }
        if (previous != null) {
            entryRemoved(false, key, previous, value);
        }
        trimToSize(maxSize);
        return previous;
    }

    public void evictAll() {
        trimToSize(-1);
    }

    public synchronized TreeMap<K, V> snapshot() {
        return new TreeMap<K, V>(map);
    }

    private void trimToSize(int limit) {
        while (true) {
            K key;
            V value;
            synchronized (this) {
                if (size <= limit || map.isEmpty()) {
                    break;
                }
                Map.Entry<K, V> eldest = map.entrySet().iterator().next();
                key = eldest.getKey();
                value = eldest.getValue();
                map.remove(key);
                size -= sizeOf(key, value);
            }
            entryRemoved(true, key, value, null);
        }
    }

    protected int sizeOf(K key, V value) {
        return 1;
    }

    /**
     * Called on a miss in get; null means nothing is cached.
     */
    protected V create(K key) {
        return null;
    }

    /**
     * Hook called after an entry leaves the cache: evicted is true when it was pushed out for space
     * or by evictAll, false when put replaced it (newValue is then the new one).
     */
    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
    }
}
