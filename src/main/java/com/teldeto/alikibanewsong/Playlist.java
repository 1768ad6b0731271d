/*
 * Holds one list's tracks with a cursor that is -1 when no track is selected, and answers the
 * player's question of what comes next: advance() and previous() step through play order, which is
 * index order for SEQUENTIAL and a drawn permutation for SHUFFLE. PlaylistBuilder assembles lists
 * from resource arrays or from tracks a manager adds, and PlaylistFile keeps them as JSON in the
 * app's files folder, so a reloaded list keeps its settings and cursor. AudioService reads and
 * writes the cursor, repeat mode and playback state directly through the public fields.
 */
package com.teldeto.alikibanewsong;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the cursor, play order and repeat mode the player follows.
 */
public class Playlist {

    /**
     * SHUFFLE makes advance and previous walk shuffleOrder instead of index order.
     */
    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK repeats only when the player advances by itself; ALL_TRACKS wraps at both ends of
     * the list.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC lists are built from their resource arrays by their playlist manager. */
    public enum ExpandMode { NONE, AUTOMATIC }

    /** MANUAL is the user's next; AUTOMATIC is the player moving on when a track ends. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Shared by every list and created lazily by prepare(), which shuffle() calls first.
     */
    private static Random random;

    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String version;
    public String date;
    /** The asset folder of the list's asset tracks. */
    public String folder;
    /** The class name of the screen that shows the list. */
    public String ownerName;
    /**
     * Resource ids of the arrays the list was built from; they are 0 for a list built from added
     * tracks or read from a file.
     */
    public int filesResId;
    public int titlesResId;
    public int descriptionsResId;
    public int trackTypesResId;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.NONE;
    /**
     * Written by AudioService.setState, so the list carries the player's state.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Never changed by this class after construction.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of the indexes: play-order position p is track shuffleOrder[p]. It is null
     * until the first shuffle.
     */
    private int[] shuffleOrder;
    /**
     * Either -1 or a valid index, because setCurrentIndex and advance only store one or the other.
     */
    private int current = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Makes the shared random source that shuffling draws from. */
    public static synchronized void prepare() {
        // synchronized so that two threads cannot both create the source.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * A list is expandable when it holds a remote track or a live stream: such a list is built by
     * its playlist manager and kept as a JSON file, instead of being read straight from the arrays.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Scans pairs only up to the shorter array; a remote or live type with an empty file entry
        // does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ((AudioItem.TYPE_REMOTE.equals(types[i]) || AudioItem.TYPE_LIVE.equals(types[i]))
                    && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isPlayable(int index) {
        // A track with an empty url is never played.
        return isValidIndex(index) && items.get(index).url.length() > 0;
    }

    public String uriAt(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public int currentIndex() {
        return current;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, such as 5 in a three-track list, clears the cursor to -1 instead
        // of failing.
        current = isValidIndex(index) ? index : -1;
    }

    public AudioItem currentItem() {
        return itemAt(current);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        // A null url finds nothing; when two tracks share a url, the first wins.
        for (int i = 0; url != null && i < items.size(); i++) {
            if (url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSameAs(Playlist other) {
        // A null id is never the same as any list, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean matchesTracks(Playlist other) {
        // Needs the same size and the same tracks pairwise in the same order; a reordered copy
        // does not match.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same list with the same tracks in the same order, at the same track. */
    public boolean matches(Object other) {
        return other instanceof Playlist && isSameAs((Playlist) other) && matchesTracks((Playlist) other)
                && current == ((Playlist) other).current;
    }

    /**
     * Draws a new shuffled order that starts at the current track, so that from it every track
     * plays once; SHUFFLE play order follows it.
     */
    public void shuffle() {
        prepare();
        int[] order = new int[items.size()];
        // Inside-out Fisher-Yates: index i goes to a random slot j in 0..i and j's old value moves
        // to i, so every order is equally likely. For three tracks with draws 0, 1, 0 the order
        // grows [0], then [0,1], then [2,1,0].
        for (int i = 0; i < order.length; i++) {
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        for (int i = 0; i < order.length; i++) {
            // Swaps the current track to position 0 so the run starts with it: current 1 in
            // [2,1,0] gives [1,2,0]. With current -1 nothing matches and the drawn order stays.
            if (order[i] == current) {
                order[i] = order[0];
                order[0] = current;
            }
        }
        shuffleOrder = order;
    }

    private int orderAt(int position) {
        if (playOrder == PlayOrder.SHUFFLE) {
            // A missing order, or one drawn for a different number of tracks, is redrawn first, so
            // every position maps into the list.
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                shuffle();
            }
            return shuffleOrder[position];
        }
        return position;
    }

    private int positionOf(int index) {
        // Linear search from track index back to play-order position; in SEQUENTIAL order it
        // returns the index itself, and for -1 it returns -1.
        for (int position = 0; position < items.size(); position++) {
            if (orderAt(position) == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order and returns its index. At the end of the list only
     * ALL_TRACKS starts over; there the player's own advance returns -1 (nothing more to play)
     * and the user's next stays on the last track. ONE_TRACK makes the player repeat the track.
     */
    public int advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return -1;
        }
        if (current < 0) {
            // With no cursor the first track in play order is chosen, whatever the mode.
            current = orderAt(0);
            return current;
        }
        // Only the player's own advance repeats the track; the user's next still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return current;
        }
        int position = positionOf(current) + 1;
        // Three tracks in SEQUENTIAL order at index 2: position 3 runs off the end, so ALL_TRACKS
        // wraps to 0; otherwise AUTOMATIC returns -1 and MANUAL returns 2 with the cursor
        // unchanged.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return mode == AdvanceMode.AUTOMATIC ? -1 : current;
            }
            position = 0;
        }
        current = orderAt(position);
        return current;
    }

    /** Moves to the previous track in play order; at the start only ALL_TRACKS wraps to the end. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // No cursor starts from position 0; otherwise the step goes one position back in play
        // order.
        int position = current < 0 ? 0 : positionOf(current) - 1;
        if (position < 0) {
            // From position 0, ALL_TRACKS wraps to the last position (2 for three tracks); other
            // modes stay on the first.
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        current = orderAt(position);
        return current;
    }

    /**
     * Builds a list from a key ("folder/name"), from the screen's resource arrays, or from tracks
     * that a playlist manager adds. cancel() stops addTracks between tracks, and build() then
     * returns null.
     */
    public static class PlaylistBuilder {
        public String playlistKey;
        public String name;
        public String title;
        public String author;
        public String description;
        public String version;
        public String date;
        public String ownerName;
        public ExpandMode expandMode = ExpandMode.NONE;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int files;
        public int titles;
        public int descriptions;
        public int trackTypes;

        /**
         * build() copies these, so tracks added later do not change a list that was already built.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a thread polling or cancelling sees the change made on another thread.
         */
        private volatile boolean cancelled;
        private volatile boolean addingTracks;
        private volatile boolean building;

        /** The list takes the screen's title as its name. */
        public PlaylistBuilder(Context context) {
            // Only an Activity has a title; any other context leaves the name null.
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                name = ((Activity) context).getTitle().toString();
            }
        }

        public PlaylistBuilder(String playlistKey, String name) {
            this.playlistKey = playlistKey;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            // The ids are kept so that the built list records which arrays it came from.
            files = filesResId;
            titles = titlesResId;
            descriptions = descriptionsResId;
            trackTypes = trackTypesResId;
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        public PlaylistBuilder addTracks(String[] fileList, String[] titleList, String[] descriptionList,
                                         String[] trackTypeList) {
            addingTracks = true;
            // Cancellation is checked before each track, so a cancel midway keeps the tracks added
            // so far; the file array sets the count.
            for (int i = 0; i < fileList.length && !cancelled; i++) {
                items.add(new AudioItem(entry(trackTypeList, i), fileList[i], entry(titleList, i),
                        entry(descriptionList, i)));
            }
            addingTracks = false;
            return this;
        }

        private static String entry(String[] list, int i) {
            // A null or shorter array gives empty strings for the missing entries: three files and
            // one title give a title to track 0 only.
            return list != null && i < list.length ? list[i] : "";
        }

        public Playlist build() {
            building = true;
            try {
                // A cancelled builder gives no list, even when every track was added.
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(new ArrayList<>(items));
                playlist.id = playlistKey;
                // The folder is the key up to its last slash: "rock/best" gives "rock", and a key
                // with no slash or only a leading one leaves the folder null.
                if (playlistKey != null && playlistKey.lastIndexOf('/') > 0) {
                    playlist.folder = playlistKey.substring(0, playlistKey.lastIndexOf('/'));
                }
                playlist.name = name;
                playlist.title = title;
                playlist.author = author;
                playlist.description = description;
                playlist.version = version;
                playlist.date = date;
                playlist.ownerName = ownerName;
                playlist.expandMode = expandMode;
                playlist.playOrder = playOrder;
                playlist.repeatMode = repeatMode;
                playlist.filesResId = files;
                playlist.titlesResId = titles;
                playlist.descriptionsResId = descriptions;
                playlist.trackTypesResId = trackTypes;
                return playlist;
            } finally {
                // building is cleared even when an exception escapes.
                building = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isAddingTracks() {
            return addingTracks;
        }

        public boolean isBuilding() {
            return building;
        }
    }

    /**
     * A playlist kept as a JSON file in the app's files folder, stamped with the time it was saved.
     * load() throws FileNotFoundException when there is no file, and marks the file failed when it
     * holds no JSON object.
     */
    public static class PlaylistFile {
        public enum LoadState { NONE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * Volatile because another thread may set CANCELLED while load runs.
         */
        public volatile LoadState state = LoadState.NONE;
        /**
         * Milliseconds since the epoch, from the file's timestamp field or from the last save.
         */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoadState.FAILED;
        }

        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            String text;
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), filename))) {
                text = new String(readAll(in), StandardCharsets.UTF_8);
            }
            // A cancel that arrives during the read is honoured before parsing: the state stays
            // CANCELLED and json keeps its old value.
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(text);
                // A file without a numeric timestamp fails just like malformed JSON.
                timestamp = json.getLong("timestamp");
                state = LoadState.LOADED;
            } catch (JSONException e) {
                // Parse failures are kept in the state rather than thrown; hasError reports them.
                state = LoadState.FAILED;
            }
        }

        /**
         * Reads in 8 KB chunks until the end of the stream; the caller closes the stream.
         */
        static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Needs json from a successful load or save; each track needs type and url, and
                // the other fields may be absent.
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("type"), t.getString("url"),
                            t.optString("title", null), t.optString("description", null));
                    item.album = t.optString("album", null);
                    item.artist = t.optString("artist", null);
                    item.year = t.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.title = json.optString("title", null);
                p.author = json.optString("author", null);
                p.description = json.optString("description", null);
                p.version = json.optString("version", null);
                p.date = json.optString("date", null);
                p.folder = json.optString("folder", null);
                p.ownerName = json.optString("ownerName", null);
                // An unknown enum name throws IllegalArgumentException, which is wrapped below as
                // an IOException just like malformed JSON.
                p.playOrder = PlayOrder.valueOf(json.optString("playOrder", PlayOrder.SEQUENTIAL.name()));
                p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                p.expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.NONE.name()));
                // An out-of-range saved index leaves the cursor at -1.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist: " + e.getMessage(), e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            try {
                JSONObject out = new JSONObject();
                // The stamp written is the same one kept in timestamp after the rename, so the
                // object and the file agree.
                out.put("timestamp", System.currentTimeMillis());
                // org.json removes a key whose value is null, so unset fields are absent from the
                // file and optString reads them back as null.
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("title", playlist.title);
                out.put("author", playlist.author);
                out.put("description", playlist.description);
                out.put("version", playlist.version);
                out.put("date", playlist.date);
                out.put("folder", playlist.folder);
                out.put("ownerName", playlist.ownerName);
                out.put("playOrder", playlist.playOrder.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("expandMode", playlist.expandMode.name());
                out.put("currentIndex", playlist.currentIndex());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("type", item.type).put("url", item.url)
                            .put("title", item.title).put("description", item.description)
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                out.put("tracks", tracks);
                File file = new File(context.getFilesDir(), filename);
                // Written to a temporary file and then renamed over the target, so a failed write
                // leaves the previously saved list untouched.
                File temp = new File(context.getFilesDir(), filename + ".tmp");
                try (OutputStream stream = new FileOutputStream(temp)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                json = out;
                timestamp = out.getLong("timestamp");
                state = LoadState.SAVED;
            } catch (JSONException e) {
                // JSON errors mark the file FAILED and still reach the caller as an IOException.
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }
    }
}
