/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a playlist
 * file, expanding the current playlist with tracks from string-array resources, and saving it back
 * to a file. Each step records its PlaylistStatus both in a field and in private shared
 * preferences, so other components can poll it through the static isLoading, isExpanding, isSaving
 * and isRunning helpers. Results go out as local broadcasts that carry the filename, the playlist
 * id or the status name. The loaded or expanded playlist is kept in a static field, so expanding
 * or saving only works after a load or after setCurrentPlaylist. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the running file or builder so the worker sees
 * the cancellation.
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

public class Audio319270_PlaylistManager extends IntentService {
	/**
	 * All action and broadcast names share this prefix; the EXTRA_ keys use their own shorter
	 * prefix.
	 */
	public static String getActionPrefix() { return "com.teldeto.alikibanewsong.Audio319270.PlaylistManager."; }
	
	public static final String ACTION_LOAD      = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND    = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE      = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL    = getActionPrefix() + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED      = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR               = getActionPrefix() + "broadcast.ERROR";
	
	public static final String PREFS_NAME                    = "com.teldeto.alikibanewsong.Audio319270.PlaylistManager";
	
	public static final String EXTRA_FILENAME                = "com.teldeto.alikibanewsong.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS       = "com.teldeto.alikibanewsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS                  = "com.teldeto.alikibanewsong.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID            = "com.teldeto.alikibanewsong.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID           = "com.teldeto.alikibanewsong.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.teldeto.alikibanewsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID      = "com.teldeto.alikibanewsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID             = "com.teldeto.alikibanewsong.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.teldeto.alikibanewsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives each service instance and is shared with the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile, like the fields below, because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;
	/**
	 * Kept in a field so a cancel arriving on the main thread can mark the load or save that is
	 * running.
	 */
	private volatile Playlist.PlaylistFile fileStorage;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcastManager;
	
	public Audio319270_PlaylistManager() {
		super("Audio319270_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A file operation is marked cancelled here unless the status is SAVING, so a save that is
		// still running is left to finish.
		if (status != PlaylistStatus.SAVING && fileStorage != null && (fileStorage.isLoading() || fileStorage.isSaving()))
			fileStorage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isAddingTracks() || playlistExpander.isBuilding()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
		        setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Callers using createLoadIntent pass 0, which switches off the age check in
				// loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// one day
				if (filename == null || "".equals(filename)) {
			        setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// A cancelled file here counts as cancelled, because loadPlaylist reads the file
				// only when isCancelled() is false.
				if (cancelled || (fileStorage != null && fileStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
			        setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null); 
				} else if (playlist == null) {
					Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra(EXTRA_STATUS, status.name());
					bcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bcast);
				} else if (playlist != null) {
					Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_LOADED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is set before the broadcast, so receivers calling
					// getCurrentPlaylist already get the new one.
					currentPlaylist = playlist;
					bcast.putExtra(EXTRA_FILENAME, filename);
					bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
		        setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistForExpansion = currentPlaylist;
				if (playlistForExpansion == null) {
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlistForExpansion.id;
				Playlist expandedPlaylist = null;
				// All four resource ids are needed, since 0 is never a valid resource id and
				// getStringArray throws for an id that does not exist.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename with the flag set still
				// reaches savePlaylist, which reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
			        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId); 
					return;
				} else if (playlistForExpansion != null) {
					Resources res = getResources();
					if (res != null) {
						// Kept in a field so onStartCommand and onDestroy can cancel the build
						// while it runs.
						playlistExpander = new Playlist.PlaylistBuilder(playlistForExpansion.id, playlistForExpansion.title);
						if (playlistExpander != null) {
							final String[] fileList = res.getStringArray(filesResId); 
							final String[] titleList = res.getStringArray(titlesResId); 
							final String[] descriptionList = res.getStringArray(descriptionsResId); 
							final String[] trackTypeList = res.getStringArray(trackTypesResId); 
							playlistExpander.files = playlistForExpansion.filesResId;
							playlistExpander.titles = playlistForExpansion.titlesResId;
							playlistExpander.descriptions = playlistForExpansion.descriptionsResId;
							playlistExpander.trackTypes = playlistForExpansion.trackTypesResId;
							expandedPlaylist = playlistExpander.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
						}
					}
				}
				// A cancellation seen after building wins over any result, so a partly built
				// playlist is never published.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
			        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId); 
				} else if (expandedPlaylist != null) {
			        setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlistForExpansion);
					if (expandedPlaylist != null) {
						Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the static one before the broadcast, and
						// the save below writes the same object.
						currentPlaylist = expandedPlaylist;
						bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(bcast);
					}
					// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING, and sends its own broadcast.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				} else { 
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId); 
				}
			} else if (ACTION_SAVE.equals(action)) {
		        setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds; if it is null or the filename is
				// missing, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so the running job can be
		// flagged at once. The cancel intent is still passed to super, and in onHandleIntent it
		// does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) { 
			cancelled = true;
			if (fileStorage != null)
				fileStorage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component right after this
	 * one sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws if the stored name matches no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS))
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expansion can end in
	 * a save.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True while a load, an expansion or a save is under way.
	 */
	static boolean isRunning(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null unless the file loaded without cancellation or error and is fresh enough; every
	 * failure leaves its reason in the status. For example, with maxAge one day and a timestamp
	 * two days before startTime, age exceeds maxAge, so the status becomes STALE. A timestamp
	 * later than startTime gives a negative age and also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		fileStorage = new Playlist.PlaylistFile();
		if (fileStorage != null) {
			try {
				long startTime = System.currentTimeMillis();
				fileStorage.load(this, filename);
				// A cancelled load changes no status here, and onHandleIntent then records
				// CANCELLED_LOADING.
				if (!fileStorage.isCancelled() && !fileStorage.hasError()) {
					long age = startTime - fileStorage.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
				        result = fileStorage.readPlaylist(this);
				        setStatus(PlaylistStatus.FRESH);
				        // AudioService is told about the playlist before onHandleIntent stores it
				        // and sends the LOADED broadcast.
				        AudioService.onPlaylistLoaded(result);
					}
				} else if (fileStorage.hasError()) {
			        setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
		        setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A successful save returns early, so the error steps at the end run only for invalid input or
	 * an IOException.
	 */
	private void savePlaylist(Playlist expandedPlaylist, String filename) {
		if (!(expandedPlaylist == null || filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			fileStorage = new Playlist.PlaylistFile(expandedPlaylist);
			if (fileStorage == null)
				return;
			try {
				fileStorage.save(this, filename);
		        setStatus(PlaylistStatus.SAVED);

		        Intent bcast = new Intent();
	        	bcast.setAction(BROADCAST_PLAYLIST_SAVED);
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(bcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null); 
	}
	
	/**
	 * The status name is always attached, so receivers can tell the kinds of failure apart;
	 * filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bcast);
	}
	
	/**
	 * Builds an explicit ACTION_LOAD intent aimed at this service class for the given filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio319270_PlaylistManager.ACTION_LOAD, null, context, Audio319270_PlaylistManager.class);
		intent.putExtra(Audio319270_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio319270_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);	// A max age of 0 disables the staleness check
		return intent;
	}
}
