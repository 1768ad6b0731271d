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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Job 9: the screens Audio319301 and Audio319325 show their lists through their own playlist
 * managers, play a tapped track through AudioService, and show track info through their own
 * $16-$19 classes.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private BroadcastLog player;

    @Before
    public void start() throws Exception {
        Host.freshBroadcasts();
        host.withScreenServices();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        player = new BroadcastLog("com.teldeto.alikibanewsong.broadcast.", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED");
    }

    @Test
    public void audio319301ExpandsItsListPlaysAndShowsTags() throws Exception {
        BroadcastLog manager = BroadcastLog.ofManager(Audio319301_PlaylistManager.getActionPrefix());
        Audio319301 screen = open(Audio319301.class);
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", manager.take());
        assertEquals(PlaylistStatus.SAVED, Audio319301_PlaylistManager.readStatus(screen));
        assertTrue(new File(app.getFilesDir(), "Audio319301_playlist.json").exists());
        assertEquals("First Light", title(screen, 0));
        assertEquals("River Song", title(screen, 1));

        row(screen, 1).performClick();
        host.runStartedServices();
        assertEquals("[STATE_CHANGED:Preparing, NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED:Playing]", player.take());

        Dialog info = trackInfo(screen, 1);
        assertEquals("River Song", text(info, R.id.title_text));
        assertEquals("Demo Band", text(info, R.id.artist_text));
        assertEquals("Hits", text(info, R.id.album_text));
        assertEquals("2023", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void audio319325LoadsItsSavedListAndShowsTagsOrAnError() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio319325/playlist", "Saved");
        Playlist saved = builder.addTracks(
                new String[]{"night_drive.mp3", new File(app.getFilesDir(), "lost.mp3").getPath()},
                new String[]{"Night Drive", "Lost"}, new String[]{"", ""},
                new String[]{AudioItem.TYPE_ASSET, AudioItem.TYPE_FILE}).build();
        new Playlist.PlaylistFile(saved).save(app, "Audio319325_playlist.json");
        BroadcastLog manager = BroadcastLog.ofManager(Audio319325_PlaylistManager.getActionPrefix());
        Audio319325 screen = open(Audio319325.class);
        assertEquals("[PLAYLIST_LOADED]", manager.take());
        assertEquals(PlaylistStatus.FRESH, Audio319325_PlaylistManager.readStatus(screen));
        assertEquals("Lost", title(screen, 1));

        row(screen, 0).performClick();
        host.runStartedServices();
        assertEquals("[STATE_CHANGED:Preparing, NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED:Playing]", player.take());

        Dialog info = trackInfo(screen, 0);
        assertEquals("Demo Band", text(info, R.id.artist_text));
        assertEquals("Classics", text(info, R.id.album_text));
        assertEquals("2018", text(info, R.id.year_text));
        shadowOf(info).clickOn(android.R.id.button1);

        // A song that cannot be read: no info dialog, a toast instead.
        assertNull(trackInfo(screen, 1));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private <T extends SongListActivity> T open(Class<T> screenClass) throws Exception {
        T screen = Robolectric.buildActivity(screenClass).setup().get();
        host.runStartedServices();
        return screen;
    }

    private static View row(SongListActivity screen, int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(SongListActivity screen, int position) {
        return text(row(screen, position), R.id.track_row_title);
    }

    private static String text(Object parent, int id) {
        View view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /**
     * Picks "Track info" from the row's context menu, and waits for the info dialog, or for a
     * toast (then null).
     */
    private static Dialog trackInfo(SongListActivity screen, int position) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        row(screen, position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.audio_context_menu_track_info),
                menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            Host.idle();
            Dialog info = shadowOf(screen).getDialogById(SongListActivity.TRACK_INFO_DIALOG_ID);
            if (info != null && info.isShowing()) {
                return info;
            }
            if (ShadowToast.shownToastCount() > toasts) {
                return null;
            }
        }
        throw new AssertionError("Track info neither showed nor failed");
    }
}
