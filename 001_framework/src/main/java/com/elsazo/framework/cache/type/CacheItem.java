/*
 * Wraps a key and value with an optional expiry and implements Delayed, so a DelayQueue releases
 * each item once its absolute removal time passes. The four-argument constructor turns expire and
 * timeUnit into removeTime once, at construction. The setters for expire and unit do not recompute
 * it.
 */
package com.elsazo.framework.cache.type;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class CacheItem<K, T> implements Delayed {
    /**
     * key
     */
    private K key;
    /**
     * data
     */
    private T data;
    /**
     * 失效时间
     */
    private Integer expire;
    /**
     * 时间单位
     */
    private TimeUnit timeUnit;
    /**
     * Epoch milliseconds at which the item is due; it stays 0 unless expire is positive.
     */
    private long removeTime;

    public CacheItem() {
    }

    public CacheItem(K key, T data) {
        this.key = key;
        this.data = data;
        // -1 means no expiry, so removeTime is left at 0.
        this.expire = -1;
        this.timeUnit = TimeUnit.SECONDS;
    }

    public CacheItem(K key, T data, Integer expire, TimeUnit timeUnit) {
        this(key, data);
        this.expire = expire == null ? -1 : expire;
        this.timeUnit = timeUnit == null ? TimeUnit.SECONDS : timeUnit;
        if (this.expire > 0) {
            // For example, expire 90 with MINUTES adds 5,400,000 ms to the current time.
            removeTime = this.timeUnit.toMillis(this.expire) + System.currentTimeMillis();
        }
    }

    public static <K, T> CacheItem<K, T> of(K key, T data) {
        return new CacheItem<>(key, data);
    }

    public static <K, T> CacheItem<K, T> of(K key, T data, Integer expire, TimeUnit timeUnit) {
        return new CacheItem<>(key, data, expire, timeUnit);
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Integer getExpire() {
        return expire;
    }

    public void setExpire(Integer expire) {
        this.expire = expire;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public void setTimeUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        if (unit == null) {
            unit = TimeUnit.SECONDS;
        }
        // Remaining milliseconds, converted to unit. The result turns negative once removeTime has
        // passed. For an item whose removeTime is 0 it is always negative, so a queue treats that
        // item as due at once.
        return unit.convert(removeTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed o) {
        if (o == null) {
            return 1;
        }
        if (o == this) {
            return 0;
        }
        // Between two CacheItems the removal times are compared, so the item that expires first
        // leaves the queue first.
        if (o instanceof CacheItem) {
            CacheItem tmpDelayedItem = (CacheItem) o;
            if (this.removeTime > tmpDelayedItem.removeTime) {
                return 1;
            } else if (this.removeTime == tmpDelayedItem.removeTime) {
                return 0;
            } else {
                return -1;
            }
        }
        // Other Delayed types are compared by their remaining delay in milliseconds.
        long diff = this.getDelay(TimeUnit.MILLISECONDS) - o.getDelay(TimeUnit.MILLISECONDS);
        return (diff > 0) ? 1 : (diff == 0) ? 0 : -1;
    }

    /**
     * 重写equals，hashCode相同即相等
     */
    @Override
    public boolean equals(Object object) {
        if (null == object) {
            return false;
        }
        if (object instanceof CacheItem) {
            // hashCode is Object's identity hash, so two separate items with the same key and data
            // are normally unequal.
            return object.hashCode() == this.hashCode();
        }
        return false;
    }

    /**
     * 沿用Object的hashCode
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public long getRemoveTime() {
        return removeTime;
    }

    /**
     * This setter is the only way to move removeTime after construction.
     */
    public void setRemoveTime(long removeTime) {
        this.removeTime = removeTime;
    }
}
