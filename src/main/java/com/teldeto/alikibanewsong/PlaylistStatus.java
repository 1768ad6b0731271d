/*
 * Lists a playlist manager's outcomes for loading (fresh, stale, not found, error, cancelled),
 * expanding and saving, with UNKNOWN before any.
 */
package com.teldeto.alikibanewsong;

/**
 * What a playlist manager did last. The managers store its name in their preferences and send it
 * in their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
