/*
 * A base screen that subclasses fill in with their name, arrays, manager service class and
 * listeners. onCreate asks the manager service to load the saved file. The receiver then either
 * starts an expand from the arrays when loading failed, or takes the manager's playlist into the
 * adapter. Track info runs from the menu item to the progress dialog, then to a fetch task, then
 * to the static helpers that fill and show the info dialog. The trackInfo fields carry the fetched
 * values across a turn. The audio service is bound only between onStart and onStop.
 */
package com.teldeto.alikibanewsong;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

/**
 * A short song-list screen. Its list comes through its own playlist manager: the saved JSON file,
 * else the list expanded from the screen's arrays and saved. A tapped row plays through
 * AudioService, and "Track info" runs through the screen's own track-info classes, which reach
 * the screen through the static members below.
 */
abstract class SongListActivity extends AndromoActivity
        implements PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int PROGRESS_DIALOG_ID = 3;
    static final int TRACK_INFO_GROUP = 6;

    private static final String EXTRA_PREFIX = "com.teldeto.alikibanewsong.PlaylistManager.extra.";
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Compared with an item's url before stats are fetched; when they match, no request is made
     * and empty stats are shown.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Saved with the instance state, and cleared when the info dialog is closed by OK or
     * cancelled.
     */
    boolean showingTrackInfo;
    /**
     * The item picked from the context menu whose info is being fetched; it is null again once the
     * fetch ends or is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * The fetch that is running, kept so that the progress dialog's cancel or onDestroy can stop
     * it.
     */
    BackgroundTask trackInfoTask;

    Playlist playlist;
    /**
     * Null until the info dialog is first created; until then the static update helpers do
     * nothing.
     */
    private View trackInfoView;
    private PlaylistAdapter adapter;
    private AudioService audioService;
    /**
     * Holds bindService's result, so unbindService is only called after a bind that succeeded.
     */
    private boolean serviceBound;
    private LocalBroadcastManager broadcastManager;
    /**
     * Built while the activity is built, on the main thread, so runnables posted to it run on the
     * main thread.
     */
    private final Handler handler = new Handler();

    /** The screen's name, which names its asset folder and its playlist file. */
    abstract String screenName();

    abstract int titleRes();

    /** The screen's arrays: files, titles, descriptions and track types. */
    abstract int[] trackArrays();

    abstract Class<?> managerClass();

    abstract String managerPrefix();

    abstract Playlist managerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    abstract ShoutcastMetadataTask.PlaylistResultListener shoutcastListener(AudioItem item);

    abstract TrackInfoListener tagListener(AudioItem item);

    /** Shows a song that has no tags. */
    abstract Runnable noTagsRunnable(AudioItem item);

    /** Ends a fetch that failed. */
    abstract Runnable errorRunnable();

    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the not-loaded broadcast starts an expand. The loaded and expanded broadcasts
            // both take the manager's current playlist, and they are ignored while that playlist
            // is null.
            if ((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if (managerPlaylist() != null) {
                playlist = managerPlaylist();
                adapter.setPlaylist(playlist);
            }
        }
    };

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The weak reference may already be cleared, which leaves audioService null so that
            // taps are ignored.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleRes());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // After a turn the info dialog comes back with the same track's fields.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        }
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // There is no playlist yet, so the adapter shows no rows until a manager broadcast
        // supplies one.
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio319270);
        recycler.setAdapter(adapter);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Intent intent = new Intent(managerPrefix() + "action.LOAD", null, this, managerClass());
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilename());
        // Sends 86,400,000 ms, which is one day, as the MAX_AGE_MILLISECS extra.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", ONE_DAY_MILLISECS);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered in onStart and removed in onStop, so manager broadcasts reach the screen only
        // while it is started.
        broadcastManager.registerReceiver(managerReceiver, filter);
        serviceBound = bindService(new Intent(this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        broadcastManager.unregisterReceiver(managerReceiver);
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            // A fetch still running is cancelled and dropped when the screen is destroyed.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        super.onDestroy();
    }

    private String playlistFilename() {
        return screenName() + "_playlist.json";
    }

    /** Seeds the manager with an empty list of this screen, to fill from the arrays and save. */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = screenName() + "/playlist";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.ownerName = getClass().getName();
        setManagerPlaylist(builder.build());
        int[] arrays = trackArrays();
        Intent intent = new Intent(managerPrefix() + "action.EXPAND", null, this, managerClass());
        // These indexes must follow trackArrays' order: 0 is files, 1 titles, 2 descriptions and 3
        // track types.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrays[0]);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrays[1]);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrays[3]);
        // Uses the same file name that the LOAD request in onCreate sends.
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilename());
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    public void onTrackClick(int adapterIndex) {
        // Taps are ignored until the audio service is bound and a playlist has arrived, and also
        // for rows the playlist reports as not playable.
        if (audioService == null || playlist == null || !playlist.isPlayable(adapterIndex)) {
            return;
        }
        // The current index is set before the service is given the playlist, and the adapter is
        // redrawn at the end so that the bold title moves.
        playlist.setCurrentIndex(adapterIndex);
        audioService.setPlaylist(playlist);
        audioService.queueIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.playAction(), null, this, AudioService.class);
        intent.putExtra("com.teldeto.alikibanewsong.extra.TRACK_INDEX", adapterIndex);
        startService(intent);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int itemIndex) {
        AudioItem item = playlist != null ? playlist.itemAt(itemIndex) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The row index goes along as the menu item's id, and onContextItemSelected reads it
            // back from there.
            menu.add(TRACK_INFO_GROUP, itemIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items of other groups, and ids that give no item, go to the superclass.
        if (item.getGroupId() == TRACK_INFO_GROUP && playlist != null && playlist.itemAt(item.getItemId()) != null) {
            gettingTrackInfo = playlist.itemAt(item.getItemId());
            // showDialog calls onPrepareDialog each time, and that is where the fetch for
            // gettingTrackInfo starts.
            showDialog(PROGRESS_DIALOG_ID);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == TRACK_INFO_DIALOG_ID) {
            // Kept in a field so the static helpers can fill in the dialog's views after it has
            // been created.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
        }
        if (id == PROGRESS_DIALOG_ID) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                    }
                    gettingTrackInfo = null;
                    // Removing the dialog drops the cached one, so the next showDialog builds a
                    // new one.
                    removeDialog(PROGRESS_DIALOG_ID);
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** Preparing the progress dialog starts the fetch; the info dialog shows the fields. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Fills the views from the trackInfo fields, so after a turn a recreated dialog shows
            // the saved values.
            updateTrackInfoViews(this);
        } else if (id == PROGRESS_DIALOG_ID && gettingTrackInfo != null) {
            fetchTrackInfo(gettingTrackInfo);
        }
    }

    /**
     * A live stream's stats, unless its stats page failed before; else the song's tags. An answer
     * known at once is posted, so that it comes after the progress dialog shows and removes it.
     */
    private void fetchTrackInfo(final AudioItem item) {
        if (item.streamInfo.isLive()) {
            if (item.url.equals(lastBadHtml)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showTrackInfo(SongListActivity.this, item, ShoutcastInfo.empty());
                    }
                });
                return;
            }
            // The listener and the failure runnable both come from the subclass, and the running
            // task is kept for cancelling.
            ShoutcastMetadataTask task = new ShoutcastMetadataTask(shoutcastListener(item), errorRunnable());
            trackInfoTask = task;
            task.execute(item.url);
            return;
        }
        TagReaderTask task = new TagReaderTask(tagListener(item), noTagsRunnable(item), errorRunnable());
        trackInfoTask = task;
        // A non-asset item passes its url as a string, while an asset passes a file descriptor
        // from the playlist's folder; folder "rock" and url "a.mp3" give "rock/a.mp3".
        if (!item.isAsset()) {
            task.execute(item.url);
            return;
        }
        try {
            task.execute(getAssets().openFd(playlist.folder + "/" + item.url));
        } catch (IOException e) {
            // The task never started, so it is dropped, and the error runnable is posted so it
            // runs after the progress dialog has shown.
            trackInfoTask = null;
            handler.post(errorRunnable());
        }
    }

    /** Shows a live stream's stats: what it plays under its title, and the stats as text. */
    static void showTrackInfo(SongListActivity owner, AudioItem item, ShoutcastInfo info) {
        // The progress dialog is removed first, then resetTrackInfo clears the previous track's
        // artist, album and year so those sections stay hidden for a stream.
        owner.removeDialog(PROGRESS_DIALOG_ID);
        resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // This is an identity check against the shared empty value; for example, title "Radio" and
        // name "Song A" give "Radio", two line breaks, then "Song A".
        if (info != ShoutcastInfo.empty() && info.getName().length() > 0) {
            String sep = System.getProperty("line.separator");
            owner.trackInfoTitle = item.title + sep + sep + info.getName();
        }
        if (info != ShoutcastInfo.empty()) {
            owner.trackInfoShoutcast = info.describe(owner);
        }
        owner.trackInfoDescription = item.description;
        // Fills the views now when the dialog already exists; on the first show, onPrepareDialog
        // fills them after the dialog is created.
        updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        refreshTrackInfoDisplay(owner);
        owner.showDialog(TRACK_INFO_DIALOG_ID);
    }

    static void resetTrackInfo(SongListActivity owner) {
        owner.trackInfoTitle = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = "";
    }

    /** Puts the fields into the info dialog, hiding each section that has no value. */
    static void updateTrackInfoViews(SongListActivity owner) {
        View view = owner.trackInfoView;
        // Null before the info dialog has ever been created.
        if (view == null) {
            return;
        }
        String title = owner.trackInfoTitle;
        ((TextView) view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0
                ? title : owner.getString(R.string.track_has_no_title));
        showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, owner.trackInfoArtist);
        showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, owner.trackInfoAlbum);
        showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, owner.trackInfoYear);
        showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, owner.trackInfoShoutcast);
        showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text,
                owner.trackInfoDescription);
    }

    private static void showSection(View view, int headingId, int lineId, int textId, String value) {
        // A null or empty value hides the heading, the line and the text together.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) view.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /** The fetch is over: the info dialog shows from its top. */
    static void refreshTrackInfoDisplay(SongListActivity owner) {
        // With the task and the item cleared, a later prepare of the progress dialog that has no
        // item starts no fetch.
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
        if (owner.trackInfoView != null) {
            owner.trackInfoView.scrollTo(0, 0);
        }
    }
}
