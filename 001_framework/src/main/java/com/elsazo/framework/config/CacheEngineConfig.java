/*
 * Carries the settings for one cache engine as a mutable bean. Spring binds each entry of
 * elsazo.cache.engines into one of these. The handle tests instead build it with new and setters
 * and then pass it to a handle's init. Every field except engine and password starts with a
 * default value. An entry that names only its engine, as the caffeine context test does, therefore
 * still has a value for every connection and pool setting.
 */
package com.elsazo.framework.config;

import com.elsazo.framework.cache.type.CacheEngine;
import com.elsazo.framework.cache.type.CacheEngineMode;

/**
 * One entry of elsazo.cache.engines. The connection and pool settings apply to the redis engine;
 * in cluster mode host is a "host:port,host:port" list.
 */
public class CacheEngineConfig {

    /**
     * Null until set; the context test sets only this field for its caffeine entry.
     */
    private CacheEngine engine;

    /**
     * Singleton unless set. The cluster test switches it and puts three host:port pairs into host,
     * leaving port at its default.
     */
    private CacheEngineMode mode = CacheEngineMode.singleton;

    private String host = "127.0.0.1";

    private int port = 6379;

    /**
     * 连接超时,毫秒
     */
    private int timeout = 2000;

    private String password;

    private int maxIdle = 8;

    private int maxTotal = 8;

    /**
     * 连接池耗尽时获取连接的最长等待,毫秒,-1为一直等待
     */
    private long maxWaitMilli = -1;

    /**
     * Both test flags default to false, so neither check is requested unless an entry turns it on.
     */
    private boolean testOnBorrow;

    private boolean testOnReturn;

    public CacheEngine getEngine() {
        return engine;
    }

    public void setEngine(CacheEngine engine) {
        this.engine = engine;
    }

    public CacheEngineMode getMode() {
        return mode;
    }

    public void setMode(CacheEngineMode mode) {
        this.mode = mode;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getMaxIdle() {
        return maxIdle;
    }

    public void setMaxIdle(int maxIdle) {
        this.maxIdle = maxIdle;
    }

    public int getMaxTotal() {
        return maxTotal;
    }

    public void setMaxTotal(int maxTotal) {
        this.maxTotal = maxTotal;
    }

    public long getMaxWaitMilli() {
        return maxWaitMilli;
    }

    public void setMaxWaitMilli(long maxWaitMilli) {
        this.maxWaitMilli = maxWaitMilli;
    }

    public boolean isTestOnBorrow() {
        return testOnBorrow;
    }

    public void setTestOnBorrow(boolean testOnBorrow) {
        this.testOnBorrow = testOnBorrow;
    }

    public boolean isTestOnReturn() {
        return testOnReturn;
    }

    public void setTestOnReturn(boolean testOnReturn) {
        this.testOnReturn = testOnReturn;
    }
}
