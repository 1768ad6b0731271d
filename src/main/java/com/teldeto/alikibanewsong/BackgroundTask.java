package com.teldeto.alikibanewsong;

import android.os.AsyncTask;

/**
 * A track-info fetch that runs off the main thread; the screen keeps it to cancel it.
 */
public abstract class BackgroundTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
