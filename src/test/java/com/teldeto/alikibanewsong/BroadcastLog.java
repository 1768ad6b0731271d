/*
 * Records, in order of arrival, the local broadcasts a test listens for, so that a whole sequence
 * can be compared with a single string. The constructor registers with the application's current
 * LocalBroadcastManager right away, so a log must be made after Host has reset that manager.
 * Deliveries are posted to the main looper, so take idles it before reading.
 */
package com.teldeto.alikibanewsong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Hears the app's local broadcasts of the given names under a prefix, and notes each as its name,
 * with ":" and the status (a playlist manager's), or the player state or now-playing text
 * (AudioService's) it carries.
 */
final class BroadcastLog extends BroadcastReceiver {
    private static final String STATUS = "com.teldeto.alikibanewsong.PlaylistManager.extra.STATUS";
    private static final String STATE = "com.teldeto.alikibanewsong.extra.STATE";
    private static final String NOW_PLAYING = "com.teldeto.alikibanewsong.extra.NOW_PLAYING_TEXT";

    /**
     * Filled by onReceive on the main looper and emptied by take.
     */
    private final List<String> heard = new ArrayList<>();

    BroadcastLog(String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists it; intents
        // that carry no category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    /** A playlist manager's broadcasts. */
    static BroadcastLog ofManager(String prefix) {
        return new BroadcastLog(prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // STATUS wins over STATE, and STATE over the now-playing text; when none is present,
        // detail is null and only the bare name is noted.
        String detail = intent.hasExtra(STATUS) ? intent.getStringExtra(STATUS)
                : intent.hasExtra(STATE) ? intent.getStringExtra(STATE) : intent.getStringExtra(NOW_PLAYING);
        // Keeps the part after the last dot, so the manager's "...broadcast.ERROR" carrying status
        // ERROR_SAVING is noted as "ERROR:ERROR_SAVING".
        heard.add(action.substring(action.lastIndexOf('.') + 1) + (detail != null ? ":" + detail : ""));
    }

    /** What was heard since the last call. */
    String take() {
        Host.idle();
        // List.toString gives the "[A, B:x]" form the tests compare against, or "[]" when nothing
        // arrived.
        String result = heard.toString();
        heard.clear();
        return result;
    }
}
