/*
 * Runs each test once per CacheEngineMode constant against live Redis servers, so the same handle
 * calls are checked on a single node and on a cluster. handle builds and initialises a fresh
 * RedisHandleImpl. It first deletes every key under the mode's own prefix, so leftovers from an
 * earlier run cannot change results. Each test ends with destroy. TTLs are read with the raw ttl
 * command through commands(); a value of -1 means the key exists with no expiry.
 */
package com.elsazo.framework.handle.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsazo.framework.cache.type.CacheEngine;
import com.elsazo.framework.cache.type.CacheEngineMode;
import com.elsazo.framework.cache.type.CacheItem;
import com.elsazo.framework.config.CacheEngineConfig;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Runs against the Redis node on 127.0.0.1:6379 and the cluster on 127.0.0.1:7000-7002.
 */
class RedisHandleImplTest {

    private RedisHandleImpl handle(CacheEngineMode mode) {
        CacheEngineConfig config = new CacheEngineConfig();
        config.setEngine(CacheEngine.redis);
        config.setMode(mode);
        // In cluster mode host holds the three node addresses, and port is left at its default.
        if (mode == CacheEngineMode.cluster) {
            config.setHost("127.0.0.1:7000,127.0.0.1:7001,127.0.0.1:7002");
        }
        RedisHandleImpl redis = new RedisHandleImpl();
        redis.init(config, null);
        // The mode is part of the prefix, so the singleton and cluster runs use and clean up
        // separate key names.
        String prefix = "elsazo:test:" + mode + ":";
        // keys returns raw byte arrays, which are passed straight to the byte-array form of del.
        redis.keys(prefix + "*").forEach(redis::del);
        return redis;
    }

    private Long ttl(RedisHandleImpl redis, String key) {
        return redis.commands().ttl(key);
    }

    @ParameterizedTest
    @EnumSource(CacheEngineMode.class)
    void stringsAndCounters(CacheEngineMode mode) {
        RedisHandleImpl redis = handle(mode);
        String k = "elsazo:test:" + mode + ":";
        redis.put(k + "a", "1", 2, TimeUnit.MINUTES);
        // A two-minute expiry is 120 seconds, so the TTL should still be above 100.
        assertTrue(ttl(redis, k + "a") > 100);
        assertEquals("1", redis.getIfPresent(k + "a"));
        assertTrue(redis.exists(k + "a"));
        redis.expire(k + "a", 30);
        // expire counts seconds here: after asking for 30 the TTL is at most 30.
        assertTrue(ttl(redis, k + "a") <= 30);
        redis.delete(k + "a");
        assertFalse(redis.exists(k + "a"));

        // The counter key starts absent, so the first incr yields 1, the second 2, and decr goes
        // back to 1.
        assertEquals(1L, redis.incr(k + "n"));
        assertEquals(2L, redis.incr(k + "n"));
        assertEquals(1L, redis.decr(k + "n"));
        // setnx writes only when the key is absent. It returns 1 on the first call and 0 on the
        // second, and the first value x is kept.
        assertEquals(1L, redis.setnx(k + "once", "x"));
        assertEquals(0L, redis.setnx(k + "once", "y"));
        assertEquals("x", redis.getIfPresent(k + "once"));
        assertEquals(1L, redis.del(k + "once"));

        byte[] key = (k + "bytes").getBytes(StandardCharsets.UTF_8);
        redis.put(key, new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, redis.getIfPresent(key));
        redis.del(key);
        assertNull(redis.getIfPresent(key));

        // keys gathers every node's keys in cluster mode
        for (int i = 0; i < 6; i++) {
            redis.put(k + "key" + i, "v");
        }
        Set<String> keys = redis.keys(k + "key*").stream().map(b -> new String(b, StandardCharsets.UTF_8))
                .collect(Collectors.toCollection(TreeSet::new));
        // The names are collected into a set, so the count is of distinct names; all six must be
        // found.
        assertEquals(6, keys.size());
        redis.destroy();
    }

    @ParameterizedTest
    @EnumSource(CacheEngineMode.class)
    void readThroughWritesOnlyWithDataAndExpire(CacheEngineMode mode) {
        RedisHandleImpl redis = handle(mode);
        String k = "elsazo:test:" + mode + ":";
        // A miss runs the loader, whose item has a one-minute expiry, so the value is written with
        // a TTL.
        assertEquals("v", redis.get(k + "rt", key -> CacheItem.of(key, "v", 1, TimeUnit.MINUTES)));
        assertTrue(ttl(redis, k + "rt") > 0);
        // Now a hit: the cached v is returned and the loader's other is ignored.
        assertEquals("v", redis.get(k + "rt", key -> CacheItem.of(key, "other")));

        CacheItem<String, String> noExpire = CacheItem.of(k + "ne", "v");
        // With expire nulled, the loader's value is returned but, as the next line checks, never
        // written.
        noExpire.setExpire(null);
        assertEquals("v", redis.get(k + "ne", key -> noExpire));
        assertFalse(redis.exists(k + "ne"));
        // A null value is neither returned nor stored; a loader that returns no item at all also
        // gives null.
        assertNull(redis.get(k + "nul", key -> CacheItem.of(key, null)));
        assertFalse(redis.exists(k + "nul"));
        assertNull(redis.get(k + "none", key -> null));
        // without expiry the value is kept with no TTL
        assertEquals("p", redis.get(k + "keep", key -> CacheItem.of(key, "p")));
        assertEquals(-1L, ttl(redis, k + "keep"));
        redis.destroy();
    }

    @ParameterizedTest
    @EnumSource(CacheEngineMode.class)
    void hashes(CacheEngineMode mode) {
        RedisHandleImpl redis = handle(mode);
        String h = "elsazo:test:" + mode + ":hash";
        redis.hset(h, "a", "1");
        // The expiry passed with one field applies to the whole hash key, so its TTL becomes
        // positive.
        redis.hset(h, "b", "2", 60);
        assertTrue(ttl(redis, h) > 0);
        assertEquals("1", redis.hget(h, "a"));
        assertTrue(redis.hexists(h, "b"));
        // hincrBy adds 5 to the stored 1, giving 6, which reads back as a string.
        redis.hincrBy(h, "a", 5);
        assertEquals("6", redis.hget(h, "a"));
        assertEquals(2, redis.hvals(h).size());

        Map<String, String> replace = new HashMap<>();
        replace.put("c", "3");
        // hsetAll replaces the hash rather than merging into it: afterwards the hash holds only c,
        // as hgetAll shows.
        redis.hsetAll(h, replace, 60);
        assertEquals(replace, redis.hgetAll(h));
        assertTrue(ttl(redis, h) > 0);
        // Writing again without an expiry leaves the hash with no TTL (-1), and a is still gone.
        redis.hsetAll(h, replace);
        assertEquals(-1L, ttl(redis, h));
        assertFalse(redis.hexists(h, "a"));
        redis.destroy();
    }
}
