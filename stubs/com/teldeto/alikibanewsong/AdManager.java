package com.teldeto.alikibanewsong;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the screens call it where an ad would load, and it shows no ad.
 */
final class AdManager {
    private AdManager() {
    }

    /** Leaves the ad area empty. */
    static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    /** There is no ad to refresh. */
    static void refresh() {
    }
}
