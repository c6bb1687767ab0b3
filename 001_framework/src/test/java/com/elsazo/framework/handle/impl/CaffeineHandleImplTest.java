/*
 * Exercises the Caffeine-backed handle in process: put, read, delete and clear, read-through
 * loading and per-entry expiry. The loading checks confirm that the loader runs only on a miss.
 * Each test gets a fresh handle, initialised with a default CacheEngineConfig, so no entries carry
 * over from one test to the next.
 */
package com.elsazo.framework.handle.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsazo.framework.cache.type.CacheItem;
import com.elsazo.framework.config.CacheEngineConfig;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CaffeineHandleImplTest {

    private CaffeineHandleImpl<String, String> cache;

    @BeforeEach
    void init() {
        cache = new CaffeineHandleImpl<>();
        cache.init(new CacheEngineConfig(), null);
    }

    @Test
    void storesReadsAndRemoves() {
        cache.put("a", "1");
        cache.put("b", "2", 60);
        assertEquals("1", cache.getIfPresent("a"));
        assertTrue(cache.exists("b"));
        // Both entries are live, so size is 2; the one put with 60 has not expired this soon.
        assertEquals(2, cache.size());
        assertEquals("2", cache.asMap().get("b"));

        AtomicInteger loads = new AtomicInteger();
        // Key a already holds 1, so this loader must not run and loads stays 0.
        assertEquals("1", cache.get("a", k -> CacheItem.of(k, "x" + loads.incrementAndGet())));
        // c is missing, so the loader runs once: loads becomes 1 and c1 is stored with a
        // one-minute expiry.
        assertEquals("c1", cache.get("c", k -> CacheItem.of(k, "c" + loads.incrementAndGet(), 1, TimeUnit.MINUTES)));
        assertEquals("c1", cache.get("c", k -> CacheItem.of(k, "c" + loads.incrementAndGet())));
        // Only the first call for c ran a loader, so the count is 1.
        assertEquals(1, loads.get());
        // a loader yielding null stores nothing
        assertNull(cache.get("n", k -> CacheItem.of(k, null)));
        assertFalse(cache.asMap().containsKey("n"));

        cache.delete("a");
        assertNull(cache.getIfPresent("a"));
        cache.clear();
        assertEquals(0, cache.size());
    }

    @Test
    void expiresEntriesInRemovalOrder() throws InterruptedException {
        cache.put("long", "l", 1, TimeUnit.MINUTES);
        cache.put("short", "s", 2, TimeUnit.SECONDS);
        cache.get("loaded", k -> CacheItem.of(k, "v", 1, TimeUnit.SECONDS));
        // a later put or load without expiry keeps the key past the earlier one's time
        cache.put("again", "a", 1, TimeUnit.SECONDS);
        cache.put("again", "b");
        cache.put("reloaded", "a", 1, TimeUnit.SECONDS);
        // Deleting first makes the next get a miss, so its loader runs and stores b with no
        // expiry.
        cache.delete("reloaded");
        cache.get("reloaded", k -> CacheItem.of(k, "b"));
        // 3.5 seconds outlasts the 1 and 2 second entries but not the one-minute one.
        Thread.sleep(3500);
        assertEquals("b", cache.getIfPresent("again"));
        assertEquals("b", cache.getIfPresent("reloaded"));
        assertNull(cache.getIfPresent("short"));
        assertNull(cache.getIfPresent("loaded"));
        assertEquals("l", cache.getIfPresent("long"));
    }
}
