/*
 * Calls File.delete on each given path on a background thread and hands the combined result to the
 * callback through onPostExecute.
 */
package com.teldeto.alikibanewsong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback, on the main thread, whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= keeps going after a failure so every path is tried: two deletions and one missing
            // file give false, and no paths at all give true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
