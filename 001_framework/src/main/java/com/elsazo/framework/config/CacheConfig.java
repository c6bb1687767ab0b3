/*
 * Spring binds the elsazo.cache properties, including the engine list, into this bean and supplies
 * the application context. It then calls afterPropertiesSet, which passes both to
 * ElsazoCache.ME.init. Spring runs the ApplicationContextAware callback before afterPropertiesSet,
 * so the context is already set when init reads it.
 */
package com.elsazo.framework.config;

import com.elsazo.framework.ElsazoCache;

import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

/**
 * Binds elsazo.cache.engines from Spring Boot properties and then initialises the global
 * ElsazoCache.
 */
@Configuration
@Component("CacheConfig")
@ConfigurationProperties(prefix = "elsazo.cache")
public class CacheConfig implements InitializingBean, ApplicationContextAware {

    private ApplicationContext applicationContext;

    /**
     * Stays null when no elsazo.cache.engines entries are bound.
     */
    @NestedConfigurationProperty
    private List<CacheEngineConfig> engines;

    public List<CacheEngineConfig> getEngines() {
        return engines;
    }

    public void setEngines(List<CacheEngineConfig> engines) {
        this.engines = engines;
    }

    @Override
    public void afterPropertiesSet() {
        ElsazoCache.ME.init(this, applicationContext);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
