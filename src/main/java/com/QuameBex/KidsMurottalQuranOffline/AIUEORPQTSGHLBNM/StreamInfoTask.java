/*
 * Runs one status lookup per execute. doInBackground fetches the page off the main thread, records
 * the URL and an error code in fields, and returns parsed metadata or null. onPostExecute then
 * passes either the metadata or the URL and error code to the callbacks on the main thread. parse
 * is static and works on any page text.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page ("/7.html" on the stream's host, the
 * SHOUTcast-style page the screens call "7Html") and parses it into a TrackMetadata.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackMetadata> {
    /**
     * The limit applies separately to connecting and to each read, so a slow server can take
     * longer than 15 s overall.
     */
    private static final int TIMEOUT_MS = 15000;

    private final TrackInfoCallbacks callbacks;
    /**
     * Written in the background and read in onPostExecute; AsyncTask orders the two.
     */
    private String url;
    private int errorCode;

    public StreamInfoTask(TrackInfoCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Only the first URL is used.
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The server sends the status page only to a browser; anything else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200, redirect codes included, is reported as an HTTP error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = TrackInfoCallbacks.ERROR_HTTP_STATUS;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The whole body is read into memory before parsing.
            for (int n; (n = in.read(buffer)) != -1; )
                page.write(buffer, 0, n);
            in.close();
            TrackMetadata metadata = parse(page.toString("UTF-8"));
            // A page that arrived but does not parse gets its own code, distinct from I/O
            // failures.
            if (metadata == null)
                errorCode = TrackInfoCallbacks.ERROR_MALFORMED_PAGE;
            return metadata;
        } catch (IOException | RuntimeException e) {
            // RuntimeExceptions, such as a non-HTTP URL failing the cast, are reported as I/O
            // errors too.
            errorCode = TrackInfoCallbacks.ERROR_IO;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Without callbacks the result is dropped.
        if (callbacks == null)
            return;
        if (metadata != null)
            callbacks.onTrackInfoReceived(metadata);
        else
            callbacks.onError(url, errorCode);
    }

    /**
     * Parses the status page, whose body is one line "current listeners,stream status (1 online,
     * 0 offline),peak listeners,max listeners,unique listeners,bitrate,song title"; the song
     * title may itself hold commas. Null when the page does not hold such a line.
     */
    static TrackMetadata parse(String page) {
        // The tag search ignores case, but slicing uses the original text, so the title keeps its
        // case.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body");
        int end = lower.lastIndexOf("</body>");
        // Keeps the text from "<body" up to the last "</body>", or to the end when that tag is
        // missing or comes before "<body". Without a "<body" tag the whole page is used.
        if (start >= 0)
            page = page.substring(start, end > start ? end : page.length());
        // Tags are stripped first, then the limit of 7 keeps commas in the title, e.g.
        // "3,1,5,100,4,128,Al-Fatiha, Verse 1" gives the title "Al-Fatiha, Verse 1".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, an empty page included, counts as malformed.
        if (fields.length < 7)
            return null;
        TrackMetadata metadata = new TrackMetadata();
        // Any count field that is not a number makes the whole page malformed.
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
