/*
 * Hands out PendingIntent request codes from one counter shared by the whole process;
 * incrementAndGet keeps them distinct even across threads.
 */
package com.obtano.bts;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each one new, so no two PendingIntents of the app are taken
 * for the same one.
 */
final class RequestCodes {
    /**
     * Starts at 1000, so the first next() returns 1001; past Integer.MAX_VALUE the counter wraps
     * to negative values.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
