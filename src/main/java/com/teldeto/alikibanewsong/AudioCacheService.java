/*
 * Keeps a map of cached audio files keyed by source URI and runs the work around it through other
 * services: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write the
 * map under a filename, and AudioCacheUpdater records downloads meant for a cache file that is not
 * the current one. Each of those reports back by local broadcast to one of four receivers
 * registered in onCreate. The receivers update entry states, the pending-URI set and the
 * active-download count, then send AudioCache broadcasts of their own. A map is put in a static
 * table under its filename before a loader or saver is started with that name. Every state change
 * stamps lastModified, and a SAVED reply sets lastSaved, so the map is saved again only while
 * lastModified is the later of the two.
 */
package com.teldeto.alikibanewsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by the actions in onStartCommand, and as a bound one,
 * through the AudioCacheControl methods. The receivers, the command handler and the control
 * methods all read and write the same fields with no locking.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Set in onCreate. Every outgoing event and every receiver registration goes through it, so
     * none of them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file the current map belongs to; empty until setCurrentFilename picks one.
     * It goes out with every download and cancel request, and results that carry it back are
     * treated as belonging to this map.
     */
    private String currentFilename = "";
    /**
     * A filename to load once the running save finishes. The saver receiver starts that load on
     * SAVED, CANCELLED or ERROR, and startLoading clears it when it loads that name directly.
     */
    private String pendingFilename = "";
    /**
     * Filename of the save in progress, which stops a second save of the same file from starting.
     * It is cleared by the saver's reply for that name, and set to empty in onCreate and
     * onDestroy.
     */
    private String savingFilename;
    /**
     * Filename of the plain load in progress, which keeps startLoading from asking twice for the
     * same file. It is cleared by the loader's LOADED, CANCELLED, FILE_NOT_FOUND or ERROR reply
     * for that name.
     */
    private String loadingFilename;

    /**
     * Number of downloads the foreground notification is held for. It is clamped to 0 on the way
     * down, so extra replies can never make it negative.
     */
    private int activeDownloads;
    /**
     * URIs whose download results this service still waits for. Null stands for empty: every
     * removal sets it back to null once the set empties.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Optional outside listener. statusCallback calls it after each STATUS_CHANGE broadcast.
     */
    private AudioCacheControl.StatusListener statusListener;

    /**
     * Millisecond timestamps. Example: a state change at 1000, a save starting at 2000 (so
     * savingSince is 2000), another change at 2500, then SAVED. lastSaved becomes 2000, which is
     * below 2500, so hasUnsavedChanges is still true.
     */
    private long lastModified;
    private long lastSaved;
    private long savingSince;

    // Cache maps registered by filename
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty filename is ignored. A null map removes the entry instead, since a
     * ConcurrentHashMap cannot hold null values. The table itself is created on the first
     * registration.
     */
    public static void registerCacheMap (String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name or before any map has been registered, and callers take null
     * to mean the map must still be loaded.
     */
    public static AudioCacheMap getCacheMap (String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Sets the flag "notfound_<filename>" in the private "AudioCacheService" preferences.
     * ensureLoaded reads this flag and skips any file that has it. apply writes the change in the
     * background.
     */
    private static void markNotFound (Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reports deletions that the map carries out itself, as a DELETED broadcast or as an ERROR
     * with the path in the message. It is attached again to every map that becomes current.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean status) {
            if (status) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Starts as an empty map so the control methods have something to use before any file is
     * chosen. onCreate replaces it if it is null or the shared EMPTY map, then attaches
     * statusCallback.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    private void saveIfModified () {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * The map is registered under the filename before the saver starts, so the saver can find it
     * by that name. A second request for a file already being saved is dropped. savingSince is
     * taken before the start, so any change made during the save stays newer than lastSaved. A
     * foreground start is used because the saver is started as a foreground service.
     */
    private void startSaving (String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.teldeto.alikibanewsong.extra.FILENAME", filename);
            savingFilename = filename;
            savingSince = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void selectCache (String filename, boolean copyFromOld) {
        // The loader fills in the map registered under the filename. Until its LOADED broadcast
        // comes back, a placeholder is registered and used as the current map: the current map
        // when its entries are to be copied, else an empty one.
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            if (!copyFromOld || this.cacheMap == null)
                this.cacheMap = new AudioCacheMap(deleteListener);
            this.cacheMap.statusCallback = statusCallback;
            registerCacheMap(filename, this.cacheMap);
            startLoading(filename);
        } else {
            // A map from the table may have been created without this service's listeners, so they
            // are attached before it becomes current.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusCallback = statusCallback;
            // mergeFrom copies the old current map's entries into the registered one. This is
            // skipped when both are the same object, so a map is never merged into itself.
            if (copyFromOld && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Only true after a change made after the start of the last acknowledged save. It is false
     * while both timestamps are 0.
     */
    private boolean hasUnsavedChanges () {
        return lastModified > lastSaved;
    }

    /**
     * Called by the current map on each entry state change. It marks the map modified, broadcasts
     * STATUS_CHANGE with the state's enum name and the key, and then tells statusListener.
     */
    private AudioCacheControl.StatusListener statusCallback = new AudioCacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState newState) {
            lastModified = System.currentTimeMillis();
            Intent done = new Intent();
            done.setAction("com.teldeto.alikibanewsong.AudioCache.broadcast.STATUS_CHANGE");
            done.addCategory(Intent.CATEGORY_DEFAULT);
            done.putExtra("com.teldeto.alikibanewsong.extra.STATUS", newState.name());
            done.putExtra("com.teldeto.alikibanewsong.extra.FILE", key);
            broadcastManager.sendBroadcast(done);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, newState);
            }
        }
    };

    /**
     * Built once and reused, so the progress updates change one notification instead of posting
     * new ones. On Android O and later it relies on the "audio_cache" channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder () {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename.
     * setCurrentFilename uses this to store the old map under the old name before switching.
     */
    private void scheduleSave (String filename) {
        startSaving(filename, this.cacheMap);
    }

    /**
     * The set is created lazily. Adding a URI that is already there leaves the set unchanged.
     */
    private void addPendingDownload (String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Generic failure event. FILE is set to the empty string because no file is named.
     */
    final void broadcastError () {
        Intent done = new Intent();
        done.setAction("com.teldeto.alikibanewsong.AudioCache.broadcast.ERROR");
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.teldeto.alikibanewsong.extra.FILE", "");
        broadcastManager.sendBroadcast(done);
    }

    final void broadcastDownloaded (String fromUri, String toPath) {
        Intent done = new Intent();
        done.setAction("com.teldeto.alikibanewsong.AudioCache.broadcast.DOWNLOADED");
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.teldeto.alikibanewsong.extra.FROM_URI", fromUri);
        done.putExtra("com.teldeto.alikibanewsong.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(done);
    }

    final void broadcastDeleted (String fromUri, String toPath) {
        Intent done = new Intent();
        done.setAction("com.teldeto.alikibanewsong.AudioCache.broadcast.DELETED");
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.teldeto.alikibanewsong.extra.FROM_URI", fromUri);
        done.putExtra("com.teldeto.alikibanewsong.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(done);
    }

    /**
     * Sent when a load or save that this service was tracking was cancelled.
     */
    final void broadcastCancelled (String filename) {
        Intent done = new Intent();
        done.setAction("com.teldeto.alikibanewsong.AudioCache.broadcast.CANCELLED");
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.teldeto.alikibanewsong.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(done);
    }

    /**
     * Skipped while the same filename is already loading; the loader's reply clears
     * loadingFilename again. A name that was waiting in pendingFilename is cleared here, so the
     * saver receiver will not load it a second time.
     */
    final void startLoading (String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.teldeto.alikibanewsong.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) pendingFilename = "";
        }
    }

    final void broadcastLoaded (String filename) {
        Intent done = new Intent();
        done.setAction("com.teldeto.alikibanewsong.AudioCache.broadcast.LOADED");
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.teldeto.alikibanewsong.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(done);
    }

    /**
     * FILE carries the URI or filename that the error concerns.
     */
    final void broadcastErrorMessage (String filename, String msg) {
        Intent done = new Intent();
        done.setAction("com.teldeto.alikibanewsong.AudioCache.broadcast.ERROR");
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.teldeto.alikibanewsong.extra.ERROR_MESSAGE", msg);
        done.putExtra("com.teldeto.alikibanewsong.extra.FILE", filename);
        broadcastManager.sendBroadcast(done);
    }

    @Override
    public final boolean queueDownload(String fromUri) {
        // A plain queued download: no overwrite, no autoplay and no autoplay intent.
        return download(fromUri, false, false, null); 
    }

    @Override
    public final CacheItem getCacheItem(String filename) {
        // If there is no map, this returns CacheItem.empty() rather than null.
        return cacheMap != null ? cacheMap.getItem(filename) : CacheItem.empty();
    }

    @Override
    public final boolean deleteCachedFile(String fromUri) {
        // All of these must hold: a map, a non-empty URI, NetworkPolicy reporting availability,
        // and a cached entry. The return value only says the delete was started. The outcome comes
        // later as DELETED or ERROR.
        boolean ok = cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkPolicy.isAvailable() && cacheMap.isCached(fromUri);
        if (ok) {
            String path = cacheMap.getCachePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // If the file is already gone, the entry is reset to not downloaded and READY at
                // once, without a broadcast.
                if (file.exists()) {
                    // The callback runs after the task ends and uses the cacheMap field as it is
                    // at that moment.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
        }
        return ok;
    }

    @Override
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.teldeto.alikibanewsong.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.teldeto.alikibanewsong.extra.FROM_URI", fromUri);
                intent.putExtra("com.teldeto.alikibanewsong.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.teldeto.alikibanewsong.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean download (String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending returns true without sending a second request to the downloader.
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // If the cached file still exists, nothing is downloaded: the entry goes to READY and
            // ALREADY_IN_CACHE is sent. If the entry is cached but the file is missing, control
            // falls through to a new download.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getCachePath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.teldeto.alikibanewsong.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.teldeto.alikibanewsong.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.teldeto.alikibanewsong.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                    return true;
                }
            }
            if (NetworkPolicy.isAvailable()) {
                // The shared builder is reset. setProgress(0, 0, false) removes any bar left from
                // an earlier download until the first PROGRESS arrives.
                Notification notification = getNotificationBuilder().setContentText("").setProgress(0, 0, false).build();
                // activeDownloads keeps the service in the foreground. Each DOWNLOADED, CANCELLED
                // or ERROR for a pending URI lowers it, and the foreground state is dropped when it
                // reaches 0. Only a download that really starts raises it.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory if it is missing.
                new File(cacheMap.getDirectory()).mkdirs();
                // The entry points at the temp path while it downloads. TO_PATH is then read back
                // through getCachePath after that path was stored.
                String tmp = cacheMap.getTempPath(fromUri);
                cacheMap.setPath(fromUri, tmp);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.teldeto.alikibanewsong.extra.FROM_URI", fromUri);
                intent.putExtra("com.teldeto.alikibanewsong.extra.TO_PATH", cacheMap.getCachePath(fromUri));
                intent.putExtra("com.teldeto.alikibanewsong.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.teldeto.alikibanewsong.extra.AUTOPLAY", autoplay);
                // The cache filename travels with the request and comes back in every result.
                // FileDownloaderReceiver matches it to currentFilename to decide whether a result
                // is for this map.
                intent.putExtra("com.teldeto.alikibanewsong.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.teldeto.alikibanewsong.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.teldeto.alikibanewsong.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.teldeto.alikibanewsong.extra.OVERWRITE", overwrite);
                // text/html is listed as an unacceptable type.
                ArrayList<String> noHtml = new ArrayList<>();
                noHtml.add("text/html");
                intent.putStringArrayListExtra("com.teldeto.alikibanewsong.extra.UNACCEPTABLE_MIME_TYPES", noHtml);
                startService(intent);
                // The URI is added only after the downloader has been started, which also makes
                // later calls for it return early.
                addPendingDownload(fromUri);
                return true;
            }
        }
        // False means no map, an empty URI or no network.
        return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        // Uses isPendingOrCached rather than isCached, the same test the downloader receiver uses
        // to accept results.
        return cacheMap != null ? cacheMap.isPendingOrCached(fromUri) : false;
    }

    @Override
    public final void setCurrentFilename(String filename) {
        // The filename must not be null. An empty name is ignored.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // If a file was already selected, its map is re-registered and saved under the old
                // name, and the new file then gets a fresh selection with no copying. If no file
                // was selected yet, entries made before the first selection are carried into the
                // new file's map.
                if (currentFilename != null && currentFilename.length() > 0) {
                    registerCacheMap(currentFilename, cacheMap);
                    scheduleSave(currentFilename);
                } else {
                    selectCache(filename, true);
                    return;
                }
            }
            // Also reached when there is no map at all, in which case a fresh selection is made.
            selectCache(filename, false);
        }
    }

    @Override
    public final void ensureLoaded(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                notfound = prefs != null
                    ? prefs.getBoolean("notfound_" + filename, false)
                    : false;
            }
            if (!notfound && !filename.equals(this.currentFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.teldeto.alikibanewsong.extra.FILENAME", filename);
                intent.putExtra("com.teldeto.alikibanewsong.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setState(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    @Override
    public final String getCachePath(String key) {
        return cacheMap != null ? cacheMap.getCachePath(key) : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later, notifications need a channel. This one is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(deleteListener);
        }
        this.cacheMap.statusCallback = statusCallback;
        // Each receiver is created and registered only if it is not already set, so each filter is
        // registered once per instance. Clearing savingFilename and loadingFilename here lets the
        // first save and the first load start.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.teldeto.alikibanewsong.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.teldeto.alikibanewsong.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.teldeto.alikibanewsong.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.teldeto.alikibanewsong.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.teldeto.alikibanewsong.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.teldeto.alikibanewsong.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.teldeto.alikibanewsong.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.teldeto.alikibanewsong.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.teldeto.alikibanewsong.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.teldeto.alikibanewsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.teldeto.alikibanewsong.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.teldeto.alikibanewsong.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.teldeto.alikibanewsong.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.teldeto.alikibanewsong.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.teldeto.alikibanewsong.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before saveIfModified. A save started here will therefore
        // not report back to this instance, and lastSaved stays as it was.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfModified();
        // The listeners are detached because the map may stay in the static table after this
        // service is gone. A later state change would otherwise call back into the destroyed
        // service.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String intentAction = intent.getAction();
        if (intentAction.equals("com.teldeto.alikibanewsong.AudioCache.action.START")) {
        } else if (intentAction.equals("com.teldeto.alikibanewsong.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.teldeto.alikibanewsong.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.teldeto.alikibanewsong.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                scheduleSave(filename);
            }
        } else if (intentAction.equals("com.teldeto.alikibanewsong.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.teldeto.alikibanewsong.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoading(filename);
        } else if (intentAction.equals("com.teldeto.alikibanewsong.AudioCache.action.SET_ITEM")) {
        } else if (intentAction.equals("com.teldeto.alikibanewsong.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.teldeto.alikibanewsong.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.teldeto.alikibanewsong.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.teldeto.alikibanewsong.extra.AUTOPLAY", false);
            PendingIntent autoplay_intent = intent.getParcelableExtra("com.teldeto.alikibanewsong.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplay_intent);
        } else if (intentAction.equals("com.teldeto.alikibanewsong.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.teldeto.alikibanewsong.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds after all clients have
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrent = false;
            String pendingIntentFilename = intent.getStringExtra("com.teldeto.alikibanewsong.extra.AUDIO_CACHE_FILENAME");
            if (pendingIntentFilename != null && pendingIntentFilename.equals(currentFilename)) {
                isCurrent = true;
            }

            if ("com.teldeto.alikibanewsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldeto.alikibanewsong.extra.FROM_URI");
                // An accepted DOWNLOADING result also puts the URI in the pending set, so its
                // later result will be counted.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isPendingOrCached(fromUri))) {
                    String toPath = intent.getStringExtra("com.teldeto.alikibanewsong.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent done = new Intent();
                    done.setAction("com.teldeto.alikibanewsong.AudioCache.broadcast.DOWNLOADING");
                    done.addCategory(Intent.CATEGORY_DEFAULT);
                    done.putExtra("com.teldeto.alikibanewsong.extra.FROM_URI", fromUri);
                    done.putExtra("com.teldeto.alikibanewsong.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(done);
                }
            }

            if ("com.teldeto.alikibanewsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldeto.alikibanewsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isPendingOrCached(fromUri)) {
                        String toPath = intent.getStringExtra("com.teldeto.alikibanewsong.extra.TO_PATH");
                        // The entry is marked downloaded before DOWNLOADED is broadcast, so
                        // listeners that query the map see the finished state.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.teldeto.alikibanewsong.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay_intent = intent.getParcelableExtra("com.teldeto.alikibanewsong.extra.AUTOPLAY_INTENT");
                            if (autoplay_intent != null) {
                                try {
                                    // If the autoplay intent was cancelled meanwhile, the
                                    // exception is ignored and the download still completes.
                                    autoplay_intent.send();
                                } catch (PendingIntent.CanceledException ex) {
                            	}
                            }
                        }
                        // This has to be computed before the URI leaves the pending set, because
                        // isPending is false after removal.
                        boolean decrement = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: with two downloads running, activeDownloads is 2. The first
                        // DOWNLOADED brings it to 1 and the notification stays. The second brings
                        // it to 0, which saves the map if it changed and removes the notification
                        // with stopForeground(true).
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are recorded by the updater service
                    if (!isCurrent) {
                        String filename = intent.getStringExtra("com.teldeto.alikibanewsong.extra.AUDIO_CACHE_FILENAME");
                        String toPath = intent.getStringExtra("com.teldeto.alikibanewsong.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                            // Copies all of the downloader's extras, including autoplay, then sets
                            // the target file, KEY and PATH. AudioCacheUpdaterReceiver handles the
                            // updater's reply.
                            Intent updaterIntent = new Intent("com.teldeto.alikibanewsong.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.teldeto.alikibanewsong.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.teldeto.alikibanewsong.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.teldeto.alikibanewsong.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.teldeto.alikibanewsong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldeto.alikibanewsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isPendingOrCached(fromUri))) {
                    long progress = intent.getLongExtra("com.teldeto.alikibanewsong.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.teldeto.alikibanewsong.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.teldeto.alikibanewsong.extra.TO_PATH");
                    // The title is the last path segment. The position of '/' is used if there is
                    // one, else that of '\'. Example: "/music/a.mp3" gives "a.mp3", and "x\b.mp3"
                    // gives "b.mp3". A path with neither is shown whole.
                    String title = "";
                    if (toPath != null) {
                        title = toPath;
                        int sep1 = toPath.lastIndexOf('/');
                        int sep2 = toPath.lastIndexOf('\\');
                        int sep = sep1 >= 0 ? sep1 : sep2;
                        if (sep >= 0) {
                            title = toPath.substring(sep + 1);
                        }
                    }
                    // Reuses the notification id from startForeground, so the foreground
                    // notification is updated in place.
                    Notification notification = getNotificationBuilder().setContentText(title).setProgress((int)total, (int)progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.teldeto.alikibanewsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldeto.alikibanewsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isPendingOrCached(fromUri))) {
                    // The state becomes CANCELLED even for a URI that is no longer pending. Only
                    // the bookkeeping after it depends on the URI being pending.
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    boolean decrement = isCurrent || isPending(fromUri);
                    if (!decrement) return;
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }

            if ("com.teldeto.alikibanewsong.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldeto.alikibanewsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isPendingOrCached(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    // The downloader's message is forwarded in the FILE extra. Without a message,
                    // broadcastError sends an empty FILE instead.
                    String error = intent.getStringExtra("com.teldeto.alikibanewsong.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent done = new Intent();
                        done.setAction("com.teldeto.alikibanewsong.AudioCache.broadcast.ERROR");
                        done.addCategory(Intent.CATEGORY_DEFAULT);
                        done.putExtra("com.teldeto.alikibanewsong.extra.FILE", error);
                        broadcastManager.sendBroadcast(done);
                    } else {
                        broadcastError();
                    }
                    boolean decrement = isCurrent || isPending(fromUri);
                    if (!decrement) return;
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    final boolean isPending (String fromUri) {
        // A null URI or a null set both count as not pending.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * A LOADED reply with MERGE_AND_DELETE set comes from ensureLoaded. Any other LOADED reply
         * is applied only if it is for the current file. CANCELLED, FILE_NOT_FOUND and ERROR
         * replies are reported only for the plain load being tracked in loadingFilename.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.teldeto.alikibanewsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.teldeto.alikibanewsong.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.teldeto.alikibanewsong.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one, then drop its file
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusCallback = statusCallback;
                                    // The current entries are merged into the loaded map, which
                                    // then becomes the current map under currentFilename. The
                                    // loaded file's name is dropped from the table below.
                                    if (map != cacheMap && cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    registerCacheMap(currentFilename, cacheMap);
                                }
                                // The merged file is looked up in the app's private files
                                // directory and deleted. The result of the delete is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                            // nop
                                        }
                                    }).execute(path);
                                }
                                // Flagging the file keeps ensureLoaded from requesting it again
                                // after its file is gone.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Marks the merged entries as unsaved, so the next save writes
                                // them into the current file.
                                lastModified = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        // selectCache now finds the loaded map in the table. It attaches the
                        // listeners and copies in any entries made while the load ran.
                        selectCache(filename, true);
                        if (filename.equals(pendingFilename)) pendingFilename = "";
                        lastModified = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.teldeto.alikibanewsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.teldeto.alikibanewsong.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.teldeto.alikibanewsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.teldeto.alikibanewsong.extra.FILENAME");
                // For merge requests, a missing file is only flagged so it is not requested again.
                // No error is broadcast.
                if (intent.getBooleanExtra("com.teldeto.alikibanewsong.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.teldeto.alikibanewsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.teldeto.alikibanewsong.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.teldeto.alikibanewsong.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests are ignored. Only the tracked plain load reports a
                // failure.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Only the reply for the save in progress is handled. Each of the three outcomes clears
         * savingFilename and then starts any load held in pendingFilename, so a load waits for the
         * save to finish.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldeto.alikibanewsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.teldeto.alikibanewsong.extra.FILENAME");
                // Only the save in progress is acknowledged. lastSaved moves forward only on
                // success, to the save's start, so a change made while it ran is saved again.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaved = savingSince;
                    Intent done = new Intent();
                    done.setAction("com.teldeto.alikibanewsong.AudioCache.broadcast.SAVED");
                    done.addCategory(Intent.CATEGORY_DEFAULT);
                    done.putExtra("com.teldeto.alikibanewsong.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(done);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                    	startLoading(pendingFilename);
                    	pendingFilename = "";
                    }
                }
            } else if ("com.teldeto.alikibanewsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.teldeto.alikibanewsong.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                    	startLoading(pendingFilename);
                    	pendingFilename = "";
                    }
                }
            } else if ("com.teldeto.alikibanewsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.teldeto.alikibanewsong.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                    	startLoading(pendingFilename);
                    	pendingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * AudioCacheUpdater replies for downloads recorded into a cache file other than the
         * current one. On SAVED, autoplay fires from here, and DOWNLOADED is broadcast whether or
         * not the key is pending. CANCELLED and ERROR broadcast nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldeto.alikibanewsong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.teldeto.alikibanewsong.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.teldeto.alikibanewsong.extra.PATH");
                    if (intent.getBooleanExtra("com.teldeto.alikibanewsong.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay_intent = intent.getParcelableExtra("com.teldeto.alikibanewsong.extra.AUTOPLAY_INTENT");
                        if (autoplay_intent != null) {
                            try {
                                autoplay_intent.send();
                            } catch (PendingIntent.CanceledException ex) {
                        	}
                        }
                    }
                    // A pending key gets the same bookkeeping as a DOWNLOADED result from the
                    // downloader: it leaves the set, the count drops, and at 0 the map is saved
                    // and the notification removed.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.teldeto.alikibanewsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.teldeto.alikibanewsong.extra.KEY");
                // Only pending keys change the count, so a reply for a key that was already
                // settled has no effect.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            } else if ("com.teldeto.alikibanewsong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.teldeto.alikibanewsong.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
