/*
 * Drives the Audio319301 and Audio319325 screens end to end. Each test opens a screen, lets Host
 * run the service intents it starts, and then checks the manager broadcasts, the rows shown, and
 * the playback broadcasts. The track-info dialog is reached through each row's context menu. start
 * binds the screen services, makes every media source report a 60000 ms length, and listens to
 * AudioService. The second test serves a stats page from a local HTTP server and points one stream
 * at a port with no listener. The info lookup finishes off the main thread, so trackInfo polls
 * until the dialog or a toast appears. The tall h1000dp qualifier lets the recycler lay out every
 * row the tests touch.
 */
package com.teldeto.alikibanewsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The screens Audio319301 and Audio319325 show their lists through their own playlist
 * managers, play a tapped track through AudioService, and show track info through their own
 * track-info classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class OtherScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built with the test instance and before the logs in start, so they register with its fresh
     * LocalBroadcastManager.
     */
    private final Host host = new Host();
    private BroadcastLog player;
    /**
     * Set by open and used to recreate the screen.
     */
    private ActivityController<? extends SongListActivity> controller;

    @Before
    public void start() throws Exception {
        host.withScreenServices();
        // Each data source reports a 60000 ms duration and no preparation delay, so playback can
        // reach Playing without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Records AudioService's state and now-playing changes along with the state or text each
        // one carries.
        player = new BroadcastLog("com.teldeto.alikibanewsong.broadcast.", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED");
    }

    @Test
    public void audio319301ExpandsItsListPlaysAndShowsTags() throws Exception {
        // Made before the screen opens, so it hears the broadcasts that opening causes.
        BroadcastLog manager = BroadcastLog.ofManager(Audio319301_PlaylistManager.getActionPrefix());
        Audio319301 screen = open(Audio319301.class);
        // With no saved file the manager reports NOT_FOUND, then expands the list from its arrays
        // and saves it, which is why the file exists below.
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", manager.take());
        assertEquals(PlaylistStatus.SAVED, Audio319301_PlaylistManager.readStatus(screen));
        assertTrue(new File(app.getFilesDir(), "Audio319301_playlist.json").exists());
        assertEquals("First Light", text(row(screen, 0).findViewById(R.id.track_row_title)));
        assertEquals("River Song", text(row(screen, 1).findViewById(R.id.track_row_title)));

        row(screen, 1).performClick();
        // The click starts AudioService, and running the started intents delivers the play intent
        // to the bound instance.
        host.runStartedServices();
        // Checked with endsWith because earlier playback broadcasts may come first; the last two
        // must be the new text and then Playing.
        assertTrue(player.take().endsWith("NOW_PLAYING_TEXT_CHANGED:River Song, STATE_CHANGED:Playing]"));

        Dialog info = trackInfo(screen, 1);
        assertEquals("River Song", text(info.findViewById(R.id.title_text)));
        assertEquals("Demo Band", text(info.findViewById(R.id.artist_text)));
        assertEquals("Hits", text(info.findViewById(R.id.album_text)));
        assertEquals("2023", text(info.findViewById(R.id.year_text)));

        // Turned, the screen's info dialog comes back (Android shows it again; Robolectric's
        // dialogs are not kept, so the test does) with the same fields.
        SongListActivity turned = controller.recreate().get();
        turned.showDialog(SongListActivity.TRACK_INFO_DIALOG_ID);
        // The dialog is read from the new activity's shadow, because the old instance's dialogs
        // are gone.
        info = shadowOf(turned).getDialogById(SongListActivity.TRACK_INFO_DIALOG_ID);
        assertEquals("River Song", text(info.findViewById(R.id.title_text)));
        assertEquals("Demo Band", text(info.findViewById(R.id.artist_text)));
    }

    @Test
    public void audio319325LoadsItsSavedListAndShowsEachKindOfTrackInfo() throws Exception {
        // Port 0 lets the system pick a free loopback port; a backlog of 0 means the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The only page served. The asserts below show its fields 12, 40, 100, 9 and 128 returned
        // as listeners, peak, max, unique and bitrate, and Night Show returned as what the stream
        // plays.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,Night Show</body></html>".getBytes(StandardCharsets.UTF_8);
            // The length is known in advance, so the body is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            File plain = new File(app.getFilesDir(), "plain.mp3");
            // 300 zero bytes: a file that exists but carries no tags.
            Files.write(plain.toPath(), new byte[300]);
            String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            String down;
            // The socket only reserves a free port. It is closed on leaving the block, so down
            // points at a port where nothing listens.
            try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                down = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
            }
            // Six tracks, whose indexes are the positions used below: an asset with tags, an
            // untagged file, a live stream with stats, a file that does not exist, a bundled asset
            // that does not exist, and a stream that cannot be reached.
            Playlist saved = new Playlist.PlaylistBuilder("Audio319325/playlist", "Saved").addTracks(
                    new String[]{"night_drive.mp3", plain.getPath(), live, new File(app.getFilesDir(), "lost.mp3").getPath(),
                            "missing.mp3", down},
                    new String[]{"Night Drive", "Plain", "Live", "Lost", "Missing", "Down"}, new String[]{"", "", "", "", "", ""},
                    new String[]{AudioItem.TYPE_ASSET, AudioItem.TYPE_FILE, AudioItem.TYPE_LIVE, AudioItem.TYPE_FILE,
                            AudioItem.TYPE_ASSET, AudioItem.TYPE_LIVE})
                    .build();
            // Saved before opening, so the manager loads this list instead of expanding its
            // arrays.
            new Playlist.PlaylistFile(saved).save(app, "Audio319325_playlist.json");
            BroadcastLog manager = BroadcastLog.ofManager(Audio319325_PlaylistManager.getActionPrefix());
            Audio319325 screen = open(Audio319325.class);
            assertEquals("[PLAYLIST_LOADED]", manager.take());
            // FRESH is the status a successful load leaves.
            assertEquals(PlaylistStatus.FRESH, Audio319325_PlaylistManager.readStatus(screen));
            // Row 3 shows this file's own title, which proves the rows came from the saved list.
            assertEquals("Lost", text(row(screen, 3).findViewById(R.id.track_row_title)));

            row(screen, 0).performClick();
            host.runStartedServices();
            assertTrue(player.take().endsWith("NOW_PLAYING_TEXT_CHANGED:Night Drive, STATE_CHANGED:Playing]"));

            Dialog info = trackInfo(screen, 0);
            assertEquals("Demo Band", text(info.findViewById(R.id.artist_text)));
            assertEquals("Classics", text(info.findViewById(R.id.album_text)));
            assertEquals("2018", text(info.findViewById(R.id.year_text)));

            // A song without tags shows its title alone.
            info = trackInfo(screen, 1);
            assertEquals("Plain", text(info.findViewById(R.id.title_text)));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

            // A live stream shows what it plays and its server's stats.
            info = trackInfo(screen, 2);
            String sep = System.getProperty("line.separator");
            // The stream's title, a blank line, and then the title the stats page gives.
            assertEquals("Live" + sep + sep + "Night Show", text(info.findViewById(R.id.title_text)));
            assertEquals("Stream is online" + sep + "Listeners: 12 (9 unique)" + sep + "Peak listeners: 40" + sep
                    + "Max listeners: 100" + sep + "Bitrate: 128 kbps", text(info.findViewById(R.id.shoutcast_text)));

            // A song that cannot be read: no info dialog, a toast instead.
            assertNull(trackInfo(screen, 3));
            // The toast's text is taken from the app's string resource.
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // A missing bundled song, and a stream whose stats page failed, asked again: the answer
            // known at once also removes the progress dialog.
            assertNull(trackInfo(screen, 4));
            assertNull(trackInfo(screen, 5));
            // The second request for the same stream shows its dialog, whose title text is the
            // track title alone.
            assertEquals("Down", text(trackInfo(screen, 5).findViewById(R.id.title_text)));
        } finally {
            // Stops at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    private <T extends SongListActivity> T open(Class<T> screenClass) throws Exception {
        // setup takes the screen through create, start and resume, and the services it starts are
        // queued.
        controller = Robolectric.buildActivity(screenClass).setup();
        // Runs the queued intents, so the manager's broadcasts have arrived before the screen is
        // returned.
        host.runStartedServices();
        return screenClass.cast(controller.get());
    }

    private static View row(SongListActivity screen, int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that was not laid out, which would
        // throw here.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Closes the info dialog if it shows, picks "Track info" from the row's context menu, and
     * waits for the info dialog, or for a toast (then null); the progress dialog is removed by then.
     */
    private static Dialog trackInfo(SongListActivity screen, int position) throws Exception {
        // A dialog still open from an earlier call is first closed with its positive button, so
        // the loop below cannot take it for the new answer.
        Dialog shown = shadowOf(screen).getDialogById(SongListActivity.TRACK_INFO_DIALOG_ID);
        if (shown != null && shown.isShowing()) {
            shadowOf(shown).clickOn(android.R.id.button1);
            Host.idle();
        }
        // Toast count before the request; any rise means the lookup failed.
        int toasts = ShadowToast.shownToastCount();
        row(screen, position).performLongClick();
        // The long click opens the row's context menu as the latest dialog, and its first item
        // must be the track-info entry.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.audio_context_menu_track_info),
                menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        // Polls for up to 10 s with 5 ms sleeps, idling the main looper so the background lookup's
        // result reaches the screen.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            Host.idle();
            Dialog info = shadowOf(screen).getDialogById(SongListActivity.TRACK_INFO_DIALOG_ID);
            if (info != null && info.isShowing() || ShadowToast.shownToastCount() > toasts) {
                // Whichever answer came, the progress dialog must already be gone.
                assertNull(shadowOf(screen).getDialogById(SongListActivity.PROGRESS_DIALOG_ID));
                return info != null && info.isShowing() ? info : null;
            }
        }
        throw new AssertionError("Track info neither showed nor failed");
    }
}
