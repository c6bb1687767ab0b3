/*
 * Checks the retrying execute calls on AsyncTask.ME. A passing function runs once. A function that
 * fails once is retried and returns on its second call. One that always throws yields null.
 */
package com.elsazo.framework.common.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class AsyncTaskTest {

    @Test
    void retriesUpToTheCount() {
        assertEquals(Integer.valueOf(4), AsyncTask.ME.execute(2, x -> x * 2));

        AtomicInteger calls = new AtomicInteger();
        assertEquals("ok", AsyncTask.ME.execute("ok", 5, x -> {
            if (calls.incrementAndGet() < 2) {
                throw new IllegalStateException("first try fails");
            }
            return x;
        }));
        assertEquals(2, calls.get());

        calls.set(0);
        assertNull(AsyncTask.ME.execute("x", s -> {
            calls.incrementAndGet();
            throw new IllegalStateException("always fails");
        }));
        // The two-argument form takes no count, and here it makes three attempts before giving up.
        assertEquals(3, calls.get());
    }
}
