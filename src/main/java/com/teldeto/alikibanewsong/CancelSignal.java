/*
 * A one-way flag: once cancel() sets it, isCancelled stays true, and volatile makes the write
 * visible to the working thread.
 */
package com.teldeto.alikibanewsong;

/**
 * The flag a cache load or save checks, set from the main thread by cancel().
 */
public class CancelSignal implements CacheTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
