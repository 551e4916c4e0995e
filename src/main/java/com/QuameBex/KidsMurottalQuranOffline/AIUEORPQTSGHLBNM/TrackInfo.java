/*
 * Holds four tags read through a MediaMetadataRetriever. read fills them through tag, which turns
 * an absent tag into "", and always releases the retriever, so callers must not reuse it
 * afterwards.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.media.MediaMetadataRetriever;

/** A file's tags; a missing tag is "". */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";

    /** Reads the tags of the retriever's data source and releases it; null when it has none. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        try {
            TrackInfo info = new TrackInfo();
            info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Null only when all four tags are empty; a single tag, such as a year alone, is
            // enough.
            return (info.title + info.artist + info.album + info.year).length() > 0 ? info : null;
        } finally {
            // Runs even when extraction throws, so the retriever is freed on every path.
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Exceptions from release are swallowed so they never hide read's result or its
            // exception.
            retriever.release();
        } catch (Exception e) {
            // Releasing only frees the native side; nothing is lost.
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
