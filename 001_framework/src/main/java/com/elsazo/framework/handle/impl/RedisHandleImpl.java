/*
 * Implements RedisHandle over Jedis in singleton mode, which uses a JedisPool, or cluster mode,
 * which uses a JedisCluster; the engine config's mode chooses between them. Each operation gets a
 * JedisCommands from commands(), runs one or more Redis commands, and passes the client to close
 * in its finally block. close returns pooled connections and leaves the shared cluster client
 * open. init must run first, because commands reads cacheEngineConfig on every call; jedis() also
 * calls init again to rebuild the pool after a failure. The String-key single-command methods log
 * failures through exception and rethrow them, while the hash and byte-array methods let
 * exceptions pass unlogged.
 */
package com.elsazo.framework.handle.impl;

import com.elsazo.framework.cache.type.CacheItem;
import com.elsazo.framework.common.spring.SpringContext;
import com.elsazo.framework.common.tools.StringTools;
import com.elsazo.framework.config.CacheEngineConfig;
import com.elsazo.framework.handle.RedisHandle;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.StringUtils;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisHandleImpl implements RedisHandle {
    private final Logger log = LoggerFactory.getLogger(RedisHandleImpl.class);
    /**
     * redis 基础实现
     */
    private JedisPool jedisPool;
    /**
     * redis 集群实现
     */
    private JedisCluster jedisCluster;

    /**
     * Counts consecutive failed attempts in jedis(). A successful getResource resets it to 0, so
     * it only tracks the current run of failures.
     */
    private Integer retryCount = 0;

    /**
     * Set by init and read by commands on every call, so any operation before init fails on the
     * null config.
     */
    private CacheEngineConfig cacheEngineConfig;

    /**
     * Kept so that jedis() can call init again with the same context when it rebuilds the pool.
     */
    private ApplicationContext applicationContext;

    @Override
    public void init(CacheEngineConfig cacheEngineConfig, ApplicationContext applicationContext) {
        this.cacheEngineConfig = cacheEngineConfig;
        this.applicationContext = applicationContext;
        // init also runs from jedis() after a failure, so the old pool is closed and dropped
        // before a new one is fetched.
        if (jedisPool != null) {
            jedisPool.close();
            jedisPool.destroy();
            jedisPool = null;
        }
        // SpringContext is given the application context only by an init that finds it not yet
        // ready.
        if (applicationContext != null && !SpringContext.ready()) {
            SpringContext.setContext(applicationContext);
        }
        switch (cacheEngineConfig.getMode()) {
            case singleton:
                // The lambda builds a pool from this engine's host, port, timeout and password,
                // with pool limits taken from jedisPoolConfig.
                jedisPool = SpringContext.get(JedisPool.class, ctx -> {
                    return new JedisPool(SpringContext.get(JedisPoolConfig.class, poolCtx -> {
                        return jedisPoolConfig();
                    }), cacheEngineConfig.getHost(), cacheEngineConfig.getPort(), cacheEngineConfig.getTimeout(), cacheEngineConfig.getPassword());
                });
                break;
            case cluster:
                jedisCluster = SpringContext.get(JedisCluster.class, ctx -> {
                    // host holds comma-separated host:port entries; for example "hostA:7000,
                    // hostB:7001" gives two nodes after trimming. An entry without a colon or with
                    // a non-numeric port throws, and init stops.
                    String[] serverArray = this.cacheEngineConfig.getHost().split(",");
                    Set<HostAndPort> nodes = new HashSet<>();
                    String[] ipPortPair;
                    for (String ipPort : serverArray) {
                        ipPortPair = ipPort.split(":");
                        nodes.add(new HostAndPort(ipPortPair[0].trim(), Integer.parseInt(ipPortPair[1].trim())));
                    }
                    // The arguments are the configured connection timeout, a 1000 ms socket
                    // timeout and one attempt per command. An empty configured password is passed
                    // as null, so the cluster opens without one.
                    return new JedisCluster(nodes, cacheEngineConfig.getTimeout(), 1000, 1, StringUtils.isEmpty(cacheEngineConfig.getPassword()) ? null : cacheEngineConfig.getPassword(), SpringContext.get(JedisPoolConfig.class, poolCtx -> {
                        return jedisPoolConfig();
                    }));
                });
                break;
        }
    }

    /**
     * Each call builds a new JedisPoolConfig from the engine config: max idle, max total, max wait
     * in milliseconds, and the connection tests on borrow and on return.
     */
    public JedisPoolConfig jedisPoolConfig() {
        JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
        jedisPoolConfig.setMaxIdle(cacheEngineConfig.getMaxIdle());
        jedisPoolConfig.setTestOnBorrow(cacheEngineConfig.isTestOnBorrow());
        jedisPoolConfig.setTestOnReturn(cacheEngineConfig.isTestOnReturn());
        jedisPoolConfig.setMaxTotal(cacheEngineConfig.getMaxTotal());
        jedisPoolConfig.setMaxWaitMillis(cacheEngineConfig.getMaxWaitMilli());
        return jedisPoolConfig;
    }

    @Override
    public void put(String key, String value, Integer expire, TimeUnit timeUnit) {
        JedisCommands jedis = null;
        try {
            jedis = commands();
            jedis.set(key, value);
            // SET and PEXPIRE are separate commands. The expiry is sent in milliseconds, e.g. 90
            // MINUTES becomes 5400000, so one below a second is kept too.
            if (expire > 0) {
                jedis.pexpire(key, timeUnit.toMillis(expire));
            }
        } catch (Exception e) {
            // The failure is logged with its key and rethrown, so callers still see it; the
            // finally block releases the client either way.
            exception(key, e);
            throw e;
        } finally {
            close(jedis);
        }
    }

    /**
     * Read-through lookup. A stored value is returned as is. Otherwise create builds a CacheItem,
     * and its data is written only when both expire and data are non-null; the data is returned
     * either way. For example, getIfPresent's creator yields null data, so nothing is written and
     * null comes back.
     */
    public String get(String key, Function<String, CacheItem<String, String>> create) {
        JedisCommands jedis = null;
        try {
            jedis = commands();
            String value = jedis.get(key);
            if (value != null) {
                return value;
            }
            CacheItem<String, String> cacheItem = create.apply(key);
            // A creator that returns null leaves Redis untouched and yields null.
            if (cacheItem == null) {
                return null;
            }
            if (cacheItem.getExpire() != null && cacheItem.getData() != null) {
                jedis.set(key, cacheItem.getData());
                // Expire -1, the default of CacheItem.of(key, data), writes the key without a TTL.
                if (cacheItem.getExpire() > 0) {
                    jedis.pexpire(key, cacheItem.getTimeUnit().toMillis(cacheItem.getExpire()));
                }
            }
            return cacheItem.getData();
        } catch (Exception e) {
            exception(key, e);
            throw e;
        } finally {
            close(jedis);
        }
    }

    @Override
    public void close(JedisCommands jedisCommands) {
        // Only a pooled Jedis is closed, which hands it back to its pool. In cluster mode commands
        // returns the shared JedisCluster, which stays open for later calls.
        if (jedisCommands != null && jedisPool != null && jedisCommands instanceof Jedis) {
            ((Jedis) jedisCommands).close();
        }
    }

    /**
     * Logs the key together with the exception message; each caller rethrows afterwards.
     */
    private void exception(String param, Exception e) {
        log.error("redis exception,key:" + param + ",ex:" + e.getMessage(), e);
    }

    /**
     * Closes whichever client init created; an IOException from the cluster is logged rather than
     * thrown.
     */
    @Override
    public void destroy() {
        if (jedisPool != null) {
            jedisPool.close();
        }
        if (jedisCluster != null) {
            try {
                jedisCluster.close();
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    public JedisCommands commands() {
        // The mode picks the client on each call: a fresh pooled Jedis in singleton mode, the
        // shared JedisCluster in cluster mode, and null for any other mode.
        switch (cacheEngineConfig.getMode()) {
            case singleton:
                return jedis();
            case cluster:
                return cluster();
            default:
                return null;
        }
    }

    private JedisCommands cluster() {
        return jedisCluster;
    }

    /**
     * While no pool exists, waits 1 s per attempt. When getResource fails it waits 10 s, rebuilds
     * the pool through init and recurses. Once the counter exceeds 3 it logs and returns null,
     * as it does when interrupted. Synchronized, so the counter and the rebuild are one thread's at
     * a time.
     */
    public synchronized Jedis jedis() {
        try {
            if (jedisPool != null) {
                Jedis jedis = this.jedisPool.getResource();
                // Success clears the failure count, so a later outage gets the full set of retries
                // again.
                retryCount = 0;
                return jedis;
            }
            // With no pool, each wait counts as an attempt. Starting from 0, the fourth empty wait
            // pushes the count to 4, which throws, and the catch block returns null.
            Thread.sleep(1000);
            retryCount++;
            if (retryCount > 3) throw new Exception("");
            return jedis();
        } catch (Exception e) {
            if (retryCount > 3) {
                log.error("get redis has error, try again 3 times still fail");
                return null;
            } else {
                //得到Redis实例异常：
                log.error("get redis has error :" + e.getMessage());
            }
            // Example: getResource throws with the count at 0. The error is logged, the count
            // becomes 1, the thread sleeps 10 s, init builds a new pool and the call recurses.
            // Failures at counts 0 through 3 each get this rebuild.
            retryCount++;
            try {
                Thread.sleep(10000);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
                // The interrupt flag is restored before giving up, so the caller's thread still
                // sees the interrupt.
                Thread.currentThread().interrupt();
                return null;
            }
            this.init(cacheEngineConfig, applicationContext);
            log.error("retry conn redis :" + retryCount);
            return jedis();
        }
    }

    /**
     * Sends EXPIRE in seconds, whereas put sends its expiry in milliseconds.
     */
    public void expire(String key, int time) {
        JedisCommands jedis = null;
        try {
            jedis = commands();
            jedis.expire(key, time);
        } catch (Exception e) {
            exception(key, e);
            throw e;
        } finally {
            close(jedis);
        }
    }

    @Override
    public void hincrBy(final String key, final String field, int increment) {
        JedisCommands jedis = null;
        try {
            jedis = commands();
            jedis.hincrBy(key, field, increment);
        } catch (Exception e) {
            exception(key, e);
            throw e;
        } finally {
            close(jedis);
        }
    }

    @Override
    public boolean exists(String key) {
        JedisCommands jedis = null;
        try {
            jedis = commands();
            return jedis.exists(key);
        } catch (Exception e) {
            exception(key, e);
            throw e;
        } finally {
            close(jedis);
        }
    }

    @Override
    public void delete(String key) {
        // Delegates to del, so delete shares its logging and rethrow.
        del(key);
    }

    public boolean hexists(String key, final String field) {
        JedisCommands jedis = null;
        try {
            jedis = commands();
            return jedis.hexists(key, field);
        } catch (Exception e) {
            exception(key, e);
            throw e;
        } finally {
            close(jedis);
        }
    }

    /**
     * DECR on a missing key starts from 0, so the first call returns -1.
     */
    public Long decr(String key) {
        JedisCommands jedis = null;
        try {
            jedis = commands();
            return jedis.decr(key);
        } catch (Exception e) {
            exception(key, e);
            throw e;
        } finally {
            close(jedis);
        }
    }

    /**
     * INCR on a missing key starts from 0, so the first call returns 1.
     */
    public Long incr(String key) {
        JedisCommands jedis = null;
        try {
            jedis = commands();
            return jedis.incr(key);
        } catch (Exception e) {
            exception(key, e);
            throw e;
        } finally {
            close(jedis);
        }
    }

    /**
     * Returns the number of keys removed, which is 0 when the key was absent.
     */
    public Long del(String key) {
        JedisCommands jedis = null;
        try {
            jedis = commands();
            return jedis.del(key);
        } catch (Exception e) {
            exception(key, e);
            throw e;
        } finally {
            close(jedis);
        }
    }

    @Override
    public void del(byte[] key) {
        JedisCommands jedis = null;
        try {
            jedis = commands();
            // JedisCommands has no byte-array methods, so the call is cast to the concrete client;
            // errors pass through unlogged.
            if (jedis instanceof Jedis) {
                ((Jedis) jedis).del(key);
            } else if (jedis instanceof JedisCluster) {
                ((JedisCluster) jedis).del(key);
            }
        } finally {
            close(jedis);
        }
    }

    @Override
    public Set<byte[]> keys(String pattern) {
        // Stays null when commands returns neither client type.
        Set<byte[]> keys = null;
        JedisCommands jedis = null;
        try {
            jedis = commands();
            byte[] patternBytes = pattern.getBytes(StringTools.UTF8);
            // Singleton mode runs KEYS on the one server.
            if (jedis instanceof Jedis) {
                keys = ((Jedis) jedis).keys(patternBytes);
            } else if (jedis instanceof JedisCluster) {
                // Compared by content, so a key listed by a master and its replica appears once.
                keys = new TreeSet<>(Arrays::compare);
                JedisCluster jedisCluster = (JedisCluster) jedis;
                Map<String, JedisPool> clusterNodes = jedisCluster.getClusterNodes();
                // Every node in the cluster's map is scanned. A node that fails is logged and
                // skipped, so the result can be partial.
                for (String k : clusterNodes.keySet()) {
                    JedisPool jp = clusterNodes.get(k);
                    Jedis connection = null;
                    try {
                        connection = jp.getResource();
                        keys.addAll(connection.keys(patternBytes));
                    } catch (Exception e) {
                        log.error("Getting keys error: " + e.getMessage(), e);
                    } finally {
                        // close the node connection after use to avoid leaking it
                        if (connection != null) {
                            connection.close();
                        }
                    }
                }
            }
        } finally {
            close(jedis);
        }
        return keys;
    }

    @Override
    public void put(byte[] key, byte[] value) {
        JedisCommands jedis = null;
        try {
            jedis = commands();
            // A plain SET with no expiry, whichever client is active.
            if (jedis instanceof Jedis) {
                ((Jedis) jedis).set(key, value);
            } else if (jedis instanceof JedisCluster) {
                ((JedisCluster) jedis).set(key, value);
            }
        } finally {
            close(jedis);
        }
    }

    @Override
    public byte[] getIfPresent(byte[] key) {
        JedisCommands jedis = null;
        try {
            jedis = commands();
            if (jedis instanceof Jedis) {
                return ((Jedis) jedis).get(key);
            } else if (jedis instanceof JedisCluster) {
                return ((JedisCluster) jedis).get(key);
            }
            // Reached only when commands returned neither client.
            return null;
        } finally {
            close(jedis);
        }
    }

    @Override
    public void hset(String key, String field, String value) {
        // -1 tells the four-argument form to skip EXPIRE.
        hset(key, field, value, -1);
    }

    @Override
    public void hset(String key, String field, String value, int expire) {
        JedisCommands jedis = null;
        try {
            jedis = commands();
            jedis.hset(key, field, value);
            // Any other value, 0 included, is passed to EXPIRE as seconds. The TTL applies to the
            // whole hash, not just the field.
            if (expire != -1) {
                jedis.expire(key, expire);
            }
        } finally {
            close(jedis);
        }
    }

    @Override
    public String hget(String key, String field) {
        JedisCommands jedis = null;
        try {
            jedis = commands();
            return jedis.hget(key, field);
        } finally {
            close(jedis);
        }
    }

    @Override
    public Map<String, String> hgetAll(String key) {
        JedisCommands jedis = null;
        try {
            jedis = commands();
            return jedis.hgetAll(key);
        } finally {
            close(jedis);
        }
    }

    @Override
    public void hsetAll(String key, Map<String, String> value, int expire) {
        JedisCommands jedis = null;
        try {
            jedis = commands();
            // Deleting first replaces the hash, so fields absent from value are dropped; an empty
            // map simply removes the key. DEL, each HSET and EXPIRE are separate commands.
            jedis.del(key);
            for (Map.Entry<String, String> item : value.entrySet()) {
                jedis.hset(key, item.getKey(), item.getValue());
            }
            // Only a positive expire sets a TTL, so the two-argument form, which passes 0, leaves
            // the hash without one.
            if (expire > 0) {
                jedis.expire(key, expire);
            }
        } finally {
            close(jedis);
        }
    }

    @Override
    public void hsetAll(String key, Map<String, String> value) {
        hsetAll(key, value, 0);
    }

    @Override
    public List<String> hvals(String hashKey) {
        JedisCommands jedis = null;
        try {
            jedis = commands();
            return jedis.hvals(hashKey);
        } finally {
            close(jedis);
        }
    }

    @Override
    public Long setnx(String key, String value) {
        JedisCommands jedis = null;
        try {
            jedis = commands();
            // Returns 1 when the key was set and 0 when it already existed.
            return jedis.setnx(key, value);
        } finally {
            close(jedis);
        }
    }
}
