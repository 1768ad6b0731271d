/*
 * Loads, expands and saves playlists one request at a time on the service's worker thread, and
 * reports each outcome as a local broadcast. A status is kept in a field and mirrored to shared
 * preferences, so other components can poll it through readStatus, isLoading and isSaving. A load
 * publishes its result as the static currentPlaylist. Expand and save both read currentPlaylist,
 * so they depend on an earlier load or an explicit setCurrentPlaylist. Cancel requests are acted
 * on in onStartCommand on the main thread, which flips volatile flags that the worker checks after
 * each long step.
 */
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

public class Audio319301_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names share actionPrefix, while the intent extras use the shorter
	 * extraPrefix, so a receiver must read extras through these exact keys.
	 */
	private static final String
		actionPrefix = "com.teldeto.alikibanewsong.Audio319301.PlaylistManager.",
		extraPrefix = "com.teldeto.alikibanewsong.PlaylistManager.",
		actionLoad = actionPrefix + "action.LOAD",
		actionCancel = actionPrefix + "action.CANCEL",
		actionSave = actionPrefix + "action.SAVE",
		actionExpand = actionPrefix + "action.EXPAND",

		prefsName = "com.teldeto.alikibanewsong.Audio319301.PlaylistManager",

		broadcastPlaylistLoaded = actionPrefix + "broadcast.PLAYLIST_LOADED",
		broadcastPlaylistNotLoaded = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED",
		broadcastPlaylistSaved = actionPrefix + "broadcast.PLAYLIST_SAVED",
		broadcastPlaylistExpanded = actionPrefix + "broadcast.PLAYLIST_EXPANDED",
		broadcastError = actionPrefix + "broadcast.ERROR",

		prefsStatusKey = "STATUS",
		extraFilename = extraPrefix + "extra.FILENAME",
		extraMaxAge = extraPrefix + "extra.MAX_AGE_MILLISECS",
		extraStatus = extraPrefix + "extra.STATUS",
		extraExpand = extraPrefix + "extra.SAVE_AFTER_EXPANDING",
		extraPlaylistId = extraPrefix + "extra.PLAYLIST_ID",
		extraFilesId = extraPrefix + "extra.FILES_RES_ID",
		extraTitlesId = extraPrefix + "extra.TITLES_RES_ID",
		extraDescriptionsId = extraPrefix + "extra.DESCRIPTIONS_RES_ID",
		extraTrackTypesId = extraPrefix + "extra.TRACK_TYPES_RES_ID"
	;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist survives between service instances; load and expand replace it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return actionPrefix;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
	 * when maxAge > 0; an intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(actionLoad, null, context, Audio319301_PlaylistManager.class);
		intent.putExtra(extraFilename, filename);
		intent.putExtra(extraMaxAge, 0L);
		return intent;
	}

	/**
	 * The field is updated before the preferences, so broadcastError still reports the new status
	 * when no preferences or editor are available; commit writes synchronously, so a later
	 * readStatus sees the value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		final SharedPreferences.Editor e = prefs.edit();
		if (e == null) {
			return;
		}
		e.putString(prefsStatusKey, status.name());
		e.commit();
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored text is not
	 * an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(prefsStatusKey)) {
			status = PlaylistStatus.valueOf(prefs.getString(prefsStatusKey, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		switch (status) {
			case EXPANDING :
			case LOADING : {
				return true;
			}
			default : {
				return false;
			}
		}
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		switch (status) {
			case EXPANDING :
			case SAVING : {
				return true;
			}
			default : {
				return false;
			}
		}
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public Audio319301_PlaylistManager() {
		super("Audio319301_PlaylistManager");
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (actionLoad.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(extraFilename);
			// When the extra is missing, 86400000 ms (one day) is the freshness limit.
			final long maxAge = intent.getLongExtra(extraMaxAge, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after the load, whether it came from the flag or from
			// onStartCommand/onDestroy marking the file or builder cancelled, so a cancelled run
			// never publishes its playlist.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null)  {
				if (playlist != null)  {
					onPlaylistLoad(filename, playlist);
				}
				return;
			}
			// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
			// ERROR_LOADING, so receivers can tell why nothing loaded.
			final Intent msg = new Intent();
			msg.setAction(broadcastPlaylistNotLoaded);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			msg.putExtra(extraStatus, status.name());
			msg.putExtra(extraFilename, filename);
			broadcastManager.sendBroadcast(msg);
		}
		else if (actionExpand.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A local snapshot, so reassigning the static field during this run does not change
			// the source.
			final Playlist source = currentPlaylist;

			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String sourceId = source.id;
			final boolean saveAfterExpanding;
			Playlist newPlaylist = null;
			final Resources resources = getResources();
			// Each resource id defaults to 0 when the sender omits it.
			final int filesId = intent.getIntExtra(extraFilesId, 0);
			final int titlesId = intent.getIntExtra(extraTitlesId, 0);
			final int descriptionsId = intent.getIntExtra(extraDescriptionsId, 0);
			final int trackTypesId = intent.getIntExtra(extraTrackTypesId, 0);
			final String filename = intent.getStringExtra(extraFilename);
			// An empty filename disables the save. A null filename does not: "".equals(null) is
			// false, so with the flag set savePlaylist runs and ends with ERROR_SAVING.
			saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(extraExpand, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			}
			else if (source != null && resources != null) {
				// Stored in a field so onStartCommand or onDestroy can cancel it while tracks are
				// being added.
				playlistBuilder = new Playlist.PlaylistBuilder(source.id, source.name);
				if (playlistBuilder != null) {
					final String[]
					 files = resources.getStringArray(filesId),
					 titles = resources.getStringArray(titlesId),
					 descriptions = resources.getStringArray(descriptionsId),
					 trackTypes = resources.getStringArray(trackTypesId)
					;
					playlistBuilder.title = source.title;
					playlistBuilder.author = source.author;
					playlistBuilder.description = source.description;
					playlistBuilder.version = source.version;
					newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
			// Checked after building, because a cancel during addTracks or build must not be
			// reported as success.
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceId);
				return;
			}

			// AudioService is given the source playlist; only afterwards does onPlaylistExpand
			// make the new one current, and the optional save writes the new one.
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(source);
				onPlaylistExpand(newPlaylist);
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourceId);
			}
		}
		else if (actionSave.equals(action)) {
			// Saves whatever is current; a null playlist or a missing filename makes savePlaylist
			// report ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(extraFilename);
			savePlaylist(playlist, filename);
		}
		else if (actionCancel.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * The playlist becomes current before the broadcast goes out, so a receiver calling
	 * getCurrentPlaylist sees it.
	 */
	private void onPlaylistLoad(String filename, Playlist newPlaylist) {
		final Intent msg = new Intent();
		msg.setAction(broadcastPlaylistLoaded);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = newPlaylist;
		msg.putExtra(extraFilename, filename);
		msg.putExtra(extraPlaylistId, newPlaylist.id);
		broadcastManager.sendBroadcast(msg);
	}

	private void onPlaylistExpand(Playlist newPlaylist) {
		if (newPlaylist == null) {
			return;
		}
		final Intent msg = new Intent();
		msg.setAction(broadcastPlaylistExpanded);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = newPlaylist;
		msg.putExtra(extraPlaylistId, newPlaylist.id);
		broadcastManager.sendBroadcast(msg);
	}

	/**
	 * SAVING is set again here because the expand path arrives with status EXPANDED; while the
	 * status is SAVING, onDestroy leaves the file alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent msg = new Intent();
			msg.setAction(broadcastPlaylistSaved);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			msg.putExtra(extraFilename, filename);
			broadcastManager.sendBroadcast(msg);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns null when the file is cancelled, has an error, is stale or is missing, each with its
	 * own status. A cancel without an error leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null) {
			return null;
		}
		try {
			// The time is taken before load, so the time spent loading does not add to the age.
			final long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (playlistFile.isCancelled() || playlistFile.hasError()) {
				if (playlistFile.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			final long age = now - playlistFile.timestamp;
			// Example: maxAge 86400000 and a timestamp 90000000 ms before now give age 90000000 >
			// maxAge, so the status is STALE. A timestamp in the future gives a negative age,
			// which is also stale.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = playlistFile.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Always includes the current status; the filename and playlist id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent msg = new Intent();
		msg.setAction(broadcastError);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(extraStatus, status.name());
		if (filename != null) {
			msg.putExtra(extraFilename, filename);
		}
		if (playlistId != null) {
			msg.putExtra(extraPlaylistId, playlistId);
		}
		broadcastManager.sendBroadcast(msg);
	}

	@Override public void onDestroy() {
		// A file that is being saved is not marked cancelled, so a write already under way is not
		// cut off.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isAddingTracks() || playlistBuilder.isBuilding())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the running job. The cancel intent still goes to super and reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent == null? "" : intent.getAction();
		if (actionCancel.equals(action)) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
