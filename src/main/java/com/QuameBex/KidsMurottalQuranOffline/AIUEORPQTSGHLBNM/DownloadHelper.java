/*
 * Checks the status and content type before reading, then streams the body into the target file in
 * 16 KiB reads, reporting progress through the callback. The callback can stop the transfer by
 * returning true. The connection is always disconnected, and the file is deleted unless the stream
 * was read to its end.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads a URL to a file with an HTTP GET. */
public final class DownloadHelper {
    public interface ProgressCallback {
        /** Bytes between two onProgress calls. */
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long bytesDownloaded);
    }

    private DownloadHelper() {
    }

    /**
     * Fails with an IOException that says why: an HTTP error status, a MIME type listed as
     * unacceptable, or a broken transfer. A failed or stopped download leaves no file behind.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped and case is folded, so "Text/HTML;
                // charset=utf-8" is checked as "text/html"; the collection must hold lowercase
                // types to match.
                String mimeType = type.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as the total.
            callback.setTotalBytes(connection.getContentLength());
            boolean done = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[16 * 1024];
                long total = 0;
                long nextReport = callback.getProgressInterval();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (total >= nextReport) {
                        // The next threshold counts from the bytes actually written: with an
                        // interval of 65536 and full 16384-byte reads, reports fall at 65536,
                        // 131072 and so on.
                        nextReport = total + callback.getProgressInterval();
                        if (callback.onProgress(total)) {
                            break;
                        }
                    }
                }
                // A break from onProgress leaves count positive, so done stays false and the
                // partial file is deleted below.
                done = count == -1;
            } finally {
                if (!done) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
