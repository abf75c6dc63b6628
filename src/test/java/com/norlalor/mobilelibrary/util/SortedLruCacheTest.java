/*
 * Fills a SortedLruCache limited to 10 size units with four-character values. It checks which
 * entries are evicted, and that every removal reaches entryRemoved with the right flag, whether it
 * comes from eviction, replacement or evictAll.
 */
package com.norlalor.mobilelibrary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SortedLruCacheTest {

    /** Sized by value length, recording removals as ZoomableCache recycles its tiles. */
    static class Tiles extends SortedLruCache<String, String> {
        final List<String> removed = new ArrayList<String>();

        Tiles() {
            // At 4 units per value, two entries fit (8) and a third (12) forces an eviction.
            super(10);
        }

        @Override
        protected int sizeOf(String key, String value) {
            return value.length();
        }

        @Override
        public void entryRemoved(boolean evicted, String key, String oldValue, String newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            removed.add(evicted + ":" + key + ":" + oldValue);
        }
    }

    @Test
    public void evictsLeastRecentlyUsedAndReportsEveryRemoval() {
        Tiles cache = new Tiles();
        cache.put("c", "cccc");
        cache.put("a", "aaaa");
        cache.get("c");
        cache.put("b", "bbbb");   // over 10: "a" is the least recently used
        assertEquals(Arrays.asList("true:a:aaaa"), cache.removed);
        assertNull(cache.get("a"));

        // Replacing c reports its old value with evicted false; the total stays at 8, so nothing
        // is evicted.
        cache.put("c", "CCCC");
        assertEquals("false:c:cccc", cache.removed.get(1));
        // navigableKeySet lists keys in sorted order, b before c, not in access order.
        assertEquals(Arrays.asList("b", "c"), new ArrayList<String>(cache.snapshot().navigableKeySet()));

        cache.evictAll();
        // evictAll removes b first, since the replaced c is the more recently used.
        assertEquals(Arrays.asList("true:a:aaaa", "false:c:cccc", "true:b:bbbb", "true:c:CCCC"), cache.removed);
        assertEquals(0, cache.snapshot().size());
    }
}
