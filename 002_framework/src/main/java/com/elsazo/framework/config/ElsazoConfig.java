/*
 * Binds elsazo.debug into a Boolean that stays false when the property is absent; callers read it
 * through getDebug.
 */
package com.elsazo.framework.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Binds the elsazo.* settings.
 */
@Configuration
@ConfigurationProperties(prefix = "elsazo")
public class ElsazoConfig {

    /**
     * 调试模式,SQL模板修改后重新加载
     */
    private Boolean debug = false;

    public Boolean getDebug() {
        return debug;
    }

    public void setDebug(Boolean debug) {
        this.debug = debug;
    }
}
