/*
 * Boots a minimal Spring context that holds only property binding and CacheConfig, and supplies
 * one engine entry for caffeine. It then checks through the static ElsazoCache accessors that
 * caffeine is available and that redis, which has no entry, is not.
 */
package com.elsazo.framework.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsazo.framework.ElsazoCache;
import com.elsazo.framework.cache.type.CacheEngine;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class CacheConfigTest {

    @Test
    void registersOnlyTheConfiguredEngines() {
        // ConfigurationPropertiesAutoConfiguration supplies @ConfigurationProperties binding for
        // the engines[0] property given below.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class))
                .withUserConfiguration(CacheConfig.class)
                .withPropertyValues("elsazo.cache.engines[0].engine=caffeine")
                .run(context -> {
                    // ElsazoCache is queried statically, so these checks pass only if starting the
                    // context registered the engines there.
                    assertTrue(ElsazoCache.has(CacheEngine.caffeine));
                    assertNotNull(ElsazoCache.caffeine());
                    assertFalse(ElsazoCache.has(CacheEngine.redis));
                });
    }
}
