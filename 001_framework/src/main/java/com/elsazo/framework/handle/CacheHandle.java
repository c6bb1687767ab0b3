package com.elsazo.framework.handle;

import com.elsazo.framework.cache.type.CacheItem;
import com.elsazo.framework.config.CacheEngineConfig;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.springframework.context.ApplicationContext;

/**
 * Common cache contract. In the shown implementations an expire of zero or less stores the entry
 * without expiry.
 */
public interface CacheHandle<K, T> {

    public void init(CacheEngineConfig cacheEngineConfig, ApplicationContext applicationContext);

    /**
     * 保存一个key默认过期时间永不过期
     *
     * @param key
     * @param value
     */
    default void put(K key, T value) {
        put(key, value, -1, TimeUnit.SECONDS);
    }

    /**
     * 保存一个key，指定过期时间及时间单位
     *
     * @param key
     * @param value
     * @param expire
     * @param timeUnit
     */
    public void put(K key, T value, Integer expire, TimeUnit timeUnit);

    /**
     * 保存一个key，过期时间单位为秒
     *
     * @param key
     * @param value
     * @param expire
     */
    default void put(K key, T value, Integer expire) {
        put(key, value, expire, TimeUnit.SECONDS);
    }

    /**
     * 获取不到返回空
     *
     * @param key
     * @return
     */
    default T getIfPresent(K key) {
        // The loader yields null data, and neither shown implementation stores a null result, so a
        // miss leaves the cache unchanged.
        return get(key, k -> CacheItem.of(key, null));
    }

    /**
     * 获取缓存值，没有时则执行创建
     *
     * @param key
     * @param create
     * @return
     */
    public T get(K key, Function<K, CacheItem<K, T>> create);

    /**
     * 缓存数量
     *
     * @return
     */
    default int size() {
        // Reports 0 unless overridden; only the Caffeine handle overrides it.
        return 0;
    }

    /**
     * 是否存在
     *
     * @param key
     * @return
     */
    default boolean exists(K key) {
        // A key mapped to null counts as absent. The Redis handle replaces this with an EXISTS
        // call.
        return getIfPresent(key) != null;
    }

    /**
     * 删除指定key值
     *
     * @param key 缓存的key
     */
    void delete(K key);

    /**
     * 清理所有缓存
     */
    default void clear() {

    }

    /**
     * 应用关闭时销毁
     */
    default void destroy() {

    }

}
