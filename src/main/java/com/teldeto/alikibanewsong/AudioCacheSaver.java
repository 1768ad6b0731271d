package com.teldeto.alikibanewsong;

import android.app.IntentService;
import android.app.Service;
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

    private volatile CacheTask cacheTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The cache service starts these services in the foreground, which they must then take. */
    static void startInForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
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
        startInForeground(this);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cacheMap != null) {
            cacheTask = new CancelSignal();
            try {
                cacheMap.save(this, filename, cacheTask);
                result = cacheTask.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent done = new Intent("com.teldeto.alikibanewsong.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        stopForeground(true);
    }
}
