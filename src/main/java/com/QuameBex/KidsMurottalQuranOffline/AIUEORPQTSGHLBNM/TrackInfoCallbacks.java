/*
 * Defines what StreamInfoTask calls from onPostExecute: success with parsed metadata, or failure
 * with the URL and a negative error code.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

/**
 * Result of a live stream's status lookup (StreamInfoTask), delivered on the main thread.
 * A cancelled lookup reports nothing.
 */
public interface TrackInfoCallbacks {
    /** The server could not be reached or the connection failed (the URL is bad). */
    int ERROR_IO = -1;
    /** The server answered with an HTTP status other than 200. */
    int ERROR_HTTP_STATUS = -2;
    /** The status page is not a valid comma-separated status line (the URL is bad). */
    int ERROR_MALFORMED_PAGE = -3;

    /**
     * StreamInfoTask passes only non-null metadata here; failures go to onError.
     */
    void onTrackInfoReceived(TrackMetadata metadata);

    /** The lookup of url failed with one of the ERROR_ codes. */
    void onError(String url, int errorCode);
}
