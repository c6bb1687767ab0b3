package com.elsazo.framework.cache.type;

/**
 * Registry keys; each value picks the handle class built in ElsazoCache.init.
 */
public enum CacheEngine {
    redis,
    caffeine,
}
