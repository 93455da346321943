/*
 * Names each step a playlist manager's load, expand and save can reach, plus UNKNOWN. The managers
 * save and send these by name, so the text of each constant is part of the saved data.
 */
package com.obtano.bts;

/**
 * What a playlist manager last did with its playlist. The managers store the name in their
 * preferences and send it in their STATUS extra.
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
