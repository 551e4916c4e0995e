/*
 * A plain mutable record with defaults: status NONE, not cached, and empty filename and path.
 * empty() therefore gives an item that reads as absent rather than null.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

/**
 * One entry of an AudioCacheMap: the cache status of an audio URI, whether its file is cached,
 * and where that file lives. filename is the file's name inside the cache directory
 * (AudioCacheService.getCachePath turns it back into a full path).
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    public boolean cached;
    public String filename = "";
    String path = "";
    int progress;
    int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
