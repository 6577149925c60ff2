/*
 * Names each stage of loading, expanding and saving a playlist with its success, failure or cancel
 * outcome.
 */
package com.zalvolor.refaatmohmdmp3;

/**
 * What Podcast21633_PlaylistManager last did; its name is stored in preferences.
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
