/*
 * Lists the states of loading, expanding and saving a playlist, each with in-progress, done, error
 * and cancelled forms.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

/** State of a playlist manager's last job; name() is stored in prefs, so keep the spellings. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
