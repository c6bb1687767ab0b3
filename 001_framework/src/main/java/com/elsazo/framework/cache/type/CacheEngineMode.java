/*
 * Tells RedisHandleImpl whether to use one pooled server or a cluster.
 */
package com.elsazo.framework.cache.type;

public enum CacheEngineMode {
    cluster,
    singleton;
}
