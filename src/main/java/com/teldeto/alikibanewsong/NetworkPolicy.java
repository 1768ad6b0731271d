/*
 * All three answers come from one check, whether external storage is mounted with write access;
 * network connectivity plays no part.
 */
package com.teldeto.alikibanewsong;

import android.os.Environment;

/**
 * Whether the offline cache may be used: its files live on external storage, so caching,
 * downloading and deleting cached files need that storage mounted.
 */
final class NetworkPolicy {
    private NetworkPolicy() {
    }

    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isCachingAllowed() {
        return isAvailable();
    }

    static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
