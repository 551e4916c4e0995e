/*
 * Supplies increasing integers from one shared atomic counter, so concurrent callers never get the
 * same code.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out PendingIntent request codes, a new one on every call. */
public final class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        // The first call returns 1, and the count starts over in each new process.
        return lastCode.incrementAndGet();
    }
}
