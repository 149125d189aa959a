/*
 * Each constant names one stage or result of loading, expanding or saving; because the name is
 * stored, renaming a constant stops old values reading back.
 */
package com.briradex.songs.amardig;

/**
 * What PlaylistManager last did or is doing. It persists the name, so getStatus can read it back.
 */
enum PlaylistStatus
{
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
