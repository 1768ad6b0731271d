/*
 * A mutable per-track record with public fields that callers write directly: state starts at NONE,
 * path empty, hasFile false and progress 0 until a download changes them.
 */
package com.teldeto.alikibanewsong;

/**
 * One track's record in a cache map, keyed by the track's url (its "filename" in the cache).
 * hasFile says a downloaded file belongs to it; path is where that file is.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    public final String filename;
    public String path = "";
    public CacheState state = CacheState.NONE;
    public boolean hasFile;
    public int progress;

    public CacheItem(String filename) {
        this.filename = filename;
    }

    /** A record of no track, for callers that ask where there is no map. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
