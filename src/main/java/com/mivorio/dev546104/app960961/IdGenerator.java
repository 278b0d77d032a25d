/*
 * Hands out increasing ints from one counter shared by all threads.
 */
package com.mivorio.dev546104.app960961;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each one is new, so a PendingIntent never picks up an older
 * one's extras.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        // The first id is 1; after Integer.MAX_VALUE the counter wraps to Integer.MIN_VALUE.
        return lastId.incrementAndGet();
    }
}
