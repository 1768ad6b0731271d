/*
 * Runs each download request on the IntentService worker thread, one at a time, and reports its
 * course through local broadcasts that carry the request's extras plus the URI and path.
 * onHandleIntent reads the request, downloadFile resolves the target file, holds a Wi-Fi lock and
 * hands the transfer to HttpDownloader, and the inner listener broadcasts progress and returns the
 * cancel flag. Cancel intents are acted on in onStartCommand on the main thread, so the cancel
 * flag, current URI and timestamp are volatile fields shared by both threads. onCreate must set
 * broadcastManager before any broadcast goes out.
 */
package com.teldeto.alikibanewsong;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

//
// Downloads a file on an IntentService thread and reports the download state
// (downloading, progress, downloaded, cancelled, error) through local broadcasts.
//
public class FileDownloader extends IntentService
{
    /**
     * Listener of the running download, replaced per download and flagged from onStartCommand and
     * onDestroy.
     */
    DownloadProgressListener listener;
    LocalBroadcastManager broadcastManager;
    /**
     * Set by a matching cancel or by onDestroy; once true, onHandleIntent reports a cancel instead
     * of success.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request being handled, read by onStartCommand to decide whether a
     * cancel applies.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    //
    // Required public constructor for an IntentService
    //
    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Returns the target file once HttpDownloader returns, the existing file when overwrite is
     * off, or null on missing arguments or an IOException, which it also broadcasts as an error.
     */
    private File downloadFile(String fromUri,
                              String toPath,
                              String acceptHeader,
                              Collection<String> pUnacceptableMimeTypes,
                              boolean overwrite,
                              Intent originalIntent)
    {
        if (fromUri == null || toPath == null)
            return null;

        File outputFile = new File(toPath);
        if (outputFile.isDirectory())
        {
            // The name is guessed from the URI, not from toPath.
            String outputFileName = URLUtil.guessFileName(fromUri, null, null);
            if (outputFileName == null)
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            outputFile = new File(outputFile, outputFileName);
        }

        // An existing file counts as done: no lock, no DOWNLOADING broadcast, and onHandleIntent
        // goes on to report DOWNLOADED.
        if (!overwrite && outputFile.exists())
            return outputFile;

        // Keeps Wi-Fi awake during the transfer; the finally block releases it whatever the
        // outcome.
        WifiManager.WifiLock wifiLock =
                ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Demo-FileDownloader");

        try
        {
            if (wifiLock != null)
            {
                // Without reference counting, one release frees the lock regardless of acquire
                // count.
                wifiLock.setReferenceCounted(false);
                try
                {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e)
                {
                    e.printStackTrace();
                    // not fatal
                }
            }

            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.teldeto.alikibanewsong.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Request extras go in first so receivers can match the broadcast to their request;
            // URI and resolved path are put afterwards and override same-named keys.
            if (originalIntent != null)
                downloadingIntent.putExtras(originalIntent.getExtras());
            downloadingIntent.putExtra("com.teldeto.alikibanewsong.extra.FROM_URI", fromUri);
            downloadingIntent.putExtra("com.teldeto.alikibanewsong.extra.TO_PATH", outputFile.getAbsolutePath());
            broadcastManager.sendBroadcast(downloadingIntent);

            // Created before the transfer so onStartCommand or onDestroy can flag it mid-download.
            listener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            // Blocks this worker thread until the transfer ends; progress and cancellation pass
            // through the listener.
            HttpDownloader.download(fromUri, outputFile, acceptHeader, pUnacceptableMimeTypes, listener);
            return outputFile;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            // The exception message becomes the ERROR_MESSAGE extra.
            broadcastError(fromUri, ex.getMessage(), originalIntent);
            return null;
        }
        finally
        {
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    /**
     * Called with the cancel intent from onStartCommand or the download request from
     * onHandleIntent, so receivers get the extras of whichever triggered it.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.teldeto.alikibanewsong.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra("com.teldeto.alikibanewsong.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.teldeto.alikibanewsong.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra("com.teldeto.alikibanewsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.teldeto.alikibanewsong.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this, so it must exist before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Raising both flags makes the listener return true at its next onProgress call and makes
        // onHandleIntent report a cancel.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true; // interrupt the download
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel was handled in onStartCommand; its queued copy is no download request.
        if ("com.teldeto.alikibanewsong.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Stored before any check so a cancel arriving during this download can be matched against
        // them.
        fromUri = intent.getStringExtra("com.teldeto.alikibanewsong.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.teldeto.alikibanewsong.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.teldeto.alikibanewsong.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.teldeto.alikibanewsong.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.teldeto.alikibanewsong.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.teldeto.alikibanewsong.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null)
        {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a cancelled transfer is reported as cancelled even when a
        // file came back.
        if (cancelled)
        {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Null means the error was already broadcast, so nothing more is sent.
        if (file != null)
        {
            String path = file.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.teldeto.alikibanewsong.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra("com.teldeto.alikibanewsong.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.teldeto.alikibanewsong.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null && action.equals("com.teldeto.alikibanewsong.FileDownloader.action.CANCEL"))
            {
                String uri = intent.getStringExtra("com.teldeto.alikibanewsong.extra.FROM_URI");
                long thisTimestamp = intent.getLongExtra("com.teldeto.alikibanewsong.extra.TIMESTAMP", 0);
                // A cancel stamped earlier than the current request is stale; zero on either side
                // skips the check. E.g. against a download stamped 120, a cancel stamped 100 is
                // ignored, while 120 or 150 is accepted.
                boolean valid = thisTimestamp == 0 || timestamp == 0 || !(thisTimestamp < timestamp);
                // By precedence this reads uri == null || (non-empty uri equals fromUri && valid),
                // so a cancel without a URI stops whatever runs, regardless of timestamp.
                if (uri == null || uri.length() > 0 && uri.equals(fromUri) && valid)
                {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true; // interrupt the download
                    // Sent at once with the current fromUri, before the worker thread sees the
                    // flag.
                    broadcastCancelled(fromUri, intent);
                    // Stopping the service runs onDestroy, which also quits the worker looper, so
                    // requests still queued are dropped.
                    stopSelf();
                }
            }
        }
        // Cancel intents are still passed on and queued like any other start; onHandleIntent
        // ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns HttpDownloader callbacks into PROGRESS broadcasts and holds this download's cancel
     * flag.
     */
    private final class DownloadProgressListener implements HttpDownloader.ProgressListener
    {
        volatile boolean cancelled;
        private String uri;
        private Intent originalIntent;
        /**
         * Zero until setTotalBytes is called; sent as TOTAL_BYTES with each progress broadcast.
         */
        private long totalBytes;

        DownloadProgressListener(String pUri, Intent pOriginalIntent)
        {
            uri = pUri;
            originalIntent = pOriginalIntent;
        }

        /**
         * E.g. a 100 MB total gives 5 MB steps, while 10 MB or a zero total gives the 2 MB
         * minimum.
         */
        @Override
        public final int getProgressGranularity()
        {
            // Report progress every 5% of the total, but at least 2 MB apart.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        /**
         * Broadcasts nothing once cancelled, and hands the flag back to HttpDownloader either way.
         */
        @Override
        public final boolean onProgress(long bytesDownloaded)
        {
            if (!cancelled)
            {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.teldeto.alikibanewsong.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    progressIntent.putExtras(originalIntent.getExtras());
                progressIntent.putExtra("com.teldeto.alikibanewsong.extra.FROM_URI", uri);
                progressIntent.putExtra("com.teldeto.alikibanewsong.extra.PROGRESS_BYTES", bytesDownloaded);
                progressIntent.putExtra("com.teldeto.alikibanewsong.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }

        /**
         * Feeds both the TOTAL_BYTES extra and the granularity calculation.
         */
        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }
}
