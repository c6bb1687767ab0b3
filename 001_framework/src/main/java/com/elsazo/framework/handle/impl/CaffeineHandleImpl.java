package com.elsazo.framework.handle.impl;

import com.elsazo.framework.cache.type.CacheItem;
import com.elsazo.framework.config.CacheEngineConfig;
import com.elsazo.framework.handle.CaffeineHandle;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * Caffeine is built with no expiry policy; a background thread draining a DelayQueue removes
 * entries whose time is up.
 */
public class CaffeineHandleImpl<K, T> implements CaffeineHandle<K, T> {
    private Logger log = LoggerFactory.getLogger(CaffeineHandleImpl.class);

    private DelayQueue<CacheItem> delayQueue = new DelayQueue<>();
    private Cache<K, T> CACHE = Caffeine.newBuilder().build();
    /**
     * The latest queued item of each key; an item that a later put, load or delete replaced
     * evicts nothing when its time comes.
     */
    private ConcurrentMap<K, CacheItem> expiring = new ConcurrentHashMap<>();

    @Override
    public void init(CacheEngineConfig cacheEngineConfig, ApplicationContext applicationContext) {
        // Starts one thread per init call. It blocks on take() and stops on interrupt or on any
        // exception, after which queued items no longer evict anything.
        Thread evictor = new Thread(() -> {
            try {
                while (!Thread.interrupted()) {
                    // 从队列中取值，如果没有新到期的值会一直阻塞
                    CacheItem cacheItem = delayQueue.take();
                    if (expiring.remove(cacheItem.getKey(), cacheItem)) {
                        CACHE.invalidate(cacheItem.getKey());
                    }
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        });
        // A daemon thread does not keep the JVM alive once the application ends.
        evictor.setDaemon(true);
        evictor.start();
    }

    @Override
    public void put(K key, T value, Integer expire, TimeUnit timeUnit) {
        CacheItem<K, T> cacheItem = new CacheItem<>(key, value, expire, timeUnit);
        CACHE.put(key, value);
        // An expiry of zero or less keeps the entry until it is deleted or cleared. Either way an
        // item queued by an earlier put of the key no longer evicts this value.
        if (expire > 0) {
            expiring.put(key, cacheItem);
            delayQueue.add(cacheItem);
        } else {
            expiring.remove(key);
        }
    }

    @Override
    public T get(K key, Function<K, CacheItem<K, T>> create) {
        // The loader runs only on a miss, so only then is its item queued for expiry. Caffeine
        // does not store a null result.
        return CACHE.get(key, k -> {
            CacheItem<K, T> cacheItem = create.apply(k);
            if (cacheItem.getExpire() > 0) {
                expiring.put(k, cacheItem);
                delayQueue.add(cacheItem);
            }
            return cacheItem.getData();
        });
    }

    @Override
    public int size() {
        return CACHE.asMap().size();
    }

    @Override
    public void delete(K key) {
        CACHE.invalidate(key);
        expiring.remove(key);
    }

    @Override
    public void clear() {
        CACHE.invalidateAll();
        // Clearing the queue as well keeps pending items from invalidating keys put later.
        delayQueue.clear();
        expiring.clear();
    }

    public ConcurrentMap<K, T> asMap() {
        return CACHE.asMap();
    }
}
