/*
 * Runs on the worker thread inherited from AudioCacheSaver. It takes the foreground, finds or
 * loads the map for the request's cache file, marks the key downloaded at the given path, and
 * saves it. It then broadcasts the result with all of the request's extras.
 */
package com.teldeto.alikibanewsong;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the cache service's current one: the
 * registered map of that file, else the file itself, gets the url's path and downloaded flag and
 * is saved. SAVED, CANCELLED or ERROR carries the request's extras back.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    static final String ACTION_SET_DOWNLOADED = "com.teldeto.alikibanewsong.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            // Any other action returns at once, with no foreground and no broadcast.
            return;
        }
        startInForeground();
        String filename = intent.getStringExtra("com.teldeto.alikibanewsong.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.teldeto.alikibanewsong.extra.KEY");
        cacheTask = new CancelSignal();
        String result = "ERROR";
        try {
            // A registered map is changed in place, so its holder and its status callback see the
            // update too.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(null);
                try {
                    cacheMap.load(this, filename, cacheTask);
                } catch (FileNotFoundException e) {
                    // A cache file that was never saved starts empty.
                }
            }
            // The three setters create the record if the file had none for this key.
            cacheMap.setPath(key, intent.getStringExtra("com.teldeto.alikibanewsong.extra.PATH"));
            cacheMap.setDownloaded(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            result = save(cacheMap, filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
        finish("com.teldeto.alikibanewsong.AudioCacheUpdater.broadcast." + result,
                new Intent().putExtras(intent.getExtras()));
    }
}
