/*
 * Drives Audio319270_PlaylistManager with explicit intents, either through Host.run on a fresh
 * instance or by calling a built instance directly. Each outcome is read three ways: the
 * broadcasts in the log, the status stored in preferences through readStatus, and the JSON file in
 * the app's files directory. The manager's current playlist is static state set through
 * setCurrentPlaylist, so each test sets it before the intent that needs it. Because the status
 * persists, each check reads it right after the intent that sets it.
 */
package com.teldeto.alikibanewsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The playlist managers load, expand, save and cancel, keep their status in preferences and
 * broadcast the results. The three managers share the mechanism, so Audio319270's is driven here;
 * the other two are reached from their screens in OtherScreensTest.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The file the screen saves to and reloads, and the one most intents name.
     */
    private static final String FILE = "Audio319270_playlist.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private BroadcastLog log;

    @Before
    public void hear() throws Exception {
        // Made after the Host field exists, so it listens on the fresh LocalBroadcastManager.
        log = BroadcastLog.ofManager(Audio319270_PlaylistManager.getActionPrefix());
    }

    @Test
    public void screenLoadsExpandsSavesReloadsAndRefreshes() throws Exception {
        host.withScreenServices();
        ActivityController<Audio319270> controller = Robolectric.buildActivity(Audio319270.class).setup();
        Audio319270 screen = controller.get();
        host.runStartedServices();
        // First open: no file, so the manager reports NOT_FOUND, then expands five tracks from the
        // arrays and saves them.
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", log.take());
        assertEquals(PlaylistStatus.SAVED, Audio319270_PlaylistManager.readStatus(screen));
        assertEquals(5, rows(screen));

        // Stopping the screen makes the manager save once more.
        controller.stop();
        host.runStartedServices();
        assertEquals("[PLAYLIST_SAVED]", log.take());

        // Back on the screen, the saved list is what it shows: here one track shorter.
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Drops the fifth track, so a reload can be told from a new expand by its row count.
        json.getJSONArray("tracks").remove(4);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // Coming back starts a load of the edited file, which is followed by another save.
        controller.restart();
        host.runStartedServices();
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", log.take());
        assertEquals(4, rows(screen));

        // Refresh expands the list again from the arrays; its spinner runs until that is done.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // While expanding, the refresh item carries an action view, and it is cleared once the
        // expansion ends.
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
        host.runStartedServices();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", log.take());
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals(5, rows(screen));
    }

    @Test
    public void saveThenLoadGivesTheListBack() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio319270/saved", "Saved");
        // Non-default order, repeat mode and current index, to check that each one survives the
        // round trip.
        builder.playOrder = Playlist.PlayOrder.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = builder.fromResources(app, R.array.Audio319270_track_files, R.array.Audio319270_track_titles,
                R.array.Audio319270_track_descriptions, R.array.Audio319270_track_types).build();
        saved.setCurrentIndex(3);
        Audio319270_PlaylistManager.setCurrentPlaylist(saved);
        // Runs on a fresh IntentService instance and waits until it stops itself.
        host.run(intent(Audio319270_PlaylistManager.ACTION_SAVE, FILE));
        assertEquals("[PLAYLIST_SAVED]", log.take());
        assertEquals(PlaylistStatus.SAVED, Audio319270_PlaylistManager.readStatus(app));

        Audio319270_PlaylistManager.setCurrentPlaylist(null);
        host.run(intent(Audio319270_PlaylistManager.ACTION_LOAD, FILE));
        assertEquals("[PLAYLIST_LOADED]", log.take());
        assertEquals(PlaylistStatus.FRESH, Audio319270_PlaylistManager.readStatus(app));
        Playlist loaded = Audio319270_PlaylistManager.getCurrentPlaylist();
        // Besides matching, the loaded list keeps the fields checked below; for the id
        // "Audio319270/saved" the folder comes back as "Audio319270".
        assertTrue(loaded.matches(saved));
        assertEquals("Audio319270", loaded.folder);
        assertEquals(AudioItem.TYPE_LIVE, loaded.itemAt(4).type);
        assertEquals(Playlist.PlayOrder.SHUFFLE, loaded.playOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(3, loaded.currentIndex());

        // Nothing to save, or nowhere to save it.
        host.run(intent(Audio319270_PlaylistManager.ACTION_SAVE, null));
        Audio319270_PlaylistManager.setCurrentPlaylist(null);
        host.run(intent(Audio319270_PlaylistManager.ACTION_SAVE, FILE));
        assertEquals("[ERROR:ERROR_SAVING, ERROR:ERROR_SAVING]", log.take());
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio319270_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadRefusesStaleMissingAndUnnamedFiles() throws Exception {
        // An empty list saved only to get a valid file whose timestamp is rewritten below.
        Audio319270_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio319270/old", "Old").build());
        host.run(intent(Audio319270_PlaylistManager.ACTION_SAVE, FILE));
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Discards the save broadcast so later checks see only the loads.
        log.take();

        // Two days old, or from the future: stale against a day's limit.
        for (long timestamp : new long[]{System.currentTimeMillis() - 2 * DAY, System.currentTimeMillis() + DAY}) {
            // put replaces the timestamp on each pass: two days old, then one day ahead. Both fall
            // outside the one-day limit.
            Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
            Intent load = intent(Audio319270_PlaylistManager.ACTION_LOAD, FILE);
            // The age limit comes from the extra; without it, no age check is shown to apply.
            host.run(load.putExtra(Audio319270_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DAY));
            assertEquals("[PLAYLIST_NOT_LOADED:STALE]", log.take());
            assertEquals(PlaylistStatus.STALE, Audio319270_PlaylistManager.readStatus(app));
        }

        // The service's own load intent takes a list of any age.
        host.run(Audio319270_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("[PLAYLIST_LOADED]", log.take());
        // The id from the file shows the list really was loaded.
        assertEquals("Audio319270/old", Audio319270_PlaylistManager.getCurrentPlaylist().id);

        // A filename that names no file gives NOT_FOUND, while no filename at all gives an error.
        host.run(intent(Audio319270_PlaylistManager.ACTION_LOAD, "none.json"));
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", log.take());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio319270_PlaylistManager.readStatus(app));

        host.run(intent(Audio319270_PlaylistManager.ACTION_LOAD, null));
        assertEquals("[ERROR:ERROR_LOADING]", log.take());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio319270_PlaylistManager.readStatus(app));

        // A file that is no playlist is an error to each manager, not a load that never ends.
        Files.write(file.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        for (Class<?> manager : new Class<?>[]{Audio319270_PlaylistManager.class,
                Audio319301_PlaylistManager.class, Audio319325_PlaylistManager.class}) {
            // Builds the prefix from the class name: Audio319301_PlaylistManager gives
            // "com.teldeto.alikibanewsong.Audio319301.PlaylistManager.". Actions end in
            // "action.LOAD", and BroadcastLog listens under "broadcast.".
            String prefix = "com.teldeto.alikibanewsong." + manager.getSimpleName().replace('_', '.') + ".";
            BroadcastLog managerLog = BroadcastLog.ofManager(prefix);
            // The same filename extra key is sent to all three managers.
            host.run(new Intent(prefix + "action.LOAD", null, app, manager)
                    .putExtra(Audio319270_PlaylistManager.EXTRA_FILENAME, FILE));
            // The class name serves as the message, so a failure names the manager.
            assertEquals(manager.getSimpleName(), "[PLAYLIST_NOT_LOADED:ERROR_LOADING]", managerLog.take());
        }
    }

    @Test
    public void expandBuildsTheListFromTheArrays() throws Exception {
        // Expanding needs a current playlist; with none it fails, as the end of this test shows.
        Audio319270_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio319270/built", "Built").build());
        host.run(expand("built.json"));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", log.take());
        assertEquals(PlaylistStatus.SAVED, Audio319270_PlaylistManager.readStatus(app));
        // Reads the saved file on its own, separately from the manager's static list.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "built.json");
        Playlist built = file.readPlaylist(app);
        assertTrue(built.matches(Audio319270_PlaylistManager.getCurrentPlaylist()));
        assertEquals(5, built.size());
        // Index 4 is the live stream and index 3 a titled track, both taken from the arrays.
        assertEquals("https://example.com/radio/live", built.uriAt(4));
        assertEquals("Market Day", built.itemAt(3).title);

        // An empty filename expands without saving.
        host.run(expand(""));
        // An empty filename leaves the list expanded but unsaved, so the status stops at EXPANDED.
        assertEquals("[PLAYLIST_EXPANDED]", log.take());
        assertEquals(PlaylistStatus.EXPANDED, Audio319270_PlaylistManager.readStatus(app));

        Audio319270_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, the same intent reports ERROR_EXPANDING.
        host.run(expand("built.json"));
        assertEquals("[ERROR:ERROR_EXPANDING]", log.take());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio319270_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsTheRunningManager() throws Exception {
        Audio319270_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio319270/c", "C").build());
        // Saves a valid file, so a load that fails below fails only because of the cancel.
        host.run(intent(Audio319270_PlaylistManager.ACTION_SAVE, FILE));
        log.take();

        // Built without Host, so this one instance receives the cancel and then the handled
        // intents on the test thread.
        Audio319270_PlaylistManager manager = Robolectric.buildService(Audio319270_PlaylistManager.class).create().get();
        manager.onStartCommand(intent(Audio319270_PlaylistManager.ACTION_CANCEL, null), 0, 1);
        assertTrue(shadowOf(manager).isStoppedBySelf());
        // The file is there, yet the cancelled load reports no list.
        manager.onHandleIntent(intent(Audio319270_PlaylistManager.ACTION_LOAD, FILE));
        assertEquals("[ERROR:CANCELLED_LOADING]", log.take());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio319270_PlaylistManager.readStatus(app));
        manager.onHandleIntent(expand(FILE));
        assertEquals("[ERROR:CANCELLED_EXPANDING]", log.take());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio319270_PlaylistManager.readStatus(app));
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(action, null, app, Audio319270_PlaylistManager.class);
        // A null filename leaves the extra out altogether.
        return filename != null ? intent.putExtra(Audio319270_PlaylistManager.EXTRA_FILENAME, filename) : intent;
    }

    private Intent expand(String filename) {
        // The expand intent names the four track arrays and asks for a save afterwards; its
        // filename decides where the list is saved, or that it is not saved at all.
        return intent(Audio319270_PlaylistManager.ACTION_EXPAND, filename)
                .putExtra(Audio319270_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio319270_track_files)
                .putExtra(Audio319270_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio319270_track_titles)
                .putExtra(Audio319270_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio319270_track_descriptions)
                .putExtra(Audio319270_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio319270_track_types)
                .putExtra(Audio319270_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private static int rows(Audio319270 screen) {
        // Counts the adapter's items rather than the rows laid out on screen.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }
}
