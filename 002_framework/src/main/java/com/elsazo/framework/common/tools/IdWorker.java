/*
 * Generates increasing 64-bit ids from the current millisecond and a per-millisecond counter;
 * nextId is synchronized because both fields are shared between calls.
 */
package com.elsazo.framework.common.tools;

/**
 * 雪花算法id生成器:41位毫秒时间戳,10位机器号(固定为0),12位序列号
 */
public class IdWorker {

    /**
     * 起始时间 2020-01-01
     */
    private static final long EPOCH = 1577836800000L;
    private static final int TIMESTAMP_SHIFT = 22;
    private static final long SEQUENCE_MASK = 0xFFF;

    private long sequence = 0L;
    private long lastTimestamp = -1L;

    public synchronized long nextId() {
        // 时钟回拨时沿用上次的时间戳,保证递增
        long timestamp = Math.max(System.currentTimeMillis(), lastTimestamp);
        if (timestamp == lastTimestamp) {
            // The mask wraps the counter after 4095, so the 4096th id in one millisecond gets 0
            // and waits in the loop below.
            sequence = (sequence + 1) & SEQUENCE_MASK;
            // 同一毫秒内序列号用尽,等到下一毫秒
            while (sequence == 0 && timestamp <= lastTimestamp) {
                timestamp = System.currentTimeMillis();
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        // The machine bits stay zero because only the timestamp is shifted: an offset of 5 ms with
        // sequence 3 gives 5 << 22 | 3 = 20971523.
        return ((timestamp - EPOCH) << TIMESTAMP_SHIFT) | sequence;
    }
}
