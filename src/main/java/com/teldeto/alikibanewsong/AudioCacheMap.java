/*
 * Holds cache records in a concurrent map keyed by track url. The setters create records on
 * demand, while the getters read without creating them and fall back to CacheItem.empty().
 * setState reports real changes to statusCallback, and mergeFrom folds in another map and deletes
 * duplicate files through deleteListener. load and save move the records to and from a JSON object
 * whose "items" array holds one object per record, checking a CacheTask for cancellation.
 */
package com.teldeto.alikibanewsong;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The offline cache's records, one per track url: its state, the path of its file, whether that
 * file is downloaded, and the play progress. Kept as a JSON map file in the app's files folder.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean status);
    }

    /** A map that stands for no cache; the service never keeps it as its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public AudioCacheControl.StatusListener statusCallback;

    /**
     * Records may be read while another thread adds them, and iterating in save does not fail on
     * concurrent changes.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * Fixed for each instance from external storage; getTempPath builds every download path inside
     * it.
     */
    private final String directory = new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.teldeto.alikibanewsong/cache/audio").getPath();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String key) {
        // Creates and keeps a record for an unknown key, so a setter always has one to change.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public CacheItem getItem(String key) {
        // A null or unknown key adds nothing to the map.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String key) {
        // False for a null or unknown key, and for a record without a downloaded file whatever its
        // state.
        return key != null && items.containsKey(key) && items.get(key).hasFile;
    }

    /** Downloaded, or queued, downloading or just finished. */
    public boolean isPendingOrCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && (item.hasFile || item.state == CacheItem.CacheState.QUEUED
                || item.state == CacheItem.CacheState.DOWNLOADING || item.state == CacheItem.CacheState.DOWNLOADED);
    }

    public String getCachePath(String key) {
        return getItem(key).path;
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /** Tells the status callback when the state really changes. */
    public void setState(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        // An equal state still creates the record through item, but sends no callback.
        if (item.state != state) {
            item.state = state;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, state);
            }
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).hasFile = downloaded;
    }

    public void setPath(String key, String path) {
        item(key).path = path;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public String getDirectory() {
        return directory;
    }

    /** Where a download of the url goes: a name made from the url, with the url's extension. */
    public String getTempPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int dot = name.lastIndexOf('.');
        // A name with no dot gets no extension.
        String extension = dot >= 0 ? name.substring(dot) : "";
        // toHexString prints a negative hash in its unsigned form, so the name never starts with a
        // minus sign.
        return new File(directory, Integer.toHexString(key.hashCode()) + extension).getPath();
    }

    /**
     * Takes in the other map's records. Where both hold a url, a downloaded record beats one
     * without a file; where both have files at different paths, this map's stays, and the other
     * file is deleted and reported to the delete listener.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (CacheItem theirs : other.items.values()) {
            CacheItem mine = items.get(theirs.filename);
            // An absent record is taken, and a record without a file gives way to one with a file.
            if (mine == null || (!mine.hasFile && theirs.hasFile)) {
                items.put(theirs.filename, theirs);
            } else if (mine.hasFile && theirs.hasFile && !mine.path.equals(theirs.path)) {
                boolean deleted = new File(theirs.path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(theirs.filename, theirs.path, deleted);
                }
            }
        }
    }

    /** Reads the map file; a cancel stops it between records. */
    public void load(Context context, String filename, CacheTask task) throws IOException {
        String text;
        try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
            // A missing file raises FileNotFoundException, which reaches the caller as an
            // IOException subtype.
            text = new String(Playlist.PlaylistFile.readAll(in), StandardCharsets.UTF_8);
        }
        try {
            JSONArray records = new JSONObject(text).getJSONArray("items");
            // Records read before a cancel stay in the map; later ones are skipped.
            for (int i = 0; i < records.length() && !task.isCancelled(); i++) {
                JSONObject record = records.getJSONObject(i);
                CacheItem item = new CacheItem(record.getString("key"));
                item.path = record.getString("path");
                item.state = CacheItem.CacheState.valueOf(record.getString("state"));
                item.hasFile = record.getBoolean("hasFile");
                item.progress = record.getInt("progress");
                // A record with the same key replaces the one already held.
                items.put(item.filename, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A missing field, a wrong type or a state name the enum lacks all become one
            // IOException naming the file.
            throw new IOException("Not a cache map: " + filename, e);
        }
    }

    /** Writes the map file; a cancelled save leaves the old file as it was. */
    public void save(Context context, String filename, CacheTask task) throws IOException {
        JSONArray records = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                records.put(new JSONObject().put("key", item.filename).put("path", item.path)
                        .put("state", item.state.name()).put("hasFile", item.hasFile)
                        .put("progress", item.progress));
            }
            // Written to a ".tmp" sibling first and renamed over the real file only when complete,
            // so a failed write leaves the old one alone.
            File temp = context.getFileStreamPath(filename + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(new JSONObject().put("items", records).toString().getBytes(StandardCharsets.UTF_8));
            }
            // The cancel is checked only after the whole temp file is written.
            if (task.isCancelled()) {
                temp.delete();
            } else if (!temp.renameTo(context.getFileStreamPath(filename))) {
                throw new IOException("Unable to write " + filename);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
