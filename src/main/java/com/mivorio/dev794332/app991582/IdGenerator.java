/*
 * Returns increasing int ids from a process-wide atomic counter, starting at 1, so concurrent
 * callers get distinct values until the counter wraps.
 */
package com.mivorio.dev794332.app991582;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a fresh PendingIntent request code on every call. */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
