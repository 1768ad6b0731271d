/*
 * Gives the default shared-text string resource and resolves resource ids to text through the
 * given context.
 */
package com.teldeto.alikibanewsong;

import android.content.Context;

/**
 * The app's own words for shared text when no track is chosen.
 */
final class AppText {
    private AppText() {
    }

    /** The string resource shared when nothing else describes what is playing. */
    static int getDefault(Context context) {
        // The context is unused; the result is always app_name.
        return R.string.app_name;
    }

    static String get(Context context, int resId) {
        return context.getString(resId);
    }
}
