/*
 * Runs a function on a shared pool of 20 threads and blocks the caller until it finishes, retrying
 * when the function throws. The worker puts the result in a map and counts down a latch in
 * finally, so the caller wakes whether the call succeeded or every attempt failed. When all
 * attempts fail, the result is null.
 */
package com.elsazo.framework.common.tools;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncTask {

    public static final AsyncTask ME = new AsyncTask();
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private AsyncTask() {
    }

    /**
     * 3次重试
     *
     * @param t       参数
     * @param handler 异步任务
     * @param <T>     T
     * @param <R>     R
     * @return
     */
    public <T, R> R execute(T t, Function<T, R> handler) {
        final int totalCount = 3;
        return execute(t, totalCount, handler);
    }

    private ExecutorService executor = Executors.newScheduledThreadPool(20);

    /**
     * Each exception uses up one attempt: with a count of 3 the handler runs at most three times,
     * and with zero or less it never runs and null comes back.
     */
    public <T, R> R execute(T t, int totalRetryCount, Function<T, R> handler) {
        final CountDownLatch downLatch = new CountDownLatch(1);
        final AtomicInteger retryCount = new AtomicInteger(totalRetryCount);
        final Map<String, R> data = new HashMap<>();

        executor.execute(() -> {
            try {
                while (retryCount.get() > 0) {
                    try {
                        data.put("result", handler.apply(t));
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        retryCount.getAndAdd(-1);
                        logger.debug("重试第" + (totalRetryCount - retryCount.get()) + "次");
                    }
                }
            } finally {
                downLatch.countDown();
            }
        });
        try {
            // The countdown happens-before await returns, which makes the worker's map write
            // visible here.
            downLatch.await();
            return data.get("result");
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the worker keeps running but its result is dropped.
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
