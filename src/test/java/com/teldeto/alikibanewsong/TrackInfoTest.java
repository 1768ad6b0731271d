/*
 * Tests the row menu's Track info entry: tags read from a song file or asset, and listener
 * statistics fetched from a live stream's server. A loopback HTTP server answers the stats page
 * with replies the test queues, one per expected request, and records each request's User-Agent.
 * The fetch runs off the main thread, so trackInfo polls in real time while idling the main looper
 * until the progress dialog is gone, then returns the info dialog or null. The static helpers that
 * save a playlist, start the screen and pick menu entries are also used by RingtoneTest.
 */
package com.teldeto.alikibanewsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Ids of the screen's managed dialogs, looked up through getDialogById.
     */
    private static final int INFO = 2;
    private static final int PROGRESS = 3;

    private HttpServer server;
    private String stream;
    /** The answers of the stats page, one per request: status and body. */
    private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
    /**
     * The User-Agent of every request the server received, in order; its size counts the requests.
     */
    private final BlockingQueue<String> agents = new LinkedBlockingQueue<>();
    /**
     * Counted down once to release a held reply; hold, which is read on the server thread, decides
     * whether the handler waits for it.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    private volatile boolean hold;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back when the stream URL
        // is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Requests for the stats page on the stream's host and port arrive here; the stream path
        // itself is never served.
        server.createContext("/7.html", exchange -> {
            // String.valueOf records a missing header as the text null instead of failing.
            agents.add(String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
            try {
                if (hold) {
                    answer.await();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Each request takes the next queued reply. With none queued, remove throws and the
            // request fails, so tests queue exactly as many replies as the requests they expect.
            Object[] reply = answers.remove();
            // ISO-8859-1 gives one byte per character, so the declared length matches what is
            // written.
            byte[] body = ((String) reply[1]).getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders((Integer) reply[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The stream address points at this same server, and only its stats page is ever
        // requested.
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The description is always the title plus " notes", which the description checks in the info
     * dialog rely on.
     */
    static JSONObject track(String type, String url, String title) throws Exception {
        return new JSONObject().put("type", type).put("url", url).put("title", title)
                .put("description", title + " notes");
    }

    /** Saves the list where the screen's playlist manager loads it, starts the screen and lays out its rows. */
    static Audio319270 startScreen(Host host, JSONObject... tracks) throws Exception {
        JSONObject json = new JSONObject()
                .put("timestamp", System.currentTimeMillis() - 1000)
                .put("id", "Audio319270/playlist_800436_702461_319270")
                .put("folder", "Audio319270")
                .put("tracks", new JSONArray(Arrays.asList(tracks)));
        // Written before the screen starts, because the playlist is read while the screen sets up.
        Files.write(new File(host.app.getFilesDir(), "Audio319270_playlist.json").toPath(),
                json.toString().getBytes(StandardCharsets.UTF_8));
        Audio319270 screen = Robolectric.buildActivity(Audio319270.class).setup().get();
        host.runStartedServices();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 2000 pixels makes a child view for every row, which
        // the menu and click helpers read by index; the assertion checks that none is missing.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        assertEquals(tracks.length, recycler.getChildCount());
        return screen;
    }

    /** Long-presses the row: the context menu's list. */
    static ListView menu(Audio319270 screen, int row) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // The long press must be handled, and the dialog it shows becomes the latest one.
        assertTrue(recycler.getChildAt(row).performLongClick());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Picks the row's context menu entry with that text. */
    static void pick(Audio319270 screen, int row, String entry) {
        // Toasts are cleared first, so later checks see only what this pick caused.
        ShadowToast.reset();
        ListView menu = menu(screen, row);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (entry.equals(menu.getAdapter().getItem(i).toString())) {
                // Position and id are both the index; fail is reached only if no entry's text
                // matches exactly.
                menu.performItemClick(null, i, i);
                return;
            }
        }
        fail("No context menu entry " + entry);
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls in real time for up to ten seconds, sleeping 5 ms and idling the main looper each
        // round so results posted from background threads get delivered.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            Host.idle();
        }
    }

    /** Picks "Track info": the progress dialog shows until the fetch ends; returns the info dialog, if any. */
    private static Dialog trackInfo(Audio319270 screen, int row) throws Exception {
        pick(screen, row, "Track info");
        // The progress dialog must be showing straight after the pick.
        assertTrue(shadowOf(screen).getDialogById(PROGRESS) instanceof ProgressDialog);
        waitFor(() -> shadowOf(screen).getDialogById(PROGRESS) == null);
        Dialog info = shadowOf(screen).getDialogById(INFO);
        // No info dialog means the fetch failed, and tests then look for the toast instead.
        if (info != null) {
            assertTrue(info.isShowing());
            info.dismiss();
            // Robolectric prepares a managed dialog only when it creates it, Android on each show:
            // the next one is made afresh.
            screen.removeDialog(INFO);
        }
        return info;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A view the dialog hides reads as null, so tests check absent fields with assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The bundled song tagged Demo Band, New Songs, 2025. */
    static byte[] song(Host host) throws Exception {
        try (InputStream in = host.app.getAssets().open("Audio319270/long_road_home.mp3")) {
            // The whole asset as bytes, to compare against the copies the screen makes.
            return Playlist.PlaylistFile.readAll(in);
        }
    }

    private static File file(Host host, String name, byte[] bytes) throws Exception {
        File file = new File(host.app.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void trackInfoShowsTagsOfASongAndStatsOfALiveStream() throws Exception {
        Host host = new Host().withScreenServices();
        Audio319270 screen = startScreen(host,
                track("asset", "long_road_home.mp3", "Long Road Home"),
                track("live", stream, "Live Radio"));
        // Paused, the song's time blinks; track info leaves that, and the Refresh item's icon, as they were.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // Sources now last sixty seconds, so the paused song cannot end while the dialogs run.
        host.runStartedServices();
        screen.findViewById(R.id.pause).performClick();
        host.runStartedServices();

        Dialog info = trackInfo(screen, 0);
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // Idling one blink interval must flip the time's visibility, showing that blinking went on
        // through the dialog.
        ShadowLooper.idleMainLooper(Blinker.INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        assertNotEquals(shown, time.getVisibility());
        // No action view is left on Refresh after the fetch.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals("Long Road Home", text(info, R.id.title_text));
        assertEquals("Demo Band", text(info, R.id.artist_text));
        assertEquals("New Songs", text(info, R.id.album_text));
        assertEquals("2025", text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("Long Road Home notes", text(info, R.id.description_text));

        // From 3,1,9,50,7,128 the dialog shows 3 listeners, 7 unique, a peak of 9, a maximum of 50
        // and 128 kbps; the text after the sixth comma, its own comma included, becomes the
        // current song.
        answers.add(new Object[]{200, "<html><body>3,1,9,50,7,128,Song A, Part 2</body></html>"});
        info = trackInfo(screen, 1);
        // The stats request identifies itself with this User-Agent.
        assertEquals("Mozilla/5.0", agents.remove());
        String sep = System.lineSeparator();
        assertEquals("Live Radio" + sep + sep + "Song A, Part 2", text(info, R.id.title_text));
        assertEquals("Stream is online" + sep + "Listeners: 3 (7 unique)" + sep + "Peak listeners: 9" + sep
                + "Max listeners: 50" + sep + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.artist_text));
        assertNull(text(info, R.id.year_text));
        assertEquals("Live Radio notes", text(info, R.id.description_text));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void liveStreamFailuresToastAndOnlyBadPagesAreNotAskedAgain() throws Exception {
        Host host = new Host().withScreenServices();
        int closedPort;
        // Binding and then closing a socket yields a port that nothing listens on, so connecting
        // to it fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String down = "http://127.0.0.1:" + closedPort + "/stream";
        Audio319270 screen = startScreen(host, track("live", stream, "Live Radio"), track("live", down, "Down"));

        // An HTTP error is not kept: the next request asks the server again.
        answers.add(new Object[]{404, "gone"});
        // A 404 gives a toast and leaves lastBadHtml unset, so the same stream is fetched again
        // next time.
        assertNull(trackInfo(screen, 0));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(screen.lastBadHtml);
        // A page that is not stats is kept, and then shows the info without asking.
        answers.add(new Object[]{200, "<html><body>busy</body></html>"});
        // A 200 page without stats is remembered in lastBadHtml; the next pick shows the plain
        // info without a request, which is why the server saw only two requests.
        assertNull(trackInfo(screen, 0));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals(stream, screen.lastBadHtml);
        Dialog info = trackInfo(screen, 0);
        assertEquals("Live Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(2, agents.size());
        // A server that cannot be reached is kept too.
        assertNull(trackInfo(screen, 1));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals(down, screen.lastBadHtml);

        // Cancelling the progress dialog drops the answer that comes after.
        hold = true;
        answers.add(new Object[]{200, "<html><body>3,1,9,50,7,128,Late</body></html>"});
        pick(screen, 0, "Track info");
        // The task is taken before cancelling so that its end can be awaited.
        AsyncTask<?, ?, ?> task = screen.trackInfoTask;
        shadowOf(screen).getDialogById(PROGRESS).cancel();
        // Releasing the reply now makes it arrive after the cancel, and neither a dialog nor a
        // toast may follow.
        answer.countDown();
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(shadowOf(screen).getDialogById(PROGRESS));
        assertNull(shadowOf(screen).getDialogById(INFO));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void tagsComeFromId3v1WhenThereIsNoId3v2AndUnreadableSongsToast() throws Exception {
        Host host = new Host().withScreenServices();
        // 400 zero bytes whose last 128 form an ID3v1 tag at offset 272: TAG, then title, artist
        // and album each padded with spaces to 30 bytes, then a four-byte year; the remaining
        // bytes stay zero.
        byte[] v1 = new byte[400];
        byte[] tag = ("TAG" + String.format("%-30s%-30s%-30s%-4s", "Old Title", "Old Band", "Old Album", "1999"))
                .getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tag, 0, v1, 400 - 128, tag.length);
        Audio319270 screen = startScreen(host,
                track("file", file(host, "v1.mp3", v1).getPath(), "Old"),
                track("file", file(host, "plain.mp3", new byte[400]).getPath(), "Plain"),
                track("file", new File(host.app.getFilesDir(), "missing.mp3").getPath(), "Missing"),
                track("asset", "missing.mp3", "Missing asset"));

        Dialog info = trackInfo(screen, 0);
        assertEquals("Old Band", text(info, R.id.artist_text));
        assertEquals("Old Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));

        // All-zero bytes carry no tag, so only the playlist's title and description show, and
        // there is no toast.
        info = trackInfo(screen, 1);
        assertEquals("Plain", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        assertNull(text(info, R.id.year_text));
        assertEquals("Plain notes", text(info, R.id.description_text));
        assertNull(ShadowToast.getLatestToast());

        // A missing file gives the fetch failure toast, while a missing asset fails earlier with
        // its own message.
        assertNull(trackInfo(screen, 2));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(trackInfo(screen, 3));
        assertEquals("Unable to open the track", ShadowToast.getTextOfLatestToast());
    }
}
