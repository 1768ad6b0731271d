/*
 * Reads the chosen player type from a private preferences file, and falls back to STREAM when none
 * is stored.
 */
package com.teldeto.alikibanewsong;

import android.content.Context;

/**
 * The player settings kept in the app's preferences.
 */
final class PodcastPreferences {
    static final String PREFS_NAME = "com.teldeto.alikibanewsong.PodcastPreferences";
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
