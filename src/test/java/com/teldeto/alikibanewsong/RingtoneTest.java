/*
 * Exercises the row context menu's Set as ringtone, alarm sound and notification sound entries,
 * playing the user's part in each prompt. A pick may first open the write-settings question and
 * then a storage permission request; the helpers answer them in that order, then run the services
 * the screen started so the copy and the media store registration take place. The results are read
 * from three places: the file in the public ringtone or alarm folder, the last insert the content
 * resolver recorded, and the system default URI for the sound type. Each test gets a fresh Host
 * and mounted storage before it runs.
 */
package com.teldeto.alikibanewsong;

import static com.teldeto.alikibanewsong.TrackInfoTest.pick;
import static com.teldeto.alikibanewsong.TrackInfoTest.song;
import static com.teldeto.alikibanewsong.TrackInfoTest.startScreen;
import static com.teldeto.alikibanewsong.TrackInfoTest.track;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * One constant serves both the check of what the screen asked for and the grant that answers
     * it, so the two cannot drift apart.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * JUnit makes a new instance for each test, so every test starts with its own Host and app.
     */
    private final Host host = new Host().withScreenServices();

    @Before
    public void mountStorage() {
        // Every test starts with storage mounted; the refusal test unmounts it for one pick and
        // mounts it again itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's fake media store deletes only single items by id; without it the
        // resolver records what the app registers.
        ShadowContentResolver.registerProviderInternal("media", null);
    }

    /**
     * Sets the write-settings app op for this app's uid and package, either allowed or errored, so
     * the next check of that right sees the new answer.
     */
    private void setCanWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the write-settings question with OK and comes back from the settings page. */
    private void viaSettingsPage(Audio319270 screen, boolean grant) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK click's work is posted, and idling lets it run so the settings page start is
        // recorded before it is read.
        Host.idle();
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        // The page must be opened for this app's package alone, not for the general settings list.
        assertEquals("package:com.teldeto.alikibanewsong", page.intent.getDataString());
        // The right changes while the page is open, before the screen gets its result, as when a
        // user flips the switch there.
        setCanWriteSettings(grant);
        // The result is always RESULT_CANCELED, so the screen has to check the right again on
        // return instead of going by the result code.
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
    }

    private void grantStorage(Audio319270 screen, int code) {
        // The caller's code must match the code the screen used, which is 1 in these tests, and
        // the request must ask for storage alone.
        assertEquals(code, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{STORAGE}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // The grant goes in before the callback, so any check the screen makes inside it sees
        // storage as held.
        shadowOf(host.app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(code, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** The values the last media store insert registered; checks the type's default is that entry. */
    private ContentValues registeredAsDefault(int type) {
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(host.app.getContentResolver()).getInsertStatements();
        // Only the last insert counts, so an earlier registration in the same test cannot satisfy
        // the check.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        String uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type).toString();
        // The default URI must be a row under the table the insert went to: the insert URI, then a
        // slash, then the new row's id. The assertion message shows the URI on failure.
        assertTrue(uri, uri.startsWith(insert.getUri() + "/"));
        return insert.getContentValues();
    }

    @Test
    public void setsRingtoneAfterWriteSettingsAndStoragePermission() throws Exception {
        Audio319270 screen = startScreen(host, track("asset", "long_road_home.mp3", "Long Road Home"));
        // Without the right, the pick first shows the write-settings question.
        setCanWriteSettings(false);

        // Coming back without the right drops the request.
        pick(screen, 0, "Set as ringtone");
        viaSettingsPage(screen, false);
        // No storage request proves that the first attempt was dropped once the page returned
        // without the right.
        assertNull(shadowOf(screen).getLastRequestedPermission());

        pick(screen, 0, "Set as ringtone");
        viaSettingsPage(screen, true);
        grantStorage(screen, 1);
        // Runs the copy and registration work the screen started after both answers.
        host.runStartedServices();

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "long_road_home.mp3");
        // The copy must hold exactly the bundled asset's bytes.
        assertArrayEquals(song(host), Files.readAllBytes(copy.toPath()));
        ContentValues values = registeredAsDefault(RingtoneManager.TYPE_RINGTONE);
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("Long Road Home", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("Long Road Home set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsAlarmSoundAndToastsWhenTheCopyFails() throws Exception {
        // Storage is already held, so no permission request is answered in this test.
        shadowOf(host.app).grantPermissions(STORAGE);
        // The path is under the app's files folder but is never written, so copying it fails.
        String missing = new File(host.app.getFilesDir(), "missing.mp3").getPath();
        Audio319270 screen = startScreen(host, track("asset", "long_road_home.mp3", "Long Road Home"),
                track("file", missing, "Missing"));

        pick(screen, 0, "Set as alarm sound");
        host.runStartedServices();
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "long_road_home.mp3");
        assertArrayEquals(song(host), Files.readAllBytes(copy.toPath()));
        ContentValues values = registeredAsDefault(RingtoneManager.TYPE_ALARM);
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The entry is flagged only for the type it was set as.
        assertFalse(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // Setting the alarm sound leaves the ringtone default untouched, still null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Long Road Home set as alarm sound", ShadowToast.getTextOfLatestToast());

        pick(screen, 1, "Set as notification sound");
        host.runStartedServices();
        // The failure toast names the path that could not be copied, and the notification default
        // stays unset.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(missing));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusesWithoutStorageForLiveStreamsAndRingtonesWithoutPhone() throws Exception {
        Audio319270 screen = startScreen(host, track("asset", "long_road_home.mp3", "Long Road Home"),
                track("live", "http://127.0.0.1:1/stream", "Live Radio"));
        shadowOf(host.app).grantPermissions(STORAGE);

        // With storage unmounted the pick is refused at once, before any service is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(screen, 0, "Set as notification sound");
        assertEquals("Unable to set notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A live stream track is refused with its own message, even with storage mounted again.
        pick(screen, 1, "Set as alarm sound");
        assertEquals("Unable to set a live stream as alarm sound", ShadowToast.getTextOfLatestToast());

        // The phone goes while the storage question is open.
        shadowOf(host.app).denyPermissions(STORAGE);
        pick(screen, 0, "Set as ringtone");
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // The phone type changes after the request is made and before it is answered, so the
        // screen has to check for a phone again when storage is granted.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        grantStorage(screen, 1);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        Host.idle();
        // The pick is refused before the copy, so no service start is left queued.
        assertNull(shadowOf(host.app).peekNextStartedService());

        // Without a phone the menu has no ringtone entry.
        ListAdapter menu = TrackInfoTest.menu(screen, 0).getAdapter();
        // Every entry of row 0's menu is checked, because the ringtone entry must be absent, not
        // merely moved.
        for (int i = 0; i < menu.getCount(); i++) {
            assertNotEquals("Set as ringtone", menu.getItem(i).toString());
        }
    }
}
