/*
 * Constants for the playlist manager's status: UNKNOWN, then in-progress and outcome values for
 * loading, expanding and saving.
 */
package com.quavebex.padang;

/**
 * The playlist manager's status, persisted by name.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
