package com.quavevia.developer;

/**
 * The playlist manager's last step, kept in its shared preferences and sent in its ERROR and
 * PLAYLIST_NOT_LOADED broadcasts.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    /** A saved list was read and is young enough. */
    FRESH,
    /** A saved list exists but is older than the request allows. */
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
