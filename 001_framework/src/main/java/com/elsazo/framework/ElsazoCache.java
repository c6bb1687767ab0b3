/*
 * Holds one cache handle per configured engine in a process-wide registry and hands it out through
 * static lookups. CacheConfig fills the registry at startup by calling init. init walks the engine
 * configs in order and builds the handle class that matches each engine. It initialises each
 * handle with that engine's config and the Spring context, then stores it under the engine key.
 * Lookups return null for an engine that was never registered, so has is the check to make before
 * calling redis() or caffeine().
 */
package com.elsazo.framework;

import com.elsazo.framework.cache.type.CacheEngine;
import com.elsazo.framework.config.CacheConfig;
import com.elsazo.framework.config.CacheEngineConfig;
import com.elsazo.framework.handle.CacheHandle;
import com.elsazo.framework.handle.CaffeineHandle;
import com.elsazo.framework.handle.RedisHandle;
import com.elsazo.framework.handle.impl.CaffeineHandleImpl;
import com.elsazo.framework.handle.impl.RedisHandleImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;

public class ElsazoCache {

    /**
     * The shared instance that every static lookup reads; init must run on it before any lookup
     * finds a handle.
     */
    public static final ElsazoCache ME = new ElsazoCache();

    private CacheConfig cacheConfig;
    /**
     * 不同缓存引擎处理类
     */
    private Map<CacheEngine, CacheHandle> handles = new HashMap<>();

    public void init(CacheConfig cacheConfig, ApplicationContext applicationContext) {
        this.cacheConfig = cacheConfig;
        List<CacheEngineConfig> engines = cacheConfig.getEngines();
        // Without configured engines nothing is registered.
        if (engines == null) {
            return;
        }
        Iterator<CacheEngineConfig> handleIter = engines.iterator();
        while (handleIter.hasNext()) {
            CacheEngineConfig engineConfig = handleIter.next();
            CacheEngine engine = engineConfig.getEngine();
            // A repeated engine replaces the handle stored by an earlier entry. A config with no
            // engine set throws on the switch.
            switch (engine) {
                case caffeine:
                    CaffeineHandle caffeineCacheHandle = new CaffeineHandleImpl();
                    // The handle is stored only after its init returns, so an init that throws
                    // leaves the engine unregistered.
                    caffeineCacheHandle.init(engineConfig, applicationContext);
                    handles.put(engine, caffeineCacheHandle);
                    break;
                case redis:
                    RedisHandle redisCacheHandle = new RedisHandleImpl();
                    redisCacheHandle.init(engineConfig, applicationContext);
                    handles.put(engine, redisCacheHandle);
                    break;
                default:
            }
        }
    }

    /**
     * When redis was never configured, the lookup returns null and the cast passes that null
     * through.
     */
    public static RedisHandle redis() {
        return (RedisHandle) get(CacheEngine.redis);
    }

    public static CaffeineHandle caffeine() {
        return (CaffeineHandle) get(CacheEngine.caffeine);
    }

    public static CacheHandle get(CacheEngine cacheEngine) {
        return ME.handles.get(cacheEngine);
    }

    public static boolean has(CacheEngine cacheEngine) {
        return ME.handles.get(cacheEngine) != null;
    }

}
