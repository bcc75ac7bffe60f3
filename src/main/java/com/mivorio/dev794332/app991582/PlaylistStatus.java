/*
 * Lists the states a playlist manager moves through while loading, expanding and saving a
 * playlist, with success, error and cancelled outcomes for each.
 */
package com.mivorio.dev794332.app991582;

/**
 * Where a playlist manager stands. The names are stored in shared preferences and sent in the
 * STATUS extra, so they must not change.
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
