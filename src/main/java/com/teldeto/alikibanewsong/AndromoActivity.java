/*
 * Base screen for the app: onCreate lays out the subclass's content and then sets up or hides the
 * action bar, onPostCreate hands the theme's primary colour to onToolbarSwatchReady, and onStart
 * schedules onDelayedAdLoad one second later while onStop cancels it. The boolean and array hooks
 * default to a plain screen with no Up target, so a subclass overrides them to change that
 * behaviour.
 */
package com.teldeto.alikibanewsong;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * The app's screen: an AppCompat activity with a toolbar. A screen sets its layout in
 * setContentView(), and gets the toolbar's colour in onToolbarSwatchReady once it is laid out
 * and a chance to load its ad a moment after it starts.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Milliseconds from onStart to onDelayedAdLoad; if the screen stops sooner, that start's load
     * never runs.
     */
    static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * The no-argument Handler posts to the looper of the thread that builds the activity, so
     * adLoader runs on that thread.
     */
    private final Handler adHandler = new Handler();
    private final Runnable adLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether the app's theme is of a kind, by the theme's resource name. */
    public static class ThemeChecker {
        public boolean isTheme(Context context, String kind) {
            // Zero means the application declares no theme, so the check answers false without
            // looking up a name.
            int theme = context.getApplicationInfo().theme;
            // Both sides are lowercased with Locale.US so the match does not change with the
            // device language; kind "Dark" matches any entry name containing "dark".
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase(Locale.US).contains(kind.toLowerCase(Locale.US));
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before getSupportActionBar so an action bar the layout sets up is found; when there
        // is none, neither Up nor hide is applied.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every start posts again, and onStop removes the pending post, so at most one load is
        // ever waiting.
        adHandler.postDelayed(adLoader, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onStop() {
        adHandler.removeCallbacks(adLoader);
        super.onStop();
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** The menu the screen inflated is shown as it is. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        // inflater and detail are unused; the answer is the platform's for this menu.
        return super.onCreateOptionsMenu(menu);
    }

    /** Up goes to the first parent screen the screen names. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String[] parents = getParentClassNamesArray();
        // With the defaults (isParentReachable false, empty parent list) Up is never handled here
        // and falls through to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable() && parents.length > 0) {
            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing parent instance instead of stacking
            // a new one, and finish removes this screen.
            startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }

    /** Gets the toolbar's background colour and its text colour; -1 where the theme decides. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        // The runtime subclass's name, such as "Audio319301" for that screen.
        return getClass().getSimpleName();
    }
}
