package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

/**
 * Result of an asset or file tag lookup (AssetInfoTask, LocalInfoTask), delivered on the main
 * thread. A cancelled lookup reports nothing.
 */
public interface TrackInfoListener {
    /** info is null when the track has no tags or cannot be read. */
    void onTrackInfoLoaded(TrackInfo info);
}
