/*
 * Narrows CacheHandle to String keys and values and adds direct Redis operations: raw connections,
 * TTLs, counters, hashes, byte-array keys and setnx. A connection taken from jedis() is meant to
 * be passed back through close.
 */
package com.elsazo.framework.handle;

import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCommands;

public interface RedisHandle extends CacheHandle<String, String> {

    void close(JedisCommands jedis);

    Jedis jedis();

    /**
     * time is a count of seconds.
     */
    void expire(String key, int time);

    void hincrBy(String key, String field, int count);

    boolean exists(String key);

    boolean hexists(String key, String field);

    Long decr(String key);

    Long incr(String key);

    Long del(String key);

    /**
     * The byte-array methods work on binary keys and values alongside the String API.
     */
    void del(byte[] key);

    Set<byte[]> keys(String pattern);

    void put(byte[] key, byte[] value);

    byte[] getIfPresent(byte[] key);

    void hset(String key, String field, String value);

    void hset(String key, String field, String value, int expire);

    String hget(String key, String field);

    Map<String, String> hgetAll(String key);

    void hsetAll(String key, Map<String, String> value, int expire);

    void hsetAll(String key, Map<String, String> value);

    List<String> hvals(String key);

    Long setnx(String key, String value);

}
