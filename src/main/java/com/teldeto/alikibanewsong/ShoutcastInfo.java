/*
 * Holds the numbers and the song name parsed from a stats page, and turns them into display text.
 * One shared instance, with all fields zero and an empty name, stands for missing stats, and
 * callers test for it by identity.
 */
package com.teldeto.alikibanewsong;

import android.content.Context;

/**
 * A live stream's Shoutcast stats. empty() is the one value that stands for no stats.
 */
public class ShoutcastInfo {
    /**
     * This instance is shared and its fields are public, so writing to them would change what
     * every caller of empty() sees.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int onlineStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /** What the stream plays now. */
    public String name = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getName() {
        return name;
    }

    /** The stats as lines of text: status, listeners, peak, max and bitrate. */
    public String describe(Context context) {
        String sep = System.getProperty("line.separator");
        // A non-zero onlineStatus counts as online.
        int contentId = onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
        // Current and unique listeners share one string resource; for example 12 and 9 are both
        // formatted by metadata_current_listeners.
        return context.getString(contentId) + sep
                + context.getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + sep
                + context.getString(R.string.metadata_peak_listeners, peakListeners) + sep
                + context.getString(R.string.metadata_max_listeners, maxListeners) + sep
                + context.getString(R.string.metadata_bitrate, bitrate);
    }
}
