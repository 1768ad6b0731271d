/*
 * Runs a music screen with three parts: a track list, a bar of player controls, and per-track
 * context menus. The list is either built straight from resource arrays or obtained through a
 * separate playlist manager service, which loads, expands and saves it and reports each result by
 * local broadcast. onStart binds a playback service and a cache service and registers four
 * receivers; onStop saves, cancels, unbinds and unregisters all of them. Service state is mirrored
 * into the seek bar, title, time labels and buttons. Shuffle and repeat choices persist in shared
 * preferences and are pushed to both the local list and the service's list. Track info, ringtone
 * setting and sharing go through managed dialogs, permission requests and helper tasks, and their
 * pending state survives rotation through the saved-instance bundle.
 */
package com.teldeto.alikibanewsong;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and its own row-click and
 * row-context-menu listener. refreshPlaylistView passes it to the adapter for both row roles.
 */
public class Audio319270
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean featureFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the current theme is the
     * material one.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Lowercasing "Audio" and appending the suffix yields "audio_event". Callers discard the
     * value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Saved instance state keys -------------------------------------------------------------- //
    private static final String STATUS_TEXT     = "StatusText";
    /**
     * Holds the parcelable item whose info is still being fetched. onCreate treats its presence as
     * a pending track-info request even when the dialog flag was false.
     */
    private static final String GETTING_INFO    = "GettingTrackInfo";
    /**
     * Keeps the url of the last stream whose stats lookup failed, so after a rotation isNewHtml
     * still skips that url.
     */
    private static final String LAST_BAD_HTML   = "LastBad7Html";
    private static final String SHOWING_INFO    = "ShowingTrackInfo";
    private static final String TRACK_TITLE     = "TrackInfoTitle";
    private static final String TRACK_ALBUM     = "TrackInfoAlbum";
    private static final String TRACK_ARTIST    = "TrackInfoArtist";
    private static final String TRACK_YEAR      = "TrackInfoYear";
    private static final String TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_DESCR     = "TrackInfoDescription";
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is only written while the dialog
     * is showing.
     */
    private static final String TRACK_SCROLL    = "TrackInfoScrollY";

    /**
     * Survives rotation so a spinner requested before the options menu existed starts once
     * onCreateOptionsMenu runs.
     */
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private boolean startProgressWhenReady;

    /**
     * True only for expandable playlists. It decides whether the refresh item is kept in or
     * removed from the options menu.
     */
    private static final String NEED_ACTION_REFRESH = "NeedRefreshAction";
    private boolean needRefreshAction;

    /**
     * Cached so a restored activity does not need to ask Playlist.isExpandable again while the
     * manager service is running.
     */
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private boolean playlistExpandable;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is passed as the max-age extra when a saved
     * playlist file is loaded.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Both receiver fields are null whenever the receiver is not registered. onStart registers
     * only when a field is null and onStop nulls it after unregistering, so each registration is
     * paired with one removal.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * These three codes serve three purposes. They are the request codes for the
     * storage-permission request, the switch labels that turn a grant back into a ringtone type,
     * and the values stored in permissionRequestCode between dialogs.
     */
    protected static final int RINGTONE_PERMISSION_REQUEST_NUMBER = 1;
    protected static final int NOTIFICATION_SOUND_PERMISSION_REQUEST_NUMBER = 2;
    protected static final int ALARM_SOUND_PERMISSION_REQUEST_NUMBER = 3;

    /**
     * Kept apart from 1–3 so onActivityResult can tell the system write-settings screen from the
     * permission callbacks.
     */
    private static final int WRITE_SETTINGS_REQUEST_NUMBER = 50;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;

    /**
     * Only the most recently started sync task is referenced. onStop cancels that one and drops
     * it.
     */
    private CacheSyncTask syncTask;

    /**
     * Inflated by onCreateDialog, filled in onPrepareDialog, and read by onSaveInstanceState to
     * capture the scroll position. It stays null until the info dialog has been created once.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * These strings hold what the info dialog shows. An empty or null value hides that row, so
     * they are cleared to "" rather than left stale between tracks.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null from the moment a track's info is requested until the fetch finishes, fails or is
     * cancelled. onPrepareDialog reads it to decide what to fetch.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running tag or metadata fetch. It is cancelled by the progress dialog's cancel listener
     * and by onDestroy, and nulled by showTrackInfo and refreshTrackInfo.
     */
    BackgroundTask trackInfoTask;
    /**
     * Volatile so a value written on one thread is seen by isNewHtml on another without extra
     * locking.
     */
    volatile String lastBadHtml;

    /**
     * -1 means not yet resolved. onCreate fills it from AppText.getDefault, and the share paths
     * use it as the fallback text when no track can be described.
     */
    int defaultTextRes = -1;

    // Views and state ------------------------------------------------------------------------ //
    protected RecyclerView recycler;
    /**
     * The same manager serves savePlaylistState, which reads the first fully visible row, and
     * refreshPlaylistView, which scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu has no
     * refresh action. The spinner methods check it before touching the action view.
     */
    private MenuItem refreshItem;

    /**
     * Marks that a refreshed playlist should start from track 0 once the service and list are both
     * ready. onCreate clears it, and it is reset after use.
     */
    private boolean refreshPending;
    /**
     * Mirrors whatever setTrackTitle last displayed. Several places compare it with the no_track
     * string to decide whether to overwrite or blank the title.
     */
    private String statusText;

    /**
     * True while the info dialog is open. Its OK and cancel listeners clear it, and
     * onSaveInstanceState stores it so a rotated activity can reopen the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Together with permissionItemId this records a ringtone request waiting on a dialog or the
     * settings screen. -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionItemId = -1;
    private Playlist playlist;
    private CacheRequest cacheRequest;
    /**
     * Overwritten from PodcastPreferences in every onStart; the STREAM value only holds before the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the current text instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * Ids for the managed dialog API. showDialog creates each dialog once through onCreateDialog
     * and runs onPrepareDialog on every show; removeDialog forces a fresh creation next time.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int PROGRESS_DIALOG_ID = 3;

    private int activeColor = 0xDFFFFFFF; // 87% white
    /**
     * Recomputed by applyToolbarColors as a tint of activeColor when the toolbar theme resolves.
     * The literal here only holds until onCreate calls it.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Background colour taken from the toolbar swatch and applied to the control bar. It is kept
     * only when the swatch reports a real colour rather than -1.
     */
    private int swatchColor;

    // Service binding
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Per-screen switches. They decide which context-menu entries are offered and whether
     * onContextItemSelected acts on them, and shareMenuEnabled keeps or removes the toolbar share
     * item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled by each blinker tick so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the constructing thread's looper, the main thread for an activity. Task
     * callbacks post dialog and toast work through it so that work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none, and it is
     * reset to -1 once that track has been started.
     */
    private int autoPlayTrack = -1;

    // Override point --------------------------------------------------------------------------//
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio319270_activity_title);

        // Inflates the control bar in place of its stub. NO_ID leaves the inflated root with the
        // id from its own layout instead of an id imposed by the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are stored in fields because updatePlayPauseButtons toggles
        // them later. prev, next, shuffle and repeat only need a listener, so they stay locals.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that content changes never resize the list view itself,
        // which the many notifyDataSetChanged calls here rely on for cheap relayouts.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (defaultTextRes == -1) {
            defaultTextRes = AppText.getDefault(this);
        }

        // True while the track info dialog is shown or its data is still loading
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Restores everything onSaveInstanceState wrote. String keys absent from the bundle
            // come back null, and the scroll offset defaults to 0.
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GETTING_INFO);
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_DESCR);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_SCROLL, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts back the status line the previous instance showed, such as an error message,
            // before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(NEED_ACTION_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launch such as {AutoPlayTrack: 3} asks for track 3 to start once both the playlist
            // and the service are available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // When the manager service is idle, the list is obtained here. When it is busy, the list
        // arrives later through PlaylistManagerReceiver.
        if (!Audio319270_PlaylistManager.isRunning(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio319270_track_types,
                    R.array.Audio319270_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // On a plain start the manager may reuse a saved playlist up to one day old. While
                // a track-info request is pending, the max-age extra is 0 instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? ONE_DAY_MILLISECS : 0L);
            } else {
                // A playlist that cannot expand is built synchronously from the resource arrays,
                // with the saved shuffle and repeat modes and this class's name as owner, then
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistKey = "Audio319270/playlist_800436_702461_319270";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio319270_track_files,
                        R.array.Audio319270_track_titles,
                        R.array.Audio319270_track_descriptions,
                        R.array.Audio319270_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.playOrder = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are derived here. After a rotation the bundle has already
            // restored them, so they are left alone.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio319270_track_types, R.array.Audio319270_track_files);
            }
            // If the manager is still expanding the list, the spinner is requested now. It starts
            // later if the menu does not exist yet.
            if (Audio319270_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads an ad into the content ad container, which onDelayedAdLoad repeats.
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors derive the colours from the toolbar theme until a real
        // swatch colour arrives.
        applyToolbarColors(-1);
    }

    // Audio list ----------------------------------------------------------------------------- //

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Compares each playlist item's cache record with the files on disk and, when the playback
     * service is bound, with what the service is playing. It then returns whether any record
     * changed. It runs in the background and is restarted whenever the cache service connects, the
     * cache broadcasts LOADED, or a new playlist arrives.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, as startCacheSync does. doInBackground reads the
         * playlist and both services through it.
         */
        Audio319270 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            AudioItem item;
            String url;

            // With no playlist or no bound cache service the walk is skipped and false is
            // returned, so onPostExecute does nothing.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network policies are read once per run. When caching is disallowed,
                // fileExists below is always false, so every downloaded flag in the list is
                // cleared.
                boolean allowCaching = NetworkPolicy.isCachingAllowed();
                boolean allowDownloads = NetworkPolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service plays a different list, AudioItem.empty() replaces the
                    // service's track in every isSameTrack comparison. The isCurrentTrack marking
                    // further down only applies when sameList is true.
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i=0; i<count; ++i) {
                        // Checked once per item, so a cancel from onStop ends the walk at the next
                        // item.
                        if (isCancelled()) {
                            break;
                        }

                        item = activity.playlist.itemAt(i);

                        if (item == null) {
                            continue;
                        }

                        url = item.url;
                        boolean isCurrentTrack = item.isSameTrack(currentItem);

                        // Reconciles records already flagged as downloaded. For example, a record
                        // with hasFile whose file was deleted gets setDownloaded(false) and marks
                        // the run as changed.
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.hasFile) {
                                boolean fileExists = allowCaching && activity.cachedFileExists(cacheItem.filename);
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = allowCaching && activity.cachedFileExists(cacheItem.filename);
                                if (fileExists) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A download left QUEUED is queued again when downloads are allowed,
                            // but only for remote, non-live items.
                            if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.streamInfo.isLive()) {
                                    activity.audioCacheService.queueDownload(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!sameList || !isCurrentTrack)) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // The current track's record takes its state from the service: STREAMING
                        // or PLAYING while playing, PAUSED while paused.
                        if (sameList && isCurrentTrack) {
                            CacheItem.CacheState state;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                // A current track that is neither playing nor paused keeps its
                                // record untouched.
                                continue;
                            }
                            activity.audioCacheService.setState(url, state);
                            result = true;
                        }
                    }
                } else {
                    // Without the playback service only the file reconciliation runs. Playback
                    // states are left as they are.
                    int count = activity.playlist.size();
                    for (int i=0; i<count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        item = activity.playlist.itemAt(i);
                        if (item == null) {
                            continue;
                        }

                        url = item.url;
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.hasFile) {
                                boolean fileExists = allowCaching && activity.cachedFileExists(cacheItem.filename);
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    // A flagged record whose file is still present needs no
                                    // change, so it skips setting result.
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = allowCaching && activity.cachedFileExists(cacheItem.filename);
                                if (fileExists) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            result = true;
                        }
                    }
                }
            }
            // Boxes the flag for onPostExecute. true means at least one cache record was changed.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only for a run that changed something and was not cancelled, and
            // only while the recycler exists.
            boolean done = ((Boolean) result).booleanValue();
            if (!isCancelled() && done && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * A null or empty filename, or no bound cache service, counts as no file. Otherwise the name
     * is resolved through the service's cache path and checked on disk.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    // Context menu handling ------------------------------------------------------------------ //
    @Override
    public void onTrackContextMenu(ContextMenu menu, int itemIndex) {
        // Rows outside the playlist get no menu at all.
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }

        // Every entry uses the row index as its item id and a number as its group.
        // onContextItemSelected reads the index back from getItemId and picks the action by group:
        // 1 ringtone, 2 notification sound, 3 alarm, 4 share, 6 track info, 11–19 cache and player
        // actions.
        AudioItem item = playlist.itemAt(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Setting a ringtone is offered only on devices with a phone radio; hasPhoneRadio counts a
        // missing TelephonyManager as having one.
        if (ringtoneEnabled && hasPhoneRadio()) {
            menu.add(
                    1,
                    itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(
                    2,
                    itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(
                    3,
                    itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(
                    4,
                    itemIndex, 0, R.string.audio_context_menu_share);
        }

        // Cache and player entries (groups 11 to 19), each where its handler in
        // onContextItemSelected acts.
        if (item != null) {
            // A row is current only when the service plays this playlist, has a track, and that
            // track matches this row's item.
            boolean isCurrent = isPlayingThisPlaylist() && audioService.hasTrack()
                    && item.isSameTrack(audioService.getCurrentItem());
            // Without a cache service the state reads as NONE and cached as false, which leaves
            // only the play entry.
            CacheItem.CacheState cacheState = audioCacheService != null
                    ? audioCacheService.getCacheItem(item.url).state : CacheItem.CacheState.NONE;
            boolean downloading = cacheState == CacheItem.CacheState.QUEUED
                    || cacheState == CacheItem.CacheState.DOWNLOADING;
            boolean cached = audioCacheService != null && audioCacheService.isCached(item.url);
            // Download entries appear only for remote, non-live tracks that are neither cached nor
            // already queued or downloading.
            if (item.isRemote() && !item.streamInfo.isLive() && !cached && !downloading) {
                menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
            }
            if (downloading) {
                menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
            }
            // A row that is not current can be played. A current paused row offers resume, a
            // current playing row offers pause, and every current row gets stop and reset
            // progress.
            if (!isCurrent) {
                menu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
            } else if (audioService.isPaused()) {
                menu.add(15, itemIndex, 0, R.string.audio_context_menu_resume);
            }
            if (isCurrent && audioService.isPlaying()) {
                menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
            }
            if (isCurrent) {
                menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                menu.add(18, itemIndex, 0, R.string.audio_context_menu_reset_progress);
            }
            if (cached) {
                menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    // Overloaded methods and event handlers ------------------------------------------------- //
    @Override
    public void onTrackClick(int adapterIndex) {
        // Negative positions are ignored, for example -1 from an adapter position that no longer
        // exists.
        if (adapterIndex < 0) {
            return;
        }
        playTrack(adapterIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent intent;
        int id = view.getId();
        // Play hands this screen's playlist to the service and starts it at the list's current
        // index, or 0 without a playlist. Without a bound service nothing happens.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                intent.putExtra("com.teldeto.alikibanewsong.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.teldeto.alikibanewsong.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list, prev and next go to the service. Otherwise
            // only the list's own cursor moves and the rows are redrawn to show it.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.previousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.nextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two orders using the saved preference, not the list's
            // field, as the current value.
            if (getSavedShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, reading the current mode from
            // preferences.
            switch (getSavedRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the ad load from onCreate once the base class signals a delayed ad load.
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item in each submenu to match the saved preferences every time the menu
        // is shown.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int itemId = getSavedShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleModeMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // ONE_TRACK maps to the single item and ALL_TRACKS to the all item. Anything else
                // leaves the off item checked.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatModeMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Both managed dialogs are built once here. onPrepareDialog fills or triggers them on each
        // showDialog.
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState reach its child views later.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null
                );
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                                // recording the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case PROGRESS_DIALOG_ID:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and clears the pending item.
                // removeDialog then discards the dialog so the next request builds a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task there is nothing to cancel, and the dialog is
                        // left to close normally.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is forced into the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested earlier
        // starts here, now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels the running fetch and drops the pending item and the service reference before
        // the base class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list's scroll position, playback state and current index are stored on every pause
        // so refreshPlaylistView can restore them.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Fills the info dialog only while it is meant to be shown and its view exists.
                // Each call rewrites every row from the trackInfo fields.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // A missing or empty title shows the track_has_no_title string.
                        text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    int visibility;

                    // Each optional field has a heading, a divider line and a text. All three are
                    // made visible together when the value is non-empty and hidden together
                    // otherwise, so no empty heading is left.
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        visibility = View.VISIBLE;
                        if (artistHeading != null) {
                            artistHeading.setVisibility(visibility);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(visibility);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (artistHeading != null) {
                            artistHeading.setVisibility(visibility);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(visibility);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(visibility);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        visibility = View.VISIBLE;
                        if (albumHeading != null) {
                            albumHeading.setVisibility(visibility);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(visibility);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (albumHeading != null) {
                            albumHeading.setVisibility(visibility);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(visibility);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(visibility);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        visibility = View.VISIBLE;
                        if (yearHeading != null) {
                            yearHeading.setVisibility(visibility);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(visibility);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (yearHeading != null) {
                            yearHeading.setVisibility(visibility);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(visibility);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(visibility);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        visibility = View.VISIBLE;
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(visibility);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(visibility);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(visibility);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(visibility);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(visibility);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        visibility = View.VISIBLE;
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(visibility);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(visibility);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(visibility);

                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after preparation rather than before the dialog's content is laid
                            // out. It is only restored when a description exists.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        visibility = View.GONE;
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(visibility);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(visibility);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(visibility);
                        }
                    }
                }

                break;

            case PROGRESS_DIALOG_ID:
                // Showing the progress dialog is what starts the fetch. Context-menu group 6 sets
                // gettingTrackInfo first, and the item chosen here sets which task runs.
                AudioItem item = gettingTrackInfo;
                // A missing item ends the fetch with an error toast, posted to run on the UI
                // thread after this callback.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                        Audio319270.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        });
                    }
                    break;
                }

                // For a live stream, the stream url is passed to the metadata task unless it is
                // the url that last failed. In that case the dialog opens at once with empty
                // station info.
                if (item.streamInfo.isLive()) {
                    String html = item.url;
                    if (isNewHtml(html)) {
                        gettingTrackInfo = item;

                        // The listener keeps a url whose stats page failed, and the error runnable
                        // closes the progress dialog with a toast.
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(
                                new Audio319270ShoutcastListener(this, item), new Audio319270TrackInfoError(this));
                        trackInfoTask = task;
                        task.execute(html);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Non-live tracks are read by the tag task, either from an asset file
                    // descriptor or from the url.
                    gettingTrackInfo = item;

                    // Tags show through the callback; a song without tags through the fallback; a
                    // song that cannot be read ends in the error toast.
                    TagReaderTask task = new TagReaderTask(new Audio319270TrackInfoCallback(this, item),
                            new Audio319270TrackInfoFallback(this, item), new Audio319270TrackInfoError(this));
                    // An asset path gets the playlist's folder prefixed when there is one; for
                    // example, folder "music" and url "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        trackInfoTask = task;
                        try {
                            String url = item.url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            task.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG_ID);
                                        Toast.makeText(Audio319270.this, R.string.error_unable_to_open_asset, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }

                break;
        }
    }

    /**
     * The fetch is over: the info dialog opens on the new info from its top.
     */
    void refreshTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfo = null;
        trackInfoScrollY = 0;
    }

    /**
     * True only for a non-null url that differs from lastBadHtml. For example, with lastBadHtml
     * "x", "x" gives false and "y" gives true.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(Audio319270.this.lastBadHtml);
    }

    /**
     * May be called from a task callback, so every UI change is posted to the handler. The pending
     * task and item are cleared right away so a rotation does not restart the fetch.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);

                    // Null or the empty() value means no station info: the title stays plain and
                    // the station row is hidden.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String sep = System.getProperty("line.separator");
                        // A station name is appended after two line separators. Title "Song" and
                        // name "Radio" give "Song", a blank line, then "Radio".
                        trackInfoTitle = info.getName().length() > 0 ? item.title + sep + sep + info.getName() : item.title;
                        trackInfoShoutcast = info.describe(Audio319270.this);
                    }

                    // Artist, album and year are blanked so their rows hide. The description comes
                    // from the playlist item, and the dialog opens scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewHtml(item.url);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_NUMBER:
                // Each ringtone type retries setRingtone with the row index saved before the
                // request. An empty grant array counts as refusal.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND_PERMISSION_REQUEST_NUMBER:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND_PERMISSION_REQUEST_NUMBER:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared whatever the outcome, including unknown codes passed to the
        // base class.
        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react on restart. The manager's status decides between
        // expanding again from resources and reloading the saved file with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio319270_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change; onPause resets
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only when a fetch is running, so onCreate can treat its
        // presence as a pending request.
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable(GETTING_INFO, gettingTrackInfo);
        }

        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_SCROLL, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_DESCR, trackInfoDescription);

        // Menu and playlist flags and the status line go into the bundle so onCreate restores them
        // without asking the manager again.
        savedInstanceState.putBoolean(START_PROGRESS, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_ACTION_REFRESH, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        Intent intent;

        super.onStart();

        // The preferred player type is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The service is bound with its START action. bindRequested blocks a second bind before
        // onServiceConnected sets serviceBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent("com.teldeto.alikibanewsong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.teldeto.alikibanewsong.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound takes the return value of bindService, so a failed bind is retried on the
        // next start and is not unbound in onStop.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts are received through the local broadcast manager only, with one
        // filter for the five service actions.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.teldeto.alikibanewsong.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.teldeto.alikibanewsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.teldeto.alikibanewsong.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.teldeto.alikibanewsong.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.teldeto.alikibanewsong.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // A LOADED broadcast from the cache restarts the cache sync through
        // AudioCacheServiceReceiver.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.teldeto.alikibanewsong.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Results of the ringtone service come back as RINGTONE_SET or ERROR and are shown as
        // toasts.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.teldeto.alikibanewsong.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.teldeto.alikibanewsong.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // The playlist manager's load, expand, save and error results drive
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.teldeto.alikibanewsong.Audio319270.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.teldeto.alikibanewsong.Audio319270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.teldeto.alikibanewsong.Audio319270.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.teldeto.alikibanewsong.Audio319270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.teldeto.alikibanewsong.Audio319270.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the controls in line with whatever the service is doing, or shows the idle state
        // when it is not yet bound.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when leaving the screen unless the manager is already
        // saving.
        if (playlistExpandable && !Audio319270_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds when a bind was merely requested too, since bindService was already called. The
        // flags are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped so later updates look them up again.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner from the refresh item and clears any deferred start.
        stopRefreshAnimation();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio319270_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Event handlers and utility methods for options menu ----------------------------------- //
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Returning from the system write-settings screen continues the stored ringtone
            // request only when the permission is now granted and a request is still pending.
            // Otherwise the pending pair is cleared.
            case WRITE_SETTINGS_REQUEST_NUMBER:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionItemId != -1) {
                        handleStoragePermission(permissionRequestCode, permissionItemId);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionItemId = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isTheme(this, "material");
    }

    // Event handlers for menu items ---------------------------------------------------------- //
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean processed = true;

        switch (item.getItemId()) {
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio319270.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Refresh stores the list position, then asks the manager to expand the playlist again
            // from resources; the spinner starts inside expandPlaylist.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Sharing prefers the service's now-playing text and, when the item allows it, its
            // url. Without a playing service it describes the list's current track, and with no
            // text at all it falls back to the app's default text.
            case R.id.share:
                String description = "";
                String url;

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlaying();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.shouldShowUrl()) {
                            url = currentItem.url;
                            if (description.length() > 0) {
                                url = " " + url;
                            }
                            description += url;
                        }
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    description = describeNowPlaying(playlist.currentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppText.get(this, defaultTextRes));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                break;

            // Shuffle and repeat items return false where marked, so the base class's handler also
            // runs for them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                processed = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                processed = false;
                break;
        }

        // Items not handled here, or marked unprocessed, go on to the base class.
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the "listening to" line for one item. A titled item gets its album, artist and year
     * in parentheses, joined by commas, followed by the url when the item allows it. An untitled
     * item falls back to its url or to an empty string.
     */
    private String describeNowPlaying(AudioItem item) {
        String album;
        boolean hasAlbum;
        String artist;
        boolean hasArtist;
        String description = "";
        String year;
        boolean hasYear;
        String listeningText;

        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    listeningText = item.url;
                } else {
                    listeningText = description;
                }
            } else {
                listeningText = item.title;

                album = item.album;
                artist = item.artist;
                year = item.year;

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                // Only the parts present are used. Title "Song", album "A" and year "1999" without
                // an artist give "Song (A, 1999)", and a year alone gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    listeningText += " (";
                    if (hasAlbum) {
                        listeningText += album;
                        if (hasArtist) {
                            listeningText += ", " + artist;
                        }
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasArtist) {
                        listeningText += artist;
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                }

                if (item.shouldShowUrl()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.url;
                }
            }
        } else {
            listeningText = description;
        }

        // The result always passes through the listening_to format string, even when listeningText
        // is empty.
        return getString(R.string.listening_to, listeningText);
    }

    // Event handlers and utility methods for context menus ----------------------------------- //
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // The item id carries the row index set in onTrackContextMenu. -1 means the item did not
        // come from that menu, and it goes to the base class.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1–3 need system write-settings access first. If it is missing, the user is
            // sent to the settings screen and the request resumes in onActivityResult; otherwise
            // the storage-permission step follows.
            case 1: // set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(
                                RINGTONE_PERMISSION_REQUEST_NUMBER,
                                itemIndex
                        );
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_NUMBER, itemIndex);
                    }
                }
                break;

            case 2: // set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(
                                NOTIFICATION_SOUND_PERMISSION_REQUEST_NUMBER,
                                itemIndex
                        );
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_NUMBER, itemIndex);
                    }
                }
                break;

            case 3: // set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(
                                ALARM_SOUND_PERMISSION_REQUEST_NUMBER,
                                itemIndex
                        );
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST_NUMBER, itemIndex);
                    }
                }
                break;

            // Shares the chosen row's description, falling back to the default text. A missing
            // playlist or item shows an error toast instead.
            case 4: // share
                if (shareEnabled) {
                    String messageText;
                    int errorMessageId;
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(itemIndex);
                        if (audioItem != null) {
                            String description = describeNowPlaying(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppText.get(this, defaultTextRes));
                            }
                            messageText = description;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorMessageId = R.string.error_no_playlist;
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Stores the item and shows the progress dialog. onPrepareDialog then starts the fetch
            // that fills the info dialog.
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemIndex);
                    if (audioItem != null) {
                        audioItem.streamInfo.isLive();
                        gettingTrackInfo = audioItem;
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                break;

            // Deletes the cached file through the bound cache service, or through a DELETE intent
            // to the cache service when it is not bound.
            case 19: // delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            intent = new Intent(
                                    "com.teldeto.alikibanewsong.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.teldeto.alikibanewsong.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling a download only works while the cache service is bound; otherwise nothing
            // happens.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.itemAt(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            // Queues a plain download for remote, non-live tracks, through the bound service or a
            // DOWNLOAD intent with autoplay off.
            case 12: // start download
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.streamInfo.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.url);
                        } else {
                            intent = new Intent(
                                    "com.teldeto.alikibanewsong.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.teldeto.alikibanewsong.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.teldeto.alikibanewsong.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Downloads and then plays. A PLAY intent for this row, this list's owner and the
            // manager's action prefix is wrapped in a pending intent and handed to the cache
            // service with the url.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.streamInfo.isLive()) {
                        // Each pending intent gets a fresh request code from IdGenerator, so the
                        // platform keeps the play intent and the load intent as separate pending
                        // intents instead of matching them to earlier ones.
                        int requestCode = IdGenerator.next();
                        PendingIntent pendingIntent;
                        Intent loadIntent;
                        intent = new Intent("com.teldeto.alikibanewsong.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.teldeto.alikibanewsong.extra.TRACK_INDEX", itemIndex);
                        intent.putExtra("com.teldeto.alikibanewsong.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.teldeto.alikibanewsong.extra.PLAYLIST_ID", playlist.ownerName);
                        }
                        intent.putExtra("com.teldeto.alikibanewsong.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio319270_PlaylistManager.getActionPrefix());

                        String trackTitle = audioItem.title;
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.teldeto.alikibanewsong.extra.TITLE", trackTitle);
                        }

                        // A second pending intent wraps a manager LOAD intent for the playlist
                        // file and travels inside the play intent.
                        loadIntent = Audio319270_PlaylistManager.createLoadIntent(this, "Audio319270_playlist.json");
                        pendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.teldeto.alikibanewsong.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                        pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, pendingIntent);
                            } else {
                                intent = new Intent(
                                        "com.teldeto.alikibanewsong.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.teldeto.alikibanewsong.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.teldeto.alikibanewsong.extra.AUTOPLAY", true);
                                intent.putExtra("com.teldeto.alikibanewsong.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // A null pending intent means playback cannot be arranged, and a toast
                            // reports it.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Play and resume both go through playTrack, which starts the service at this row.
            case 14:   // fall through
            case 15:
                playTrack(itemIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Reset progress seeks the service to 0 when it is on this list and the row is
            // playable, and zeroes the stored progress for the row's uri in the cache. Without the
            // service's list, only the stored progress is zeroed.
            case 18: // reset progress
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isPlayable(itemIndex)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(itemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.uriAt(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Pause and stop act only when the service holds this playlist and the row is
            // playable. Autoplay is turned off before the intent is sent.
            case 16: // pause
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isPlayable(itemIndex)) {
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isPlayable(itemIndex)) {
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the item as consumed, even when its guards skipped the
        // action.
        return true;
    }

    /**
     * True only when both exist and the service's playlist is the same playlist as this screen's,
     * by Playlist.isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean result;
        // Before API 23 writing system settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private SharedPreferences getPrefs() {
        // Named preferences shared across activities hold the shuffle and repeat modes. The
        // activity's own getPreferences store holds the list position and playback state.
        return getSharedPreferences("com.teldeto.alikibanewsong.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        // -1 (no row fully visible) is stored as 0, so the list restores to the top.
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == -1) {
            pos = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.currentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * If the refresh item exists, the spinner is shown now. Otherwise startProgressWhenReady is
     * set so onCreateOptionsMenu starts it once the menu is built.
     */
    private void startRefreshAnimation() {
        boolean result;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            result = false;
        } else {
            result = true;
        }
        startProgressWhenReady = result;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    // Playlist & track handling -------------------------------------------------------------- //
    private boolean hasPhoneRadio() {
        // A null TelephonyManager is counted as having a radio; only an explicit PHONE_TYPE_NONE
        // means no phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private Playlist.PlayOrder getSavedShuffleMode() {
        Playlist.PlayOrder mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key yields SEQUENTIAL. valueOf never returns null and throws for a stored
            // name that is no PlayOrder constant, so the fallback chain below runs only when the
            // preferences object is null.
            mode = Playlist.PlayOrder.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.PlayOrder.SEQUENTIAL.name()
                    )
            );
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playOrder;
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same scheme as the shuffle mode: OFF is the default, and the fallbacks are reached
            // only when preferences are unavailable.
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the order to the local list and to the service's list, updates the icon, stores the
     * preference, and toasts a non-empty message.
     */
    private void setPlaylistMode(Playlist.PlayOrder playlistMode, String message) {
        Playlist currentPlaylist;

        if (playlist != null) {
            playlist.playOrder = playlistMode;
            // Switching to SHUFFLE reshuffles the local list on each call.
            if (playlistMode == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.playOrder = playlistMode;
            if (playlistMode == Playlist.PlayOrder.SHUFFLE) {
                // The service's list is shuffled separately only when there is no local list or
                // when its tracks do not match the local list's.
                if (playlist == null || !currentPlaylist.matchesTracks(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service, the local list, the icon and the preferences in that order.
     * A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks the manager to load the JSON playlist file. maxAgeMillis is passed as the max-age
     * extra, and the outcome arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.teldeto.alikibanewsong.Audio319270.PlaylistManager.action.LOAD",
                null,
                this,
                Audio319270_PlaylistManager.class
        );
        intent.putExtra("com.teldeto.alikibanewsong.PlaylistManager.extra.FILENAME", "Audio319270_playlist.json");
        intent.putExtra("com.teldeto.alikibanewsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager saves whatever list it holds as current, so this list is set as current first
     * and the SAVE action sent afterwards.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.teldeto.alikibanewsong.Audio319270.PlaylistManager.action.SAVE",
                null,
                this,
                Audio319270_PlaylistManager.class
        );
        intent.putExtra("com.teldeto.alikibanewsong.PlaylistManager.extra.FILENAME", "Audio319270_playlist.json");
        Audio319270_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expansion starts from an empty playlist carrying the saved modes and owner name. The manager
     * fills it from the four resource arrays, saves it after expanding, and broadcasts EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.teldeto.alikibanewsong.Audio319270.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio319270_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = "Audio319270/playlist_800436_702461_319270";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playOrder = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerName = this.getClass().getName();
        Audio319270_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.teldeto.alikibanewsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio319270_track_files);
        intent.putExtra("com.teldeto.alikibanewsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio319270_track_titles);
        intent.putExtra("com.teldeto.alikibanewsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio319270_track_descriptions);
        intent.putExtra("com.teldeto.alikibanewsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio319270_track_types);
        intent.putExtra("com.teldeto.alikibanewsong.PlaylistManager.extra.FILENAME", "Audio319270_playlist.json");
        intent.putExtra("com.teldeto.alikibanewsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list there is nothing to hand over. Without a service list,
        // the new list is handed over without copying a track or state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match this screen's list, the current track
                // index is carried over only if both are the same playlist. A different playlist
                // leaves the service's list alone and returns early.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the playing item.
                    // Otherwise the playing item is searched in the new list, first as an item and
                    // then by url.
                    int trackIndex = servicePlaylist.currentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.sameTrack(
                                    servicePlaylist.itemAt(trackIndex),
                                    audioService.getCurrentItem()
                            )) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    // Track & player control and indication ------------------------------------------------- //
    private void refreshPlaylistView() {
        // Creates the adapter on the first call and afterwards swaps only its playlist, then
        // scrolls to the row saved by savePlaylistState.
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio319270
                    )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playback if requested
        if (playlist != null && audioService != null) {
            boolean playing;

            // A pending launch track plays when the service is prepared, or when it is paused on a
            // different list. For example, a service paused on this same list is not restarted.
            if (autoPlayTrack >= 0) {
                playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPrepared() ||
                        audioService.isPaused() && !playing) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPrepared() ||
                        audioService.isPaused() && !playing) {
                    playTrack(0);
                }
            } else {
                // With neither request pending, refreshPending is left untouched.
                return;
            }

            refreshPending = false;
        }
    }

    /**
     * Moves the list's cursor and, if the adapter has an item at that index, hands the list to the
     * service and sends a PLAY intent for the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? ((AudioItem) adapter.getItem(trackIndex)) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
            intent.putExtra("com.teldeto.alikibanewsong.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // When the service is not yet connected, the same PLAY intent is used to bind so
            // onServiceConnected finishes the update.
            if (serviceBound) {
                updateControls();
            } else {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Each blinker tick flips the current-time label between visible and invisible. It is started
     * while paused and stopped by stopBlinking.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                blinkVisible ? View.VISIBLE : View.INVISIBLE
                        );
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Refreshes the seek bar and current time from the service and reposts itself every 1000 ms
     * for as long as the service reports playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    // Service binding & connections ---------------------------------------------------------- //
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder gives a reference to the running service. A null result leaves the
            // playlist steps below skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateControls();

            if (audioService != null) {
                // Reconnecting to a paused service on this list restarts the blinking time label.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds this same playlist, its instance is adopted here
                // and in the adapter, so both sides share one list object. An empty or missing
                // service list is replaced by this screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A launch track or pending refresh is started now that the service exists, and
                // both requests are consumed.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Icons are redrawn from preferences rather than from the service.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioService audioService;

    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at its data file and asked to load this screen's cache
            // file. The first sync runs straight after.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.ensureLoaded("Audio319270_cache.dat");

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the cache request when the connection drops.
            cacheRequest = null;
        }
    };

    private AudioCacheService audioCacheService;

    /**
     * Reconciles the list with the cache; run again when the cache map or the list arrives, since
     * either may come after the service connects.
     */
    private void startCacheSync() {
        syncTask = new CacheSyncTask();
        syncTask.activity = Audio319270.this;
        syncTask.execute();
    }

    // Receivers ------------------------------------------------------------------------------ //
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Turns playback service broadcasts into control-bar updates. Broadcasts are ignored unless
     * the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.teldeto.alikibanewsong.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.teldeto.alikibanewsong.extra.STATE");
                intent.getIntExtra("com.teldeto.alikibanewsong.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws for any
                // other string.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the service's now-playing text and the pause button, stops
                    // blinking and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlaying());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped looks the seek bar up again if needed, resets progress, shows the
                    // play button and blanks the title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateControls();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so per-track indicators follow the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.teldeto.alikibanewsong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.teldeto.alikibanewsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.teldeto.alikibanewsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.teldeto.alikibanewsong.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A text arriving while the service is
                // stopped is replaced by "" unless the title already reads no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.teldeto.alikibanewsong.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title; a broadcast without a
                // message changes nothing.
                String errMsg = intent.getStringExtra("com.teldeto.alikibanewsong.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A finished cache load can change which files count as cached, so the sync runs
            // again.
            startCacheSync();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.teldeto.alikibanewsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                AudioItem item = intent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM);
                int type = intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                // The broadcast must carry the audio item, since its title is read. The toast
                // combines it with the label for the type, such as ringtone.
                showToast(getString(R.string.ringtone_set, item.title, getSetTypeLabel(type)));
            } else if ("com.teldeto.alikibanewsong.SetRingtoneService.ERROR".equals(action)) {
                showToast(intent.getStringExtra(SetRingtoneService.ERROR_MESSAGE));
            }
        }
    }

    /**
     * Turns playlist manager results into screen updates. LOADED and EXPANDED adopt the manager's
     * current list, NOT_LOADED falls back to expanding from resources, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playTrack;
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.PlayOrder playOrder;
            Playlist pmPlaylist;

            if ("com.teldeto.alikibanewsong.Audio319270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The new list goes straight to the service only when the service is bound and
                // either holds no list or holds this same playlist.
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    playTrack = false;
                } else {
                    playTrack = true;
                }

                repeatMode = getSavedRepeatMode();
                playOrder = getSavedShuffleMode();

                pmPlaylist = Audio319270_PlaylistManager.getCurrentPlaylist();
                if (pmPlaylist != null) {
                    // The manager's list becomes this screen's list, with the saved repeat and
                    // shuffle modes applied before it reaches the service and the adapter.
                    playlist = pmPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    startCacheSync();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // A freshly loaded list is written back through the manager; the expanded
                    // branch skips this because expansion already saves.
                    savePlaylist();

                    if (playTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    updateControls();

                    // If the service is paused on the list just loaded, the time label starts
                    // blinking.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.teldeto.alikibanewsong.Audio319270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved file could be loaded, the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.teldeto.alikibanewsong.Audio319270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    playTrack = false;
                } else {
                    playTrack = true;
                }

                repeatMode = getSavedRepeatMode();
                playOrder = getSavedShuffleMode();

                pmPlaylist = Audio319270_PlaylistManager.getCurrentPlaylist();
                if (pmPlaylist != null) {
                    playlist = pmPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    startCacheSync();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }

                // The spinner stops after expansion whether or not the manager had a list to
                // return.
                stopRefreshAnimation();
            } else if ("com.teldeto.alikibanewsong.Audio319270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.teldeto.alikibanewsong.Audio319270.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                String statusString = intent.getStringExtra("com.teldeto.alikibanewsong.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        // Only an expansion error has a visible effect here: the spinner is
                        // stopped. Load and save errors are ignored.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // User interface modification ------------------------------------------------------------ //
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service is playing this screen's list; in every
        // other case the play button shows.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon, ONE_TRACK uses the repeat-one icon. ONE_TRACK
     * and ALL_TRACKS are tinted with the active colour, OFF with the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                    ));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp
                    ));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                    ));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                    ));
                    color = inactiveColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon tinted inactive. SHUFFLE keeps the button's current
     * drawable and only tints it active.
     */
    private void updateShuffleIcon(Playlist.PlayOrder playOrder) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (playOrder) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp
                    ));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp
                    ));
                    color = inactiveColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The seek bar is looked up on every call. Without a service on this list the bar is disabled
     * and zeroed, the title reads no_track and blinking stops.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is shown only if no title is displayed yet or the
                    // current one is no_track, so an error message is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlaying());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // While playing, progressUpdater starts after one second and keeps reposting
                    // itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each update. Only touch changes seek, and only
                // while the service is on this list; the time label follows the finger either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int seekPosition,
                                                          boolean fromTouch) {
                                if (fromTouch && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(seekPosition);
                                    }
                                    setCurrentTime(TimeFormat.format(seekPosition));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void stopBlinking() {
        // Without a blinker or a time label there is nothing to stop. Otherwise the label is left
        // visible so it never stays hidden mid-blink.
        if (blinker == null) {
            return;
        }

        if (currentTimeView == null) {
            return;
        }

        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private void setTrackTitle(String nowPlaying) {
        // The text is recorded in statusText even when the view cannot be found, so the state
        // checks elsewhere still see it.
        statusText = nowPlaying;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(nowPlaying);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means the swatch has no background colour, and the control bar keeps its existing
        // background.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    private void applyToolbarColors(int color) {
        int themeRes;
        // -1 derives the active colour as the contrast colour of the toolbar theme. Any other
        // value is used as given.
        if (color == -1) {
            themeRes = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.activeColor = ThemeUtils.getContrastColor(
                        ThemeUtils.getThemedContext(this, themeRes)
                );
            }
        } else {
            activeColor = color;
        }

        // Inactive starts equal to active and becomes a theme tint of it when the toolbar theme
        // resolves.
        this.inactiveColor = this.activeColor;
        themeRes = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.inactiveColor = ThemeUtils.getTintColor(
                    ThemeUtils.getThemedContext(this, themeRes),
                    activeColor
            );
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
        // retint them when a mode is active.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Maps the three RingtoneManager types to their label strings and throws
     * IllegalArgumentException for any other value.
     */
    private String getSetTypeLabel(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Stores the pending request, then asks to open the system screen for this app's
     * write-settings access. Negative or cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int code, int adapterIndex) {
        permissionRequestCode = code;
        permissionItemId = adapterIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.teldeto.alikibanewsong"));
                                // The outcome returns through onActivityResult under
                                // WRITE_SETTINGS_REQUEST_NUMBER.
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_NUMBER);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                });
    }

    /**
     * Stores the pending request, then sets the ringtone at once if storage writing is already
     * granted. Otherwise it requests the permission, first explaining why when the platform asks
     * for a rationale.
     */
    private void handleStoragePermission(final int code, final int adapterIndex) {
        permissionRequestCode = code;
        permissionItemId = adapterIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored code (1–3), which
                                        // onRequestPermissionsResult maps back to a ringtone type.
                                        ActivityCompat.requestPermissions(
                                                Audio319270.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // With the permission granted, the code picks the ringtone type and the pending pair
            // is cleared straight away.
            switch (code) {
                case RINGTONE_PERMISSION_REQUEST_NUMBER:
                    setRingtone(adapterIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_PERMISSION_REQUEST_NUMBER:
                    setRingtone(adapterIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND_PERMISSION_REQUEST_NUMBER:
                    setRingtone(adapterIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // OK and Cancel share one click listener that switches on the button value; dismissing
        // without a button goes to the cancel listener.
        builder.setMessage(message)
                .setPositiveButton(R.string.ok, clickListener)
                .setNegativeButton(R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Refuses with a toast when external storage is not mounted, when there is no playlist or no
     * valid item at the index, or when the item is a live stream. The refusal toasts name the
     * requested type.
     */
    private void setRingtone(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSetTypeLabel(type)
                    ),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.itemAt(itemIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        } else if (item.streamInfo.isLive()) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_live_stream,
                            getSetTypeLabel(type)
                    ),
                    Toast.LENGTH_LONG
            ).show();
            return;
        } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            // The ringtone service gets the item, the playlist folder and the type. Its result
            // comes back through SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.teldeto.alikibanewsong.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.teldeto.alikibanewsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.teldeto.alikibanewsong.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. Otherwise the single Toast is created on first use
        // and its text replaced on each later call.
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
}
