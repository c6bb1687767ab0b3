/*
 * Adds asMap, which exposes the cached entries as a ConcurrentMap.
 */
package com.elsazo.framework.handle;

import java.util.concurrent.ConcurrentMap;

public interface CaffeineHandle<K, T> extends CacheHandle<K, T> {

    public ConcurrentMap<K, T> asMap();
}
