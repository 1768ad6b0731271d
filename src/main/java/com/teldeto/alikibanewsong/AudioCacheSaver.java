/*
 * onHandleIntent runs on the service's worker thread. It takes the foreground, looks up the map
 * registered with AudioCacheService for the filename, and saves it under a fresh cancel signal. It
 * then broadcasts the outcome locally and leaves the foreground. onDestroy cancels a running save
 * through the same cacheTask.
 */
package com.teldeto.alikibanewsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under the intent's filename to its file, and broadcasts
 * SAVED, CANCELLED or ERROR with that filename.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.teldeto.alikibanewsong.extra.FILENAME";

    /**
     * Volatile because onDestroy, on the main thread, reads what the worker thread wrote.
     */
    volatile CacheTask cacheTask;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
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
        startInForeground();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        cacheTask = new CancelSignal();
        // A filename with no registered map gives ERROR without touching any file.
        String result = cacheMap != null ? save(cacheMap, filename) : "ERROR";
        finish("com.teldeto.alikibanewsong.AudioCacheSaver.broadcast." + result,
                new Intent().putExtra(EXTRA_FILENAME, filename));
    }

    /** The cache service starts these services in the foreground, which they must then take. */
    void startInForeground() {
        startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    /** Saves the map under cacheTask: SAVED, CANCELLED or ERROR. */
    String save(AudioCacheMap cacheMap, String filename) {
        try {
            cacheMap.save(this, filename, cacheTask);
            // Reports CANCELLED whenever the signal is set by the time the map's save returns.
            return cacheTask.isCancelled() ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            // Any write or rename failure ends up here as ERROR.
            return "ERROR";
        }
    }

    void finish(String action, Intent done) {
        done.setAction(action);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers only to receivers inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }
}
