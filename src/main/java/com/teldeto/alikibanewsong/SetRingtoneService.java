/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the item, the asset
 * folder and the sound type. copy then writes the bytes from open's stream into the public folder.
 * The path, title and type flags of the copy become a media store row, and the row's uri becomes
 * the default for that type. Any IOException on the way replaces the reply with an ERROR broadcast
 * that carries its message.
 */
package com.teldeto.alikibanewsong;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification or alarm sound: copies it to the shared
 * folder of that kind of sound, registers the copy with the media store and sets it as the
 * default. Broadcasts RINGTONE_SET with the request's extras, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {
    static final String AUDIO_ITEM = "com.teldeto.alikibanewsong.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.teldeto.alikibanewsong.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.teldeto.alikibanewsong.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.teldeto.alikibanewsong.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.teldeto.alikibanewsong.SetRingtoneService.ERROR";
    static final String ERROR_MESSAGE = "com.teldeto.alikibanewsong.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE, and copy also puts any value other than
        // notification or alarm into the ringtones folder.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent done = new Intent(RINGTONE_SET);
        try {
            File target = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // For each of the three known types exactly one of these flags is true; for any other
            // type all three are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
            // An earlier copy of the same file is replaced, not listed twice.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{target.getAbsolutePath()});
            // insert gives null when the provider does not take the row, and that is raised as an
            // IOException so it takes the same ERROR path.
            Uri uri = getContentResolver().insert(table, values);
            if (uri == null) {
                throw new IOException(getString(R.string.unable_to_register_sound, item.title));
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The success broadcast repeats the request's extras, so a receiver can tell which
            // item and which type were set.
            done.putExtras(intent.getExtras());
        } catch (IOException e) {
            // Only IOException is caught here, and its message can be null when it was thrown
            // without one.
            done = new Intent(ERROR).putExtra(ERROR_MESSAGE, e.getMessage());
        }
        // Receivers whose filter names CATEGORY_DEFAULT match this broadcast.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /** Copies the track into the shared folder of the kind of sound. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException(getString(R.string.unable_to_create_folder, dir.getPath()));
        }
        // The file name is the part of the url after its last slash, so "songs/a.mp3" gives
        // "a.mp3". A url with no slash is used whole, and an existing file of that name is
        // overwritten.
        File target = new File(dir, item.url.substring(item.url.lastIndexOf('/') + 1));
        // Both streams are closed on leaving the block, even when a read or a write throws.
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return target;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are looked up under the folder when one is given, so folder "rock" and url
            // "a.mp3" open "rock/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        // Remote urls are streamed over the network, and any other url is read as a local file
        // path.
        return item.isRemote() ? new URL(item.url).openStream() : new FileInputStream(item.url);
    }
}
