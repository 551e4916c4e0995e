/*
 * An AsyncTask that points a MediaMetadataRetriever at the first given URI in the background. It
 * hands the TrackInfo built by TrackInfo.read to an optional listener on the main thread; a source
 * that cannot be opened yields null.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/** Reads the tags of a file, given its path or a file: or network URI. */
public class LocalInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public LocalInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        Uri uri = Uri.parse(uris[0]);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A bare path or a file: URI is opened by its path; any other scheme goes through the
            // URI overload with empty headers.
            if (uri.getScheme() == null || "file".equals(uri.getScheme()))
                retriever.setDataSource(uri.getPath());
            else
                retriever.setDataSource(uris[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            TrackInfo.release(retriever);
            return null;
        }
        return TrackInfo.read(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (listener != null)
            listener.onTrackInfoLoaded(info);
    }
}
