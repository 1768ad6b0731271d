package com.teldeto.alikibanewsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Uses Android IntentService to load file to in-memory cache.
public class AudioCacheLoader extends IntentService
{
    private LocalBroadcastManager broadcastManager;
    /**
     * Set for each request on the worker thread. onStartCommand and onDestroy use it on the main
     * thread to cancel the running load.
     */
    private volatile CacheTask cacheTask;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }
    /*
      Uses Android's local broadcast manager to report results
      */
    @Override public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy()
    {
        if (cacheTask != null)
        {
            cacheTask.cancel();
            cacheTask = null;
        }
        super.onDestroy();
    }

  /**
 * Loads the audio cache map for the requested file and broadcasts the result.
 * @param intent The intent naming the file to load.
*/
@Override protected void onHandleIntent(Intent intent)
{
  // A cancel was handled in onStartCommand; its queued copy is no load request.
  if ("com.teldeto.alikibanewsong.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) return;
  // This extra key has no class-name segment, unlike the PlaylistManager extras.
  String filename = intent.getStringExtra("com.teldeto.alikibanewsong.extra.FILENAME");
 
  // A null or empty filename skips loading and falls through to the ERROR broadcast.
  if(filename != null && (filename.length() > 0))
  {
    // Assigned to the field before loading starts, so a cancel arriving during load() reaches this
    // signal. The worker keeps its own reference, since onDestroy clears the field.
    final CacheTask task = new CancelSignal();
    this.cacheTask = task;
 
    try
    {
      AudioCacheMap cacheMap = new AudioCacheMap(null);
     cacheMap.load(this, filename, task);
     
      // A cancelled load is never registered with AudioCacheService.
      if(task.isCancelled())
      {
        Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.teldeto.alikibanewsong.AudioCacheLoader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied into the reply so receivers can match it to their
        // request.
        if(intent != null) cancelledIntent.putExtras(intent.getExtras());
        cancelledIntent.putExtra("com.teldeto.alikibanewsong.extra.FILENAME", filename);
 
       this.broadcastManager.sendBroadcast(cancelledIntent);
        return;
      }
 
      // Register cache map with AudioCacheService
      AudioCacheService.registerCacheMap(filename, cacheMap);
 
      // The map is registered before LOADED is broadcast, so receivers can already look it up.
      Intent loadedIntent = new Intent();
	     loadedIntent.setAction("com.teldeto.alikibanewsong.AudioCacheLoader.broadcast.LOADED");
      loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      if(intent != null) loadedIntent.putExtras(intent.getExtras());
        this.broadcastManager.sendBroadcast(loadedIntent);
      return; // success!
    }
    catch(FileNotFoundException fe)
    {
      // FileNotFoundException gets its own broadcast; this catch must precede IOException, its
      // superclass.
      Intent notFoundIntent = new Intent();
	  notFoundIntent.setAction("com.teldeto.alikibanewsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
      if(intent != null) notFoundIntent.putExtras(intent.getExtras());
      this.broadcastManager.sendBroadcast(notFoundIntent);
      return;
    }
    catch(IOException e)
    {
      // Other I/O errors fall through to the ERROR broadcast below.
      e.printStackTrace();
    }
  }
 
  // Send load error broadcast default
  Intent failedIntent = new Intent();
  failedIntent.setAction("com.teldeto.alikibanewsong.AudioCacheLoader.broadcast.ERROR");
  failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
  if (intent == null)
  {
   this.broadcastManager.sendBroadcast(failedIntent);
    return;
  }
 
  // ERROR also carries the request's extras, including the filename when one was given.
  failedIntent.putExtras(intent);
  this.broadcastManager.sendBroadcast(failedIntent);
}

  /**
   * Handles cancel requests at once, before queued intents are processed.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Runs on the main thread, so the load in progress on the worker thread is cancelled at
      // once.
      if (action != null && action.equals("com.teldeto.alikibanewsong.AudioCacheLoader.action.CANCEL")) {
        if (cacheTask != null) {
          cacheTask.cancel(); // Cancel loading
        }
        stopSelf(); // Stop the service
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
