/*
 * Background task that opens a MediaMetadataRetriever on the byte range an AssetFileDescriptor
 * covers, builds a TrackInfo from it, and hands the result (null on failure) to the listener on
 * the main thread.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset, given its AssetFileDescriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because the asset is a slice of a larger file. The
            // descriptor is closed in finally on success and failure alike, and a source that
            // fails to open releases the retriever and yields null.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } catch (RuntimeException e) {
            TrackInfo.release(retriever);
            return null;
        } finally {
            try {
                fd.close();
            } catch (Exception e) {
                // The retriever holds what it needs.
            }
        }
        return TrackInfo.read(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (listener != null)
            listener.onTrackInfoLoaded(info);
    }
}
