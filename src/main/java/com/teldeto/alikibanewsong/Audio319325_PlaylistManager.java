package com.teldeto.alikibanewsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Manages loading, expanding and saving of playlist files
public class Audio319325_PlaylistManager extends IntentService {

    /**
     * Status is persisted in this preferences file under the key "STATUS", so the static is*
     * helpers can read it even when no service instance is running.
     */
    private static final String PREFERENCES_NAME = "com.teldeto.alikibanewsong.Audio319325.PlaylistManager";

    private static final String ACTION_LOAD = "com.teldeto.alikibanewsong.Audio319325.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.teldeto.alikibanewsong.Audio319325.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.teldeto.alikibanewsong.Audio319325.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.teldeto.alikibanewsong.Audio319325.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.teldeto.alikibanewsong.Audio319325.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.teldeto.alikibanewsong.Audio319325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.teldeto.alikibanewsong.Audio319325.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.teldeto.alikibanewsong.Audio319325.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.teldeto.alikibanewsong.Audio319325.PlaylistManager.broadcast.ERROR";

    private static final String PlaylistManager_EXTRA_FILENAME = "com.teldeto.alikibanewsong.PlaylistManager.extra.FILENAME";
    private static final String PlaylistManager_EXTRA_MAX_AGE =
            "com.teldeto.alikibanewsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PlaylistManager_EXTRA_STATUS = "com.teldeto.alikibanewsong.PlaylistManager.extra.STATUS";
    private static final String PlaylistManager_EXTRA_PLAYLIST_ID =
            "com.teldeto.alikibanewsong.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PlaylistManager_EXTRA_FILES_RES_ID =
            "com.teldeto.alikibanewsong.PlaylistManager.extra.FILES_RES_ID";
    private static final String PlaylistManager_EXTRA_TITLES_RES_ID =
            "com.teldeto.alikibanewsong.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID =
            "com.teldeto.alikibanewsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PlaylistManager_EXTRA_TRACK_TYPES_RES_ID =
            "com.teldeto.alikibanewsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING =
            "com.teldeto.alikibanewsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;


    static void setLoadedPlaylist (Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    // Prefix of this service's actions and broadcasts
    public static String getActionPrefix()
    {
        // Same prefix as the ACTION_* and BROADCAST_* constants. The extra keys use
        // "com.teldeto.alikibanewsong.PlaylistManager." without "Audio319325", so this prefix does
        // not match them.
        return "com.teldeto.alikibanewsong."+"Audio319325"+".PlaylistManager.";
    }

    // Returns true if loads or playlist expansion is in progress (based on persistent status)
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        // An expansion in progress also counts as loading.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Returns true if playlist expansion is in progress (based on persistent status)
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    // Returns true if playlist expansion or saving is in progress (based on persistent status)
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Reads the playlist manager status from persistent storage
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when no status has ever been stored. A stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    // Creates a playlist load intent object to start this class
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent for this service. A max age of 0 turns off the staleness check in
        // loadPlaylist, which only applies when the age is greater than 0.
        final Intent loadIntent = new Intent(ACTION_LOAD, null,
                context, Audio319325_PlaylistManager.class);
        loadIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);

        loadIntent.putExtra(PlaylistManager_EXTRA_MAX_AGE, 0L); // Ignore age of playlist
        return loadIntent;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent; volatile makes the write visible there.
     */
    private volatile boolean cancelled = false;

    /**
     * Static, so it outlives this service instance and is shared with getLoadedPlaylist and
     * setLoadedPlaylist. Both a successful load and a successful expansion replace it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Kept in fields so onStartCommand and onDestroy, which run on the main thread, can cancel the
     * object the worker thread is using.
     */
    private volatile Playlist.PlaylistFile playlistFile = null;
    private volatile Playlist.PlaylistBuilder playlistExpander = null;
    /**
     * Mirrors the persisted status. The STATUS extra of every error and not-loaded broadcast is
     * taken from this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio319325_PlaylistManager() {
        super("Audio319325_PlaylistManager");
    }

    /**
     * Handles load, expand and save requests and broadcasts their results.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs these one at a time on its worker thread, in arrival order. A null
        // intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            // Load playlist from storage
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any checks, so isLoading reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);

                // Get name of file to load
                final String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
                // The one-day default only applies when the extra is absent; createLoadIntent
                // always sends 0.
                final long maxPlaylistAgeMillisecs = intent.getLongExtra(PlaylistManager_EXTRA_MAX_AGE,
                        DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

                // Make sure file name is valid
                if (filename == null || "".equals(filename))
                {
                    // ... else  file name is invalid
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename extra is omitted from the error broadcast when the name is
                    // null.
                    broadcastError(filename, null);
                    return;
                }

                // Load playlist from file
                final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);

                // Stop if loading was cancelled
                if (cancelled || playlistFile != null && playlistFile.isCancelled()
                        || playlistExpander != null && playlistExpander.isCancelled())
                {
                    // A cancel wins over the load result: a playlist that loaded anyway is
                    // discarded, and loadedPlaylist is left unchanged.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Respond Intent loading failed
                if (playlist == null) {

                    // Broadcast Intent failed
                    final Intent intentFailed = new Intent();
                    // The status reported here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    intentFailed.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentFailed.addCategory(Intent.CATEGORY_DEFAULT);

                    // Report status
                    intentFailed.putExtra(PlaylistManager_EXTRA_STATUS, status.name());

                    // Report file name
                    intentFailed.putExtra(PlaylistManager_EXTRA_FILENAME, filename);

                    // Send failure broadcast
                    broadcastManager.sendBroadcast(intentFailed);
                    return;
                }

                // Broadcast Intent
                if (playlist != null) {

                    // Broadcast Intent success
                    if (playlist != null) {

                        // Broadcast loaded playlist
                        final Intent intentLoaded = new Intent();
                        intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers that call getLoadedPlaylist
                        // see the new playlist. The broadcast itself carries only the filename and
                        // id.
                        loadedPlaylist = playlist;

                        // Report file name and playlist id
                        intentLoaded.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
                        intentLoaded.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlist.id);

                        // Send success broadcast
                        broadcastManager.sendBroadcast(intentLoaded);
                    }

                }

            }


            // Expand embedding playlist with audio resource files
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isExpanding, isLoading and isSavingOrExpanding
                // all report true until a final status is set.
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy of the static field, so a setLoadedPlaylist call during expansion
                // does not change the playlist being expanded.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) // ... else no playlist is loaded
                {

                    // Playlist id reported in broadcasts
                    final String playlistId = playlist.id;
                    // A missing extra yields 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException. Callers must pass
                    // all four array ids.
                    final int audioFilesArray
                            = intent.getIntExtra(PlaylistManager_EXTRA_FILES_RES_ID, 0);
                    final int audioTitlesArray
                            = intent.getIntExtra(PlaylistManager_EXTRA_TITLES_RES_ID, 0);
                    final int audioDescriptionsArray
                            = intent.getIntExtra(PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArray
                            = intent.getIntExtra(PlaylistManager_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
                    // An empty filename disables the save. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist using the resource arrays passed in the intent
                    Playlist expandedPlaylist =  null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    else if (playlist != null)
                    {
                        final Resources res = this.getResources();
                        if (res != null) {

                            // Stored in the field so a cancel or onDestroy can stop addTracks
                            // while it runs.
                            playlistExpander = new Playlist.PlaylistBuilder(
                                    playlist.id,
                                    playlist.name);

                            if (playlistExpander != null) {
                                final String[] audioFiles = res.getStringArray(audioFilesArray);
                                final String[] audioTitles = res.getStringArray(audioTitlesArray);
                                final String[] audioDescriptions =
                                        res.getStringArray(audioDescriptionsArray);
                                final String[] trackTypes = res.getStringArray(trackTypesArray);
                                // Copies the metadata so the expanded playlist keeps the loaded
                                // playlist's description, author, version and date.
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.version = playlist.version;
                                playlistExpander.date = playlist.date;
                                expandedPlaylist =
                                        playlistExpander.
                                                addTracks(audioFiles, audioTitles, audioDescriptions, trackTypes)
                                               .build();
                            }

                        }

                    }

                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // ... else  if expansion failed ...
                    else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // ... else expansion succeeded: broadcast Intent success
                    // and save file if requested by calling intent
                    else {
                        // EXPANDED is persisted before any save. A requested save then moves the
                        // status on to SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Pass the playlist that was expanded to AudioService
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {

                            // Broadcast Intent
                            final Intent intentExpanded = new Intent();
                            intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // After this, a later ACTION_SAVE writes the expanded playlist, not
                            // the one originally loaded.
                            loadedPlaylist = expandedPlaylist;

                            // Add playlist id to broadcast message
                            intentExpanded.putExtra(
                                    PlaylistManager_EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            // Send broadcast
                            broadcastManager.sendBroadcast(intentExpanded);

                        }

                        // Save embedded (expanded) playlist if requested by calling intent
                        if (saveAfterExpanding) {
                            // The save result is reported by its own broadcast, sent after
                            // PLAYLIST_EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }

                    }

                } else // if playlist was never loaded or was nullified
                {
                    // No playlist is loaded, so the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

            }


            // Save playlist to storage
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is loaded now. That is the expanded playlist if an expansion has
                // succeeded since the load.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }


            // Cancel is handled in onStartCommand
            else if (ACTION_CANCEL.equals(action)) {

            }

        }

    }

    /**
     * Handles cancel requests at once, before queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work that is
        // already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                // stopSelf() without a start id stops the service even while other intents are
                // still queued.
                stopSelf();
            }

        }

        // Every intent, including a cancel, is queued for onHandleIntent; a cancel does nothing
        // there.
        return super.onStartCommand(intent, flags, startId);
    }

    // Broadcasts an error with the current status
    private void broadcastError(String filename, String playlistId)
    {

        // Send error message
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the field as it is when this is called, so callers must set the status first.
        intent.putExtra(PlaylistManager_EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    // Saves playlist to storage (also see calling intent handler)
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Handle errors
        if (playlist == null || filename == null || "".equals(filename)) {

            // Broadcast error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null); // null = never created a playlist id
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the field so onStartCommand and onDestroy can reach it while the save runs.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) return;

        try {
            // Only IOException is mapped to ERROR_SAVING; any other exception propagates.
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast saved playlist intent
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Report file name
            intent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);

            // Send save success broadcast
            broadcastManager.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    // Updates playlist manager status in persistent storage
    private void setStatus(PlaylistStatus status)
    {
        // The field is updated even if preferences are unavailable, so broadcasts from this
        // instance still report the new status.
        this.status = status;

        // Save status to application preferences
        SharedPreferences prefs = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Save status to device storage
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously. Every caller runs from onHandleIntent on the
                // worker thread, so the main thread is not blocked.
                editor.commit();
            }

        }

    }

    // Gets playlist loaded and expanded by this class
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    // Loads playlist from storage
    private Playlist loadPlaylist(String filename, long maxTimeMillisecs) {
        // A fresh storage object for each load, so a CANCELLED state from an earlier request is
        // not reused.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return null;
        }

        try {
            // The time is read before loading, so time spent loading does not count toward the
            // file age.
            long currentTime = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // A file that is no playlist ends as ERROR_LOADING; the caller handles cancellation
            // and reports the result.
            if (playlistFile.isCancelled() || playlistFile.hasError()) {
                if (playlistFile.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // Reject playlist files older than the maximum age or dated in the future
            long fileAge = currentTime - playlistFile.timestamp;
            // For example, with a maximum of 86400000 ms, a file stamped 90000000 ms earlier has
            // an age of 90000000 and is STALE. A file stamped 1000 ms in the future has an age of
            // -1000 and is also STALE.
            if (maxTimeMillisecs > 0 && (fileAge < 0 || fileAge > maxTimeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            Playlist playlist =  playlistFile.readPlaylist(this);
            // FRESH is set only after readPlaylist returns; an IOException thrown there ends as
            // ERROR_LOADING.
            this.setStatus(PlaylistStatus.FRESH);

            // AudioService is notified here, before onHandleIntent sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any start, so every broadcast sent from onHandleIntent has a
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is not cancelled when the service is destroyed; only loads, or saves
        // when the status is not SAVING, are.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isAddingTracks() || playlistExpander.isBuilding())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }
}
