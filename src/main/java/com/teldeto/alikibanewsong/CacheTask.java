/*
 * Lets one thread stop a running cache job that polls isCancelled.
 */
package com.teldeto.alikibanewsong;

/**
 * A cache load or save that another thread may cancel.
 */
public interface CacheTask {
    void cancel();

    boolean isCancelled();
}
