/*
 * TagReaderTask calls this with the tags it read once its background work ends.
 */
package com.teldeto.alikibanewsong;

/**
 * Gets the tags read from a song; a null info means the song has none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
