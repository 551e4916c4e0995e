/*
 * Declares the cache operations keyed by URI: reading and updating an entry's status, cached flag
 * and progress, looking up its file path, and starting a download with optional autoplay through a
 * PendingIntent. It also defines a listener type for status changes.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.app.PendingIntent;

/** The download cache as AudioCacheService implements it; the audio screens type their cache field with it. */
public interface MediaLoader {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    void setProgress(String uri, int progress);

    void setStatus(String key, CacheItem.Status status);

    void setCached(String key, boolean cached);

    CacheItem getItem(String key);

    boolean contains(String key);

    boolean isCached(String key);

    String getPath(String key);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
