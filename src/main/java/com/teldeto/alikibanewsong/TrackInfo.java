/*
 * A mutable holder that TagReaderTask fills, never with null fields, and passes to its listener.
 */
package com.teldeto.alikibanewsong;

/**
 * The tags of a song file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
