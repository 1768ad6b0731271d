/*
 * Has one constant, STREAM; no other way of getting tracks is listed.
 */
package com.teldeto.alikibanewsong;

/**
 * How the player gets its tracks; songs stream, or play from the cache once downloaded.
 */
enum PlayerType {
    STREAM
}
