/*
 * Declares what a bound screen may ask of the offline cache: queue, start, cancel or delete
 * downloads by source url; query cached and downloaded state; and set progress, the downloaded
 * flag and the current file. StatusListener hears each state change for a key.
 */
package com.teldeto.alikibanewsong;

import android.app.PendingIntent;

/**
 * What a screen asks of the offline cache once it is bound to it.
 */
public interface AudioCacheControl {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState newState);
    }

    boolean queueDownload(String fromUri);

    CacheItem getCacheItem(String filename);

    boolean deleteCachedFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean isCached(String fromUri);

    boolean isDownloaded(String fromUri);

    void setCurrentFilename(String filename);

    void ensureLoaded(String filename);

    void setProgress(String key, int progress);

    void setDownloaded(String key, boolean downloaded);

    String getCachePath(String key);
}
