/*
 * Robolectric tests that drive the Audio319270 screen's track context menu against a local HTTP
 * server, checking what the cache services broadcast, store on disk and show as notifications.
 * setUp serves a 4.4 MB random song that can be held after its first part, an HTML page and an
 * unserved url, then resets static state with newProcess. start writes a playlist of those urls,
 * binds the audio and cache services, records broadcasts into heard and atProgress, and opens the
 * screen. longPress, pick and assertMenu then act on rows by menu group id, and await waits for
 * other threads while idling the main looper.
 */
package com.teldeto.alikibanewsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The offline cache, reached from the track context menu of the first screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the cache broadcasts; the receiver strips it so heard holds short names such as
     * DOWNLOADED.
     */
    private static final String CACHE = "com.teldeto.alikibanewsong.AudioCache.broadcast.";
    private static final String PROGRESS = "com.teldeto.alikibanewsong.FileDownloader.broadcast.PROGRESS";
    /**
     * Group ids of the context menu items; find matches items by group, not by item id.
     */
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, RESET = 18, DELETE = 19;
    /** Over 4 MB, so the downloader reports progress (every 2 MB) twice. */
    private static final byte[] SONG = new byte[4400000];
    /**
     * This is half of SONG and past the 2097152-byte first progress report, so when gate holds the
     * answer, one report has already arrived.
     */
    private static final int FIRST_PART = 2200000;

    static {
        // A fixed seed gives the same song bytes on every run.
        new Random(7).nextBytes(SONG);
    }

    private HttpServer server;
    /** The song's answer waits here after its first part. */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private String song, page, lost;
    private Host host;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio319270> screen;
    private Audio319270 activity;
    /**
     * The broadcasts heard: action names, "STATUS " and the state for STATUS_CHANGE, and for ERROR
     * its file and message.
     */
    private final List<String> heard = new ArrayList<>();
    /** The download notification as it was at each progress report. */
    private final List<Notification> atProgress = new ArrayList<>();

    @Before
    public void setUp() throws IOException, ReflectiveOperationException {
        // Port 0 takes any free port; the real one is read back to build the urls.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is announced even when the body is held, so the downloader knows its
            // total, which the first test checks as EXTRA_PROGRESS_MAX.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, FIRST_PART);
                // Flushing pushes the first part to the client before the wait, so progress can be
                // reported while the answer is held.
                out.flush();
                // The wait gives up after 10 seconds, and the rest is sent either way.
                gate.await(10, TimeUnit.SECONDS);
                out.write(SONG, FIRST_PART, SONG.length - FIRST_PART);
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so an interrupt is wrapped.
                throw new IOException(e);
            }
        });
        server.createContext("/page.html", exchange -> {
            byte[] html = "<html><body>Not a song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        song = base + "/song.mp3";
        page = base + "/page.html";
        // No context is created for this path on the server.
        lost = base + "/lost.mp3";
        // Robolectric's device starts with its external storage removed; this one has it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        newProcess();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        // Releases any song answer still held, so its handler thread finishes before the server
        // stops.
        gate.countDown();
        server.stop(0);
        newProcess();
    }

    /**
     * Each test is a process of its own: the static cache registry and the local broadcast manager,
     * with the receivers of the services and screens of other tests, start empty.
     */
    private static void newProcess() {
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        Host.freshBroadcasts();
    }

    @Test
    public void downloadCachesTheSongWithAProgressNotificationAndDeleteRemovesIt() throws Exception {
        start(song, page);
        // Row 0 is the song and row 1 the page, in the order passed to start.
        assertMenu(0, true, DOWNLOAD_AND_PLAY, DOWNLOAD);
        assertMenu(0, false, CANCEL, DELETE);

        pick(0, DOWNLOAD);
        assertMenu(0, true, CANCEL);
        assertMenu(0, false, DOWNLOAD);
        // Runs the download the pick started, so the file and broadcasts exist for the checks
        // below.
        host.runStartedServices();

        File file = new File(cache.getCachePath(song));
        assertEquals(new File(cache.cacheMap.getDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        int downloading = heard.indexOf("DOWNLOADING");
        // indexOf gives -1 when the name is absent, hence the >= 0 check before the order check.
        assertTrue(heard.toString(), downloading >= 0 && downloading < heard.indexOf("DOWNLOADED"));
        Bundle progress = atProgress.get(0).extras;
        assertEquals(file.getName(), progress.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(SONG.length, progress.getInt(Notification.EXTRA_PROGRESS_MAX));
        // 2097152 bytes is 2 MB, the first reporting step.
        assertTrue(progress.getInt(Notification.EXTRA_PROGRESS) >= 2097152);
        // The progress notification is gone once the download ends.
        assertEquals(0, notifications().size());
        // A new map loaded from audio_cache.dat shows the record was written to disk, not only
        // held in memory.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(host.app, "audio_cache.dat", new CancelSignal());
        assertEquals(file.getPath(), saved.getCachePath(song));
        assertTrue(saved.isCached(song));
        assertMenu(0, true, DELETE);
        assertMenu(0, false, DOWNLOAD_AND_PLAY, DOWNLOAD, CANCEL);

        // Asked again through the service's intent, the song is already there: no new download.
        Intent again = new Intent("com.teldeto.alikibanewsong.AudioCache.action.DOWNLOAD", null,
                host.app, AudioCacheService.class).putExtra("com.teldeto.alikibanewsong.extra.FROM_URI", song);
        host.app.startService(again);
        host.runStartedServices();
        assertTrue(heard.toString(), heard.contains("ALREADY_IN_CACHE"));
        assertEquals(1, count("DOWNLOADED"));
        assertEquals(0, notifications().size());
        // Asked to overwrite, it fetches the song again over a damaged file.
        Files.write(file.toPath(), new byte[10]);
        host.app.startService(again.putExtra("com.teldeto.alikibanewsong.extra.OVERWRITE", true));
        host.runStartedServices();
        assertEquals(2, count("DOWNLOADED"));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));

        pick(0, DELETE);
        // Deleting finishes off the main thread, so the test waits for its broadcast.
        await(() -> heard.contains("DELETED"));
        assertFalse(file.exists());
        assertMenu(0, true, DOWNLOAD_AND_PLAY, DOWNLOAD);
        assertMenu(0, false, DELETE);

        // A new download starts without the progress of the last one.
        pick(0, DOWNLOAD);
        // Services are not run before this check, so it sees the notification as it stands when
        // the download is asked for.
        assertEquals(0, notifications().get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void anHtmlAnswerIsRefusedAndCancelStopsARunningDownload() throws Exception {
        start(song, page);
        // Row 1 is the page, which is served as text/html.
        pick(1, DOWNLOAD);
        host.runStartedServices();
        // The error names the track and says why.
        assertTrue(heard.toString(), heard.stream().anyMatch(
                s -> s.startsWith("ERROR ") && s.contains(page) && s.contains("text/html")));
        assertFalse(heard.contains("DOWNLOADED"));
        // The refused item stays marked ERROR, and no file is left at its cache path.
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(page).state);
        assertFalse(new File(cache.getCachePath(page)).exists());
        assertMenu(1, true, DOWNLOAD);
        assertEquals(0, notifications().size());

        // The song stops after its first part until the cancel is in.
        gate = new CountDownLatch(1);
        pick(0, DOWNLOAD);
        // The download runs on a service instance of its own, so its worker keeps going while this
        // thread cancels it.
        ServiceController<FileDownloader> downloader = startRunning(FileDownloader.class);
        // The first progress report means the first part is in and the answer is now held.
        await(() -> !atProgress.isEmpty());
        assertEquals(1, notifications().size());
        pick(0, CANCEL);
        // The system hands a start to the service that runs, and destroys it once it stops itself.
        downloader.get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        gate.countDown();
        // Stop id 1 means the worker has finished the first request, the download that was
        // cancelled.
        await(() -> shadowOf(downloader.get()).getStopSelfId() == 1);
        // Runs whatever the cancel left queued before the final checks.
        host.runStartedServices();
        File file = new File(cache.getCachePath(song));
        assertFalse(file.exists());
        assertTrue(heard.toString(), heard.contains("STATUS CANCELLED"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(song).state);
        assertEquals(0, notifications().size());
        assertMenu(0, true, DOWNLOAD);
        assertMenu(0, false, CANCEL, DELETE);
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileAndResetProgressRewinds() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Records every data source the media player is given and reports a 60-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        // The song is row 1 here.
        start(page, song);
        pick(1, DOWNLOAD_AND_PLAY);
        host.runStartedServices();

        String path = cache.getCachePath(song);
        assertTrue(new File(path).exists());
        // Exactly one source was played, and it is the cached file path, not the url.
        assertEquals(List.of(DataSource.toDataSource(path)), played);
        assertTrue(audio.isPlaying());
        assertEquals(song, audio.getCurrentItem().url);

        // Advancing the main looper clock by 3 seconds moves the playback position forward.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(audio.getPosition() >= 3000);
        // Stores the playing position as the song's saved progress, so RESET has something to
        // clear.
        cache.setProgress(song, audio.getPosition());
        // Row 0, the page, offers no RESET.
        assertMenu(0, false, RESET);
        pick(1, RESET);
        Host.idle();
        // After RESET, playback is back near the start and the stored progress is 0.
        assertTrue(audio.getPosition() < 1000);
        assertEquals(0, cache.getCacheItem(song).progress);
    }

    @Test
    public void theOlderCacheFileIsMergedOnceAndTheMapOutlivesTheProcess() throws Exception {
        // An older cache file under the screen's name: song with its file, and lost with only a
        // record.
        AudioCacheMap old = new AudioCacheMap(null);
        cached(old, song, true);
        cached(old, lost, false);
        old.save(host().app, "Audio319270_cache.dat", new CancelSignal());
        start(song, page, lost);
        assertMenu(0, true, DELETE);
        // The old file is deleted once its records are taken in.
        await(() -> !host.app.getFileStreamPath("Audio319270_cache.dat").exists());

        // Another old file is left alone now; back on the screen, the record whose file is gone is
        // cleared.
        old = new AudioCacheMap(null);
        // A second old file, written after the merge, must not be merged again.
        cached(old, page, true);
        old.save(host.app, "Audio319270_cache.dat", new CancelSignal());
        screen.pause().stop().restart().start().resume();
        host.runStartedServices();
        await(() -> !cache.isCached(lost));
        // Row 2, lost, now offers DOWNLOAD because its record had no file.
        assertMenu(2, true, DOWNLOAD);
        // Row 1, the page, stays uncached because the second old file was not read.
        assertMenu(1, false, DELETE);
        assertTrue(host.app.getFileStreamPath("Audio319270_cache.dat").exists());
        assertMenu(0, true, DELETE);

        // The process ends: the service saves the map, and the next start loads it.
        // The page was cached too; its file is lost while the app is closed.
        screen.pause().stop().destroy();
        // The page is recorded in the live map with its file, so the saved map holds it.
        cached(cache.cacheMap, page, true);
        File pageFile = new File(cache.getCachePath(page));
        // Destroying the service writes audio_cache.dat.
        cache.onDestroy();
        host.runStartedServices();
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
        // Removing the page's file while nothing runs means the next start must notice the loss
        // itself.
        assertTrue(pageFile.delete());
        // Clearing the registry and broadcasts and nulling host makes host() build a fresh one, as
        // a new process would.
        newProcess();
        host = null;
        heard.clear();
        start(song, page, lost);
        // LOADED shows the map was read back from audio_cache.dat.
        assertTrue(heard.toString(), heard.contains("LOADED"));
        assertMenu(0, true, DELETE);
        // The page's record is dropped because its file is gone.
        await(() -> !cache.isCached(page));
        assertMenu(1, true, DOWNLOAD);
        assertMenu(1, false, DELETE);
        assertMenu(2, false, DELETE);
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        start(song);
        File folder = new File(cache.cacheMap.getDirectory());
        // The folder must exist before FileDownloader writes into it.
        folder.mkdirs();
        // Into a folder, the download is named after its url.
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra("com.teldeto.alikibanewsong.extra.FROM_URI", song)
                .putExtra("com.teldeto.alikibanewsong.extra.TO_PATH", folder.getPath())
                .putExtra("com.teldeto.alikibanewsong.extra.AUDIO_CACHE_FILENAME", "other_cache.dat"));
        host.runStartedServices();
        assertTrue(heard.toString(), heard.contains("DOWNLOADED"));
        // The file is named after the last path segment of the url.
        File file = new File(folder, "song.mp3");
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        AudioCacheMap other = new AudioCacheMap(null);
        other.load(host.app, "other_cache.dat", new CancelSignal());
        // The record goes to other_cache.dat, and the service's own map is left without it.
        assertTrue(other.isCached(song));
        assertEquals(file.getPath(), other.getCachePath(song));
        assertFalse(cache.isCached(song));
    }

    @Test
    public void theMapKeepsWhatWasCachedBeforeItsFileWasNamedAndWhatChangedWhileItWasSaved() throws Exception {
        // The service has no cache file named yet, so the song recorded next lives only in memory.
        AudioCacheService service = host().bindable(AudioCacheService.class);
        cached(service.cacheMap, song, false);
        AudioCacheMap saved = new AudioCacheMap(null);
        cached(saved, page, false);
        saved.save(host.app, "audio_cache.dat", new CancelSignal());
        // Naming the file loads audio_cache.dat, and both records must survive, so loading merges
        // rather than replaces.
        service.setCurrentFilename("audio_cache.dat");
        host.runStartedServices();
        assertTrue(service.isCached(song));
        assertTrue(service.isCached(page));

        // A change made while the map is written is saved by the next save of changes.
        Intent save = new Intent("com.teldeto.alikibanewsong.AudioCache.action.SAVE_CACHE", null, host.app,
                AudioCacheService.class);
        service.onStartCommand(save, 0, 1);
        // The saver runs on its own instance so the test can change the map after it writes.
        ServiceController<AudioCacheSaver> saver = startRunning(AudioCacheSaver.class);
        long end = System.currentTimeMillis() + 10000;
        // Polls without idling the main looper until the saver stops itself with id 1.
        do {
            Thread.sleep(5);
            assertTrue("timed out", System.currentTimeMillis() < end);
        } while (shadowOf(saver.get()).getStopSelfId() != 1);
        // Lost is added after that save, so only a later save can hold it.
        cached(service.cacheMap, lost, false);
        saver.destroy();
        // Start id 2 with ONLY_IF_CHANGED must still save, since lost changed the map.
        service.onStartCommand(save.putExtra("com.teldeto.alikibanewsong.extra.ONLY_IF_CHANGED", true), 0, 2);
        host.runStartedServices();
        saved.load(host.app, "audio_cache.dat", new CancelSignal());
        assertTrue(saved.isCached(lost));
    }

    @Test
    public void requestsWithoutExtrasAndQueuedCancelsBringNoCrashAndNoFalseError() throws Exception {
        host();
        // Each log is given an action prefix and the suffixes to record; take returns what it
        // heard.
        BroadcastLog loader = new BroadcastLog("com.teldeto.alikibanewsong.AudioCacheLoader.broadcast.", "ERROR", "CANCELLED");
        BroadcastLog downloader = new BroadcastLog("com.teldeto.alikibanewsong.FileDownloader.broadcast.", "ERROR", "CANCELLED");
        // Intents with no extras must each bring exactly one ERROR broadcast and no crash.
        host.run(new Intent(host.app, AudioCacheLoader.class));
        host.run(new Intent(host.app, FileDownloader.class));
        assertEquals("[ERROR]", loader.take());
        assertEquals("[ERROR]", downloader.take());

        // A cancel is answered at once; its queued copy is no request of its own.
        for (Class<? extends IntentService> service : List.of(AudioCacheLoader.class, FileDownloader.class)) {
            Intent cancel = new Intent("com.teldeto.alikibanewsong." + service.getSimpleName() + ".action.CANCEL",
                    null, host.app, service);
            ServiceController<? extends IntentService> running =
                    Robolectric.buildService(service, cancel).create().startCommand(0, 1);
            // The service stops itself with that id, so the cancel was handled.
            await(() -> shadowOf(running.get()).getStopSelfId() == 1);
        }
        // Only the downloader answers a cancel, with one CANCELLED; the loader stays silent, and
        // neither reports an error.
        assertEquals("[]", loader.take());
        assertEquals("[CANCELLED]", downloader.take());
    }

    // The screen, its services and what it says ------------------------------------------- //

    private Host host() {
        // Built on first use; a test that restarts the process sets host to null.
        if (host == null) {
            host = new Host();
        }
        return host;
    }

    /** Starts the first screen on a saved playlist of remote tracks, and runs what it starts. */
    private void start(String... urls) throws Exception {
        JSONArray tracks = new JSONArray();
        for (String url : urls) {
            // Each url becomes a remote track titled by its url.
            tracks.put(new JSONObject().put("type", "remote").put("url", url).put("title", url));
        }
        String json = new JSONObject().put("timestamp", System.currentTimeMillis())
                .put("id", "Audio319270").put("tracks", tracks).toString();
        Files.write(new File(host().app.getFilesDir(), "Audio319270_playlist.json").toPath(),
                json.getBytes(StandardCharsets.UTF_8));
        audio = host.bindable(AudioService.class, "com.teldeto.alikibanewsong.audio.action.START",
                AudioService.ACTION_PLAY);
        // audio and cache are the bound instances the tests inspect directly.
        cache = host.bindable(AudioCacheService.class);
        IntentFilter filter = new IntentFilter(PROGRESS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(CACHE + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (PROGRESS.equals(action)) {
                    // Takes a snapshot of the download notification as each progress report
                    // arrives.
                    atProgress.add(shadowNotifications().getNotification(R.id.audio_download_notification));
                    return;
                }
                String status = intent.getStringExtra("com.teldeto.alikibanewsong.extra.STATUS");
                // STATUS_CHANGE becomes STATUS plus its state, for example STATUS CANCELLED; other
                // actions keep the part after the prefix, such as DELETED.
                String name = status != null ? "STATUS " + status : action.substring(CACHE.length());
                if (name.equals("ERROR")) {
                    name += " " + intent.getStringExtra("com.teldeto.alikibanewsong.extra.FILE") + ": "
                            + intent.getStringExtra("com.teldeto.alikibanewsong.extra.ERROR_MESSAGE");
                }
                heard.add(name);
            }
        }, filter);
        // setup creates, starts and resumes the screen before its services are run.
        screen = Robolectric.buildActivity(Audio319270.class).setup();
        activity = screen.get();
        host.runStartedServices();
    }

    /** Records the url in the map as downloaded to its cache path, with or without the file. */
    private static void cached(AudioCacheMap map, String url, boolean withFile) throws IOException {
        // The temp path serves as the cache path; its folder is created even when no file is
        // written.
        File file = new File(map.getTempPath(url));
        file.getParentFile().mkdirs();
        if (withFile) {
            Files.write(file.toPath(), SONG);
        }
        map.setPath(url, file.getPath());
        // All three are set so the record looks like a finished download.
        map.setDownloaded(url, true);
        map.setState(url, CacheItem.CacheState.DOWNLOADED);
    }

    /** The next intent for the IntentService, started on a new instance that keeps running. */
    private <T extends android.app.Service> ServiceController<T> startRunning(Class<T> serviceClass) {
        // Idles first so intents posted on the main looper have been started.
        Host.idle();
        Intent intent = shadowOf(host.app).getNextStartedService();
        // Fails if the next started service is not the expected one.
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // Start id 1 lets tests compare getStopSelfId with this first request.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    /** A long press on the row: the track's context menu. */
    private ContextMenu longPress(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // findViewByPosition needs the row laid out; a row that is not laid out gives null here.
        list.getLayoutManager().findViewByPosition(row).createContextMenu(menu);
        return menu;
    }

    private MenuItem find(ContextMenu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Returns null when no item has that group, which assertMenu reads as not shown.
        return null;
    }

    private void assertMenu(int row, boolean shown, int... groups) {
        ContextMenu menu = longPress(row);
        for (int group : groups) {
            assertEquals("group " + group + " on row " + row, shown, find(menu, group) != null);
        }
    }

    private void pick(int row, int group) {
        MenuItem item = find(longPress(row), group);
        assertNotNull("group " + group + " on row " + row, item);
        // onContextItemSelected must return true, meaning the screen handled the pick.
        assertTrue(activity.onContextItemSelected(item));
    }

    private int count(String what) {
        int n = 0;
        for (String s : heard) {
            n += s.equals(what) ? 1 : 0;
        }
        return n;
    }

    private ShadowNotificationManager shadowNotifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private List<Notification> notifications() {
        return shadowNotifications().getAllNotifications();
    }

    /** Waits for work on other threads (tasks, a worker) while the main looper runs. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The wait fails after ten seconds.
        long end = System.currentTimeMillis() + 10000;
        // Idles the main looper before each check, so callbacks posted from other threads are
        // delivered.
        for (Host.idle(); !done.getAsBoolean(); Host.idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
