/*
 * Keeps one MediaPlayer for the current track of a Playlist and drives it from start intents.
 * play() frees the previous player, chooses the data source and prepares it asynchronously;
 * onPrepared then starts it, and onCompletion asks the playlist for the next index. Every state
 * change goes through setState, which copies the state into the playlist and broadcasts it
 * in-process, and a main-thread Handler sends the position every second while a track plays. A
 * static instance lets the playlist manager's callbacks reach the live service through the main
 * looper, where a play that waited for a saved list finally starts.
 */
package com.teldeto.alikibanewsong;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it, one MediaPlayer at a time: assets from the
 * playlist folder, files, remote songs (from the cache once downloaded) and live streams. Screens
 * bind to it and start it with its actions; it tells them what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped means no player is held, and Preparing lasts from prepareAsync until onPrepared;
     * only Playing and Paused let position, duration and seeking reach the player.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PREFIX = "com.teldeto.alikibanewsong.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    /**
     * Carries a PendingIntent that asks the playlist manager to load a saved list; when it is
     * present, ACTION_PLAY waits for that load instead of playing at once.
     */
    static final String EXTRA_TRACK_INDEX = "com.teldeto.alikibanewsong.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.teldeto.alikibanewsong.extra.PLAYLIST_LOAD_INTENT";

    static final String BROADCAST_STATE_CHANGED = "com.teldeto.alikibanewsong.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.teldeto.alikibanewsong.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.teldeto.alikibanewsong.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.teldeto.alikibanewsong.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.teldeto.alikibanewsong.broadcast.ERROR";

    /** The cache file the screens select in the cache service; downloaded songs play from it. */
    static final String CACHE_FILENAME = "audio_cache.dat";

    static final long POSITION_INTERVAL_MILLIS = 1000;

    /**
     * Set in onCreate and cleared in onDestroy; the static callbacks read it on the main thread
     * and do nothing while it is null.
     */
    private static AudioService instance;

    /** Tracks the player has moved on to by itself since a screen last handed over a list. */
    int queueIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * Null until a screen sets it or a saved list loads; every play, next and previous does
     * nothing while it is null.
     */
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Set by setDataSource: true only for a remote track that is not served from the cache.
     */
    private boolean streaming;
    /** A play waits for its playlist to be loaded by the playlist manager. */
    private boolean autoPlay;
    /**
     * Index from the last waiting ACTION_PLAY, or -1 when that intent named none; a later play(-1)
     * returns at once because -1 is never playable.
     */
    private int pendingTrack = -1;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself: once the state leaves Playing it stops reposting, so
            // pausing needs no explicit removal.
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST_POSITION_CHANGED)
                        .putExtra("com.teldeto.alikibanewsong.extra.SEEK_POSITION", getPosition()));
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /** A playlist manager loaded a list: a play that waits for it starts now. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper lets a manager call this from any thread, while the fields
        // are only touched on the main thread.
        runOnService(new Runnable() {
            @Override
            public void run() {
                // Acts only while a waiting play is armed; autoPlay is cleared first, so a second
                // load does not start playback again.
                if (instance != null && instance.autoPlay && loaded != null) {
                    instance.autoPlay = false;
                    instance.playlist = loaded;
                    instance.queueIndex = 0;
                    instance.play(instance.pendingTrack);
                }
            }
        });
    }

    /** A playlist manager rebuilt a list: when it is the one playing, its count starts over. */
    static void onPlaylistExpanded(final Playlist source) {
        runOnService(new Runnable() {
            @Override
            public void run() {
                // Matched by playlist id, so a rebuilt copy counts as the playing list; a list
                // with a null id never matches.
                if (instance != null && source != null && source.isSameAs(instance.playlist)) {
                    instance.queueIndex = 0;
                }
            }
        });
    }

    private static void runOnService(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        // Cleared only when no newer service has replaced it in the meantime.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (load != null) {
                // The track belongs to a saved list: it plays once the manager has loaded it.
                pendingTrack = index;
                autoPlay = true;
                try {
                    // The manager loads the list, and onPlaylistLoaded then plays pendingTrack.
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent drops the waiting play, because no load will ever
                    // arrive.
                    autoPlay = false;
                }
            } else if (state == PlaybackState.Paused && playlist != null
                    && (index == -1 || index == playlist.currentIndex())) {
                // Resumes instead of restarting when paused and the intent names no track or the
                // paused one; naming another track falls through to a fresh play.
                resume();
            } else {
                // An explicit index wins; otherwise the current track, or 0 when no track is
                // selected (currentIndex -1 gives max(-1, 0) = 0).
                int track = index != -1 ? index : (playlist != null ? Math.max(playlist.currentIndex(), 0) : 0);
                if (playlist != null && playlist.playOrder == Playlist.PlayOrder.SHUFFLE) {
                    // A shuffled run starts at the chosen track and plays every other track once.
                    playlist.setCurrentIndex(track);
                    playlist.shuffle();
                }
                play(track);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // A manual next at the end of a list without ALL_TRACKS returns the current index,
                // so the last track starts again from the beginning.
                play(playlist.advance(Playlist.AdvanceMode.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // At the start without ALL_TRACKS previous() returns the first track in play
                // order, which then replays.
                play(playlist.previous());
            }
        }
        // The system does not recreate the service after killing it; playback comes back only when
        // a screen starts it again.
        return START_NOT_STICKY;
    }

    String playAction() {
        return ACTION_PLAY;
    }

    String pauseAction() {
        return ACTION_PAUSE;
    }

    String stopAction() {
        return ACTION_STOP;
    }

    String nextAction() {
        return ACTION_NEXT;
    }

    String previousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Replaces the list without touching the player; the repeat mode follows the new list's, and a
     * null list keeps the old mode.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.currentItem() : null;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Both copies are kept equal because advance() and previous() read the list's own field.
     */
    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Nothing is loading or loaded: the player is ready for a new track. */
    boolean isPrepared() {
        return state == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        return hasTrack() && streaming;
    }

    boolean hasTrack() {
        // Stopped means no player is held, so a selected item alone does not count as a track.
        return state != PlaybackState.Stopped && getCurrentItem() != null;
    }

    String getNowPlaying() {
        AudioItem item = hasTrack() ? getCurrentItem() : null;
        if (item == null) {
            return "";
        }
        // Falls back to the url when the title is null or empty, and returns an empty string when
        // nothing is loaded.
        return item.title != null && item.title.length() > 0 ? item.title : item.url;
    }

    /** The position in milliseconds, or -1 without a prepared track. */
    int getPosition() {
        // Only Playing and Paused qualify because only then has the player been prepared; during
        // Preparing this returns -1.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    /** The length in milliseconds, or -1 without a prepared track. */
    int getDuration() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(position);
        }
    }

    private void play(int index) {
        // A missing list, or an index with no item or with an empty url, leaves the current
        // playback as it is.
        if (playlist == null || !playlist.isPlayable(index)) {
            return;
        }
        // Only one player exists at a time: the old one is freed and its position loop stopped
        // before the new one is built.
        releasePlayer();
        // The cursor moves before preparing, so getCurrentItem and the broadcasts below already
        // report the new track.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.itemAt(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
        } catch (IOException e) {
            // A source that cannot be opened frees the new player and reports the track as
            // unplayable; the cursor stays on the failed index.
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(item);
            return;
        }
        // Preparing is broadcast before TRACK_CHANGED, so receivers already see the new state when
        // they learn of the track.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra("com.teldeto.alikibanewsong.extra.NOW_PLAYING_TEXT", getNowPlaying()));
        // Returns at once; onPrepared or onError follows later.
        player.prepareAsync();
    }

    private void setDataSource(AudioItem item) throws IOException {
        // Reset first so that an asset or cached track never keeps the previous track's flag.
        streaming = false;
        if (item.isAsset()) {
            // Asset tracks live under the list's folder: folder "rock" and url "a.mp3" give
            // "rock/a.mp3"; without a folder the url itself is the asset path.
            String path = playlist.folder != null && playlist.folder.length() > 0
                    ? playlist.folder + "/" + item.url : item.url;
            // An asset is a region of the packaged file, so the offset and length bound its data;
            // the descriptor is closed once the player has the source.
            try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // A non-live remote song plays from its downloaded copy only when the map lists it and the
        // file still exists; otherwise the network url is used.
        if (item.isRemote() && !item.streamInfo.isLive() && cache != null && cache.isCached(item.url)
                && new File(cache.getCachePath(item.url)).exists()) {
            player.setDataSource(cache.getCachePath(item.url));
            return;
        }
        streaming = item.isRemote();
        player.setDataSource(item.url);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
        // Removing first keeps a single position loop even if one was already pending.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Counted before advancing, including when the list has ended.
        queueIndex++;
        // ONE_TRACK returns the same index, so the finished track replays in a fresh player; -1
        // means the list ended without ALL_TRACKS.
        int next = playlist != null ? playlist.advance(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Read before the release so the error message can still name the failing track.
        AudioItem item = getCurrentItem();
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(item);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and skip to the next track.
        return true;
    }

    private void pause() {
        // Any state but Playing ignores the command, and the position loop ends by itself once the
        // state is Paused.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Needs the player that pause() left paused; onStartCommand checks the Paused state before
        // calling.
        player.start();
        setState(PlaybackState.Playing);
        handler.post(positionUpdater);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Ends the started service; it stays alive while screens are still bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        // Pending position posts are dropped even when there is no player.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the list so whoever holds this Playlist object can read the player's
            // state.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra("com.teldeto.alikibanewsong.extra.STATE", newState.name())
                .putExtra("com.teldeto.alikibanewsong.extra.PLAYER_TYPE", 0));
    }

    private void broadcastError(AudioItem item) {
        // Title, else url, else an empty name when no item is known, filled into the
        // unable_to_play string.
        String title = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.url;
        broadcast(new Intent(BROADCAST_ERROR)
                .putExtra("com.teldeto.alikibanewsong.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
    }

    private void broadcast(Intent intent) {
        // Receivers' IntentFilters must list CATEGORY_DEFAULT, because every category of an intent
        // has to appear in a filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
