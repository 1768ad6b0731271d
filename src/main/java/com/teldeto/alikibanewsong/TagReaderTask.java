/*
 * Reads a song's artist, album and year off the main thread and reports them through one of three
 * callbacks. doInBackground opens the source, works out its length where it can and passes both to
 * read, which tries an ID3v2 tag at the start and then an ID3v1 tag at the end. The failed flag is
 * set only when an IOException escapes, so onPostExecute can tell a read error from an untagged
 * song, since both leave a null result. Missing fields become empty strings before the listener
 * sees them.
 */
package com.teldeto.alikibanewsong;

import android.content.res.AssetFileDescriptor;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads a song's artist, album and year from its ID3 tag: the ID3v2 tag at its start, else the
 * ID3v1 tag in its last 128 bytes. It takes an asset's file descriptor, a path, or a url. A song
 * without tags runs the noTags runnable; one that cannot be read runs the error runnable.
 */
public class TagReaderTask extends BackgroundTask<Object, TrackInfo> {
    /**
     * read always consumes these header bytes first, so the ID3v1 seek has to subtract them.
     */
    private static final int ID3V2_HEADER_LENGTH = 10;

    private final TrackInfoListener listener;
    private final Runnable noTags;
    private final Runnable onError;
    private boolean failed;

    public TagReaderTask(TrackInfoListener listener, Runnable noTags, Runnable onError) {
        this.listener = listener;
        this.noTags = noTags;
        this.onError = onError;
    }

    @Override
    protected TrackInfo doInBackground(Object... sources) {
        // Only sources[0] is read; any further arguments are ignored.
        Object source = sources[0];
        long length;
        try (InputStream in = open(source)) {
            if (source instanceof AssetFileDescriptor) {
                length = ((AssetFileDescriptor) source).getLength();
            } else if (source instanceof String && !((String) source).contains("://")) {
                length = new File((String) source).length();
            } else {
                // With -1, read returns null when no ID3v2 tag leads the stream, because -1 is
                // below the ID3v1 minimum.
                length = -1;
            }
            return read(new DataInputStream(in), length);
        } catch (IOException e) {
            failed = true;
            return null;
        }
    }

    private static InputStream open(Object source) throws IOException {
        if (source instanceof AssetFileDescriptor) {
            return ((AssetFileDescriptor) source).createInputStream();
        }
        String path = (String) source;
        // Uses the same "://" test as doInBackground, so both agree on url versus file.
        return path.contains("://") ? new URL(path).openStream() : new FileInputStream(path);
    }

    /** The tags of a song of the given length (-1 when unknown), or null when it has none. */
    static TrackInfo read(DataInputStream in, long length) throws IOException {
        byte[] header = new byte[ID3V2_HEADER_LENGTH];
        try {
            // A stream shorter than the 10-byte header can hold neither tag, so it counts as
            // untagged, not failed.
            in.readFully(header);
        } catch (EOFException e) {
            return null;
        }
        if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            // The size is syncsafe, seven bits per byte: bytes 00 00 02 01 give (2 << 7) | 1 =
            // 257, so 267 bytes are read with the header.
            int size = ((header[6] & 0x7f) << 21) | ((header[7] & 0x7f) << 14)
                    | ((header[8] & 0x7f) << 7) | (header[9] & 0x7f);
            byte[] tag = new byte[ID3V2_HEADER_LENGTH + size];
            // The factory is given the whole tag, header included, so the header already read is
            // copied in front of the body.
            System.arraycopy(header, 0, tag, 0, ID3V2_HEADER_LENGTH);
            in.readFully(tag, ID3V2_HEADER_LENGTH, size);
            try {
                ID3v2 id3 = ID3v2TagFactory.createTag(tag);
                return info(id3.getArtist(), id3.getAlbum(), id3.getYear());
            } catch (NoSuchTagException | UnsupportedTagException | InvalidDataException e) {
                // A tag that starts with ID3 but will not parse is an error, reported through
                // failed rather than as no tags.
                throw new IOException("Unreadable ID3v2 tag", e);
            }
        }
        // An unknown length (-1), or a stream too short for the header already read plus the ID3v1
        // tag, means no tag.
        if (length < ID3V2_HEADER_LENGTH + ID3v1Tag.TAG_LENGTH) {
            return null;
        }
        // The 10 header bytes are already consumed, so a 5000-byte file skips 5000 - 10 - 128 =
        // 4862 bytes and lands on its last 128.
        in.skipBytes((int) (length - ID3V2_HEADER_LENGTH - ID3v1Tag.TAG_LENGTH));
        byte[] tag = new byte[ID3v1Tag.TAG_LENGTH];
        in.readFully(tag);
        try {
            ID3v1 id3 = new ID3v1Tag(tag);
            return info(id3.getArtist(), id3.getAlbum(), id3.getYear());
        } catch (NoSuchTagException e) {
            return null;
        }
    }

    private static TrackInfo info(String artist, String album, String year) {
        TrackInfo info = new TrackInfo();
        info.artist = artist != null ? artist : "";
        info.album = album != null ? album : "";
        info.year = year != null ? year : "";
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // failed is checked first because a failed read also returns null, which would otherwise
        // look like a song without tags.
        if (failed) {
            onError.run();
        } else if (info == null) {
            noTags.run();
        } else {
            listener.onTrackInfo(info);
        }
    }
}
