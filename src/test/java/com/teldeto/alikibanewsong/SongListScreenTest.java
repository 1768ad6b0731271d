/*
 * Drives the song list activity through an ActivityController and reads the results both from its
 * views and from the AudioService the screen starts. Every user action is followed by running the
 * services the screen started, so the intents it sends reach the player before anything is
 * checked. Time moves only when the main looper is idled, which advances the shadow media player's
 * position, fires song completions and ticks the screen's clock; because every source lasts ten
 * seconds, idling that long ends a song. Modes are checked after a restart and in the shared
 * preferences the screen writes, and tearDown closes any screen a test left open.
 */
package com.teldeto.alikibanewsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The song list screen as a user meets it: its rows, the player controls, the modes and sharing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class SongListScreenTest {
    /** Every song lasts ten seconds. */
    private static final int DURATION = 10000;

    /**
     * All three are set fresh for each test; service is the player whose state and playlist the
     * tests read.
     */
    private Host host;
    private AudioService service;
    /**
     * Holds the latest screen; restart replaces it, and tearDown closes it only if it is still
     * alive.
     */
    private ActivityController<Audio319270> controller;

    @Before
    public void setUp() throws Throwable {
        // Every data source, whatever its path, reports ten seconds and no preparation delay, so a
        // song is ready at once and ends after DURATION of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        host = new Host().withScreenServices();
        service = host.service(AudioService.class);
    }

    /**
     * A screen left started keeps its receivers in the process-wide LocalBroadcastManager, where
     * the next test's broadcasts would reach it.
     */
    @After
    public void tearDown() throws Exception {
        // A test that called close itself has already destroyed the screen, and closing it again
        // would drive a destroyed activity through the lifecycle a second time.
        if (controller != null && !controller.get().isDestroyed()) {
            close();
        }
    }

    private Audio319270 start(Intent intent) throws Exception {
        // setup takes the screen through create, start, resume and visible, so its views and its
        // options menu exist.
        controller = Robolectric.buildActivity(Audio319270.class, intent).setup();
        // The screen starts its service while being set up; running the started services hands the
        // player its playlist before the test looks at it.
        host.runStartedServices();
        return controller.get();
    }

    private Audio319270 start() throws Exception {
        return start(null);
    }

    private void close() throws Exception {
        // The lifecycle runs in the order Android uses, and the services run afterwards so
        // whatever the screen sends on its way out reaches the player.
        controller.pause().stop().destroy();
        host.runStartedServices();
    }

    private Audio319270 restart() throws Exception {
        close();
        // This is a new activity, so anything the following checks see must come from saved
        // preferences or the running service, not from the old screen's fields.
        return start();
    }

    private void click(Audio319270 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    private void tapRow(Audio319270 screen, int index) throws Exception {
        row(screen, index).performClick();
        host.runStartedServices();
    }

    private static View row(Audio319270 screen, int index) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // A row that is not laid out has no view holder and this lookup returns null; the h800dp
        // configuration is tall enough for all five rows.
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(Audio319270 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static TextView rowText(Audio319270 screen, int index, int id) {
        return (TextView) row(screen, index).findViewById(id);
    }

    private static void idle(long millis) {
        // Advances the main looper clock by that many milliseconds and runs every delayed task
        // that falls due on the way, such as position updates, blinks and song completions.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private String shared(Audio319270 screen) {
        // Takes the started intent off the queue, so each share is read only once.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private int currentTrack() {
        return service.getPlaylist().currentIndex();
    }

    /** The tracks played from now until the player stops by itself. */
    private List<Integer> playedUntilStopped() {
        List<Integer> played = new ArrayList<>();
        // Records the current track, then lets a whole song play plus 100 ms so its completion
        // fires and the player moves on or stops. The cap of twelve ends the loop if the player
        // never stops, so a repeating list fails the assertion instead of hanging the test.
        while (service.getState() != AudioService.PlaybackState.Stopped && played.size() < 12) {
            played.add(currentTrack());
            idle(DURATION + 100);
        }
        return played;
    }

    private static int iconOf(Audio319270 screen, int id) {
        // The resource id the button's drawable was created from, which tells which repeat icon is
        // shown.
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean checked(Audio319270 screen, int itemId) {
        return shadowOf(screen).getOptionsMenu().findItem(itemId).isChecked();
    }

    private String savedMode(String key) {
        // Reads the preferences file the screen saves its modes in; returns null when the key was
        // never written.
        return host.app.getSharedPreferences("com.teldeto.alikibanewsong.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void launcherOpensTheSongList() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        List<String> entries = new ArrayList<>();
        // The activity must be reachable from the launcher as the manifest declares it, not only
        // by its class name.
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            entries.add(info.activityInfo.name);
        }
        assertTrue(entries.toString(), entries.contains(Audio319270.class.getName()));

        Audio319270 screen = start(launcher.setClassName(host.app, Audio319270.class.getName()));

        assertEquals("Alikiba New Songs", screen.getSupportActionBar().getTitle().toString());
        String[] titles = host.app.getResources().getStringArray(R.array.Audio319270_track_titles);
        String[] descriptions = host.app.getResources().getStringArray(R.array.Audio319270_track_descriptions);
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // One row per entry in the bundled titles array, each with its matching description.
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowText(screen, i, R.id.track_row_title).getText().toString());
            assertEquals(descriptions[i], rowText(screen, i, R.id.track_row_description).getText().toString());
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.music_controls).getVisibility());
        // Before anything plays, no track is named, both times read zero, play is showing and the
        // seek bar is disabled.
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertNotNull(screen.findViewById(R.id.contentAdLayout));
    }

    @Test
    public void controlsDriveThePlayerAndFollowIt() throws Exception {
        Audio319270 screen = start();

        tapRow(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, currentTrack());
        assertEquals("Harbour Lights", text(screen, R.id.track_title));
        // The total reads 0:10 because every source reports 10000 ms.
        assertEquals("0:10", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(Typeface.BOLD, rowText(screen, 1, R.id.track_row_title).getTypeface().getStyle());
        // At 3500 ms in, the display shows whole seconds only, so 0:03.
        idle(3500);
        assertEquals("0:03", text(screen, R.id.time_current));

        // Paused, the time stands and blinks; resumed, it goes on from there and shows steadily.
        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Paused, the time hides after 500 ms and shows again after another 500, while its text
        // stays at 0:03.
        idle(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals("0:03", text(screen, R.id.time_current));
        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, currentTrack());
        // After resuming, the time stays visible; 3500 plus 1000 ms of play shows as 0:04.
        idle(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        idle(500);
        assertEquals("0:04", text(screen, R.id.time_current));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly, as a drag by the user would, with fromUser true; 7000 ms
        // shows as 0:07.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        Host.idle();
        assertTrue(service.getPosition() >= 7000);
        assertEquals("0:07", text(screen, R.id.time_current));

        click(screen, R.id.next);
        assertEquals(2, currentTrack());
        assertEquals("Long Road Home", text(screen, R.id.track_title));
        // Next starts track 2 from zero, and previous right after goes back to track 1.
        assertEquals("0:00", text(screen, R.id.time_current));
        click(screen, R.id.prev);
        assertEquals(1, currentTrack());
        assertEquals("Harbour Lights", text(screen, R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runStartedServices();
        // Stop leaves an empty title, unlike the "No track" shown before anything played.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Play starts the list's current track again.
        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Harbour Lights", text(screen, R.id.track_title));
    }

    @Test
    public void reloadedListKeepsTheSongPlaying() throws Exception {
        tapRow(start(), 1);
        close();
        // The screen is gone while the song ends, so the player moves on to track 2 by itself.
        idle(DURATION + 500);

        // The list the screen loads again is the one the player goes on with, at the song it plays.
        Audio319270 screen = start();
        assertEquals(2, currentTrack());
        assertEquals("Long Road Home", text(screen, R.id.track_title));
        // Refresh reloads the list without moving the player off the song it is playing.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runStartedServices();
        assertEquals(2, currentTrack());
        assertEquals("Long Road Home", text(screen, R.id.track_title));
        // Another ten seconds ends track 2, and the reopened screen follows the player to Market
        // Day.
        idle(DURATION);
        assertEquals("Market Day", text(screen, R.id.track_title));
    }

    @Test
    public void songsThePlayerCannotPlayShowAnError() throws Exception {
        String[] files = host.app.getResources().getStringArray(R.array.Audio319270_track_files);
        // Track 3's source throws when the player sets it, so the tap ends in Stopped at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(files[3]), new IOException("unreachable"));
        ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // Track 4 prepares and plays, then reports an error 2000 ms in; 2500 ms of idling passes
        // that point.
        breaking.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[4]), breaking);
        Audio319270 screen = start();

        tapRow(screen, 3);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Market Day", text(screen, R.id.track_title));

        tapRow(screen, 4);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        idle(2500);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Live Radio", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatModeIsKeptAndThePlayerRepeats() throws Exception {
        Audio319270 screen = start();

        // The first click sets repeating of the current song, and each further click steps the
        // repeat mode on to the next setting.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(screen, R.id.indicator_repeat));
        tapRow(screen, 2);
        // With repeat one, the song's end starts track 2 again, yet next still moves on to track
        // 3.
        idle(DURATION + 500);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2, currentTrack());
        click(screen, R.id.next);
        assertEquals(3, currentTrack());

        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // Repeat all must survive a new screen by way of the saved preferences.
        screen = restart();
        assertEquals("ALL_TRACKS", savedMode("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(screen, R.id.indicator_repeat));
        assertTrue(checked(screen, R.id.repeat_mode_all));
        tapRow(screen, 4);
        // Under repeat all, the end of the last track, 4, wraps to 0, and previous from 0 wraps to
        // 4.
        idle(DURATION + 500);
        assertEquals(0, currentTrack());
        click(screen, R.id.prev);
        assertEquals(4, currentTrack());

        // Off: the list's ends hold the user's next and previous, and the player stops after the last song.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        screen = restart();
        assertEquals("OFF", savedMode("REPEAT_MODE"));
        assertTrue(checked(screen, R.id.repeat_mode_off));
        // With repeat off, next at the last track stays there; the song then plays once and the
        // player stops.
        tapRow(screen, 4);
        click(screen, R.id.next);
        assertEquals(4, currentTrack());
        assertEquals(Arrays.asList(4), playedUntilStopped());
        tapRow(screen, 0);
        click(screen, R.id.prev);
        assertEquals(0, currentTrack());
    }

    @Test
    public void shuffleIsKeptAndPlaysEveryTrackOnce() throws Exception {
        Audio319270 screen = start();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        screen = restart();
        assertEquals("SHUFFLE", savedMode("PLAYLIST_MODE"));
        assertTrue(checked(screen, R.id.shuffle_mode_on));
        // Shuffle on wears the active tint of the other controls.
        assertEquals(((ImageButton) screen.findViewById(R.id.prev)).getColorFilter(),
                ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());

        // Starting from each of the five rows, shuffle plays that row first, then every other
        // track exactly once, then stops; sorting the played list must give 0 to 4.
        for (int first = 0; first < 5; first++) {
            tapRow(screen, first);
            List<Integer> played = playedUntilStopped();
            assertEquals(played.toString(), first, (int) played.get(0));
            List<Integer> sorted = new ArrayList<>(played);
            sorted.sort(null);
            assertEquals(played.toString(), Arrays.asList(0, 1, 2, 3, 4), sorted);
        }

        // The indicator turns shuffle off and saves the change at once, with no restart needed.
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", savedMode("PLAYLIST_MODE"));
        assertNotEquals(((ImageButton) screen.findViewById(R.id.prev)).getColorFilter(),
                ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        tapRow(screen, 1);
        // Sequential play from row 1 runs to the end of the list and stops.
        assertEquals(Arrays.asList(1, 2, 3, 4), playedUntilStopped());
    }

    @Test
    public void sharesWhatIsListenedTo() throws Exception {
        Audio319270 screen = start();
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing played, the shared text names the app only; once a track has played, its
        // title and file address are shared.
        assertEquals("Listening to Alikiba New Songs", shared(screen));

        tapRow(screen, 3);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Market Day https://example.com/songs/market_day.mp3", shared(screen));

        // Builds the row's context menu as Android would on a long press, then takes the item in
        // group 4 and hands it to the screen's context handler.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, 0).createContextMenu(menu);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 4) {
                share = menu.getItem(i);
            }
        }
        assertEquals("Share", share.getTitle().toString());
        assertTrue(screen.onContextItemSelected(share));
        // Sharing from the row names that row's track, not the one that is playing.
        assertEquals("Listening to Sunrise", shared(screen));
    }
}
