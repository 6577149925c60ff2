/*
 * Returns increasing ids from one shared atomic counter, so callers on different threads never get
 * the same id.
 */
package com.zalvolor.refaatmohmdmp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out notification ids that differ for the life of the process.
 */
public final class NotificationIdGenerator {

    /**
     * The first id handed out is 1001.
     */
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
