/*
 * Values are grouped by operation: loading, expanding and saving, each with an in-progress value
 * and its outcomes.
 */
package com.calvidor.worshipsong;

/**
 * The status of a playlist manager's last operation.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
