/*
 * AtomicInteger lets threads call next() at once without two getting the same code; the first call
 * returns 1, and counting restarts with the process.
 */
package com.teldeto.alikibanewsong;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other within the process.
 */
final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
