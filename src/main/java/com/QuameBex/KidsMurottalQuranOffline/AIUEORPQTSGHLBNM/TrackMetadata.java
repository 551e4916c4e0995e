/*
 * Plain holder filled by StreamInfoTask.parse. Its fields are public except songTitle, which only
 * classes in this package can set.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

/**
 * A live stream's status as its server's status page reports it: online flag, listener counts,
 * bitrate and the song now playing. empty() is the shared "no data" sentinel, compared by
 * reference.
 */
public class TrackMetadata {
    /**
     * Never filled, so all counts are 0 and the title is "". It is shared, so callers must not
     * modify it.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** Non-zero when the stream is online. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song now playing; never null, "" means none. */
    public String getSongTitle() {
        return songTitle;
    }
}
