package com.teldeto.alikibanewsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the cache service's current one: the
 * registered map of that file, else the file itself, gets the url's path and downloaded flag and
 * is saved. SAVED, CANCELLED or ERROR carries the request's extras back.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.teldeto.alikibanewsong.AudioCacheUpdater.action.SET_DOWNLOADED";

    private volatile CacheTask cacheTask;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        if (cacheTask != null) {
            cacheTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        AudioCacheSaver.startInForeground(this);
        String filename = intent.getStringExtra("com.teldeto.alikibanewsong.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.teldeto.alikibanewsong.extra.KEY");
        String path = intent.getStringExtra("com.teldeto.alikibanewsong.extra.PATH");
        cacheTask = new CancelSignal();
        String result = "ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(null);
                try {
                    cacheMap.load(this, filename, cacheTask);
                } catch (FileNotFoundException e) {
                    // A cache file that was never saved starts empty.
                }
            }
            cacheMap.setPath(key, path);
            cacheMap.setDownloaded(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.save(this, filename, cacheTask);
            result = cacheTask.isCancelled() ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent done = new Intent("com.teldeto.alikibanewsong.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        stopForeground(true);
    }
}
