package com.brivitia.gntumam;

/**
 * The stored status of playlist management, written by {@link Audio605893_PlaylistManager}.
 */
enum PlaylistStatus {
    /**
     * What getStatus reports before any status has been stored.
     */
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
