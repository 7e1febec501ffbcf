/*
 * Checks the expiry, size-bounded eviction and constructor guards of CachingConcurrentHashMap. It
 * then checks that a stored value the validator rejects is hidden from get and replaced by
 * computeIfAbsent.
 */
package com.callenor.auth.cache;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CachingConcurrentHashMapTest {

    @Test
    void entriesExpireAndTheOldestIsDroppedPastTheMaxSize() throws Exception {
        // Entries here are gone after 250 ms, so 200 acts as a lifetime in ms, and 2 caps the
        // size.
        CachingConcurrentHashMap<String, String> cache = new CachingConcurrentHashMap<>(200, 2, null);
        cache.put("a", "1");
        cache.put("b", "2");
        // Rewriting a makes b the oldest entry, so adding c evicts b while a keeps its new value.
        cache.put("a", "1+");
        cache.put("c", "3");
        assertNull(cache.get("b"));
        assertEquals("1+", cache.get("a"));
        assertEquals(2, cache.size());

        Thread.sleep(250);
        assertNull(cache.get("a"));
        assertFalse(cache.containsKey("c"));
        assertThrows(IllegalArgumentException.class, () -> new CachingConcurrentHashMap<String, String>(-1, 2, null));
        assertThrows(IllegalArgumentException.class, () -> new CachingConcurrentHashMap<String, String>(200, 0, null));
    }

    @Test
    void valuesTheValidatorRejectsAreNotServed() {
        CachingConcurrentHashMap<String, StringBuilder> cache = new CachingConcurrentHashMap<>(value -> value.length() > 0);
        StringBuilder value = new StringBuilder("v");
        assertEquals(value, cache.computeIfAbsent("k", key -> value));

        // Emptying the cached builder makes the validator fail, so the entry is no longer served
        // and computeIfAbsent builds a new one.
        value.setLength(0);
        assertNull(cache.get("k"));
        assertEquals("new", cache.computeIfAbsent("k", key -> new StringBuilder("new")).toString());
    }

}
