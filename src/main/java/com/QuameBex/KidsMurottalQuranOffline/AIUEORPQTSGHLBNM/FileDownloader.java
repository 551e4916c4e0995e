/*
 * Downloads files on the IntentService worker thread, one queued request at a time, and reports
 * start, progress, cancellation, completion or error as local broadcasts that carry the requesting
 * intent's extras. onStartCommand sees each intent on the main thread before it is queued. There a
 * cancel flags the running download when URI and timestamp match, or is parked in queuedCancels
 * for a later request of the same URI. onHandleIntent reads the request, applies any parked cancel
 * and calls downloadFile, which picks the target file, holds a Wi-Fi lock and hands a
 * ProgressListener to DownloadHelper. Both threads share the cancelled flag, fromUri, timestamp
 * and progressListener.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOADED = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ERROR = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.ERROR_MESSAGE";

    /**
     * URI and timestamp of the request being handled, written on the worker thread and compared by
     * onStartCommand on the main thread; a timestamp of 0 means the request carried none and
     * matches any cancel.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after downloadFile
     * returns to choose between the cancelled and completed broadcasts.
     */
    private volatile boolean cancelled;
    /** Cancel timestamps of downloads that were still queued when their cancel came, by URI. */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the current or last download, kept so a cancel can reach the flag that
     * DownloadHelper polls.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Relays DownloadHelper's progress as broadcasts and answers its stop queries from its own
     * cancelled flag.
     */
    private final class ProgressListener implements DownloadHelper.ProgressCallback {
        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;
        /**
         * Starts from the service flag at creation; after that, onStartCommand and onDestroy set
         * it directly.
         */
        volatile boolean cancelled = FileDownloader.this.cancelled;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        // report progress every 5% of the total, but at least every 2 MB
        @Override
        public final int getProgressInterval() {
            // For 100 MB the interval is 5 MB; for 10 MB, 5% is about 0.5 MB, so 2 MB wins, as it
            // does for a total of 0 or below.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // returns true when the download should stop
        @Override
        public final boolean onProgress(long bytesDownloaded) {
            // Once cancelled, no more progress broadcasts go out, and the true return tells
            // DownloadHelper to stop.
            if (!cancelled) {
                FileDownloader.broadcastProgress(FileDownloader.this, fromUri, bytesDownloaded, totalBytes, sourceIntent);
            }
            return cancelled;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both places so a download still running stops at its next progress callback.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests took effect in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // The service keeps its fields between requests, so the flag left by an earlier cancelled
        // download must be cleared.
        cancelled = false;
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A cancel that came while this download was queued stops it before it starts.
        Long cancelTime = (fromUri != null) ? queuedCancels.remove(fromUri) : null;
        // A stamp of 0 on either side always matches; otherwise a cancel stamped 100 stops a
        // download stamped 90 but not one stamped 120. The entry is removed either way, so it acts
        // at most once.
        if (cancelTime != null && (cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp))
            cancelled = true;
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing target file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Checked after the parked cancel is consumed, so a bad request still clears it; the error
        // carries whatever URI was given, possibly null.
        if (fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // A request already cancelled never starts a transfer, and toFile stays null.
        File toFile = cancelled ? null : downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before success, so a cancelled download never reports completion, and reported
        // here alone, once.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // Null here means downloadFile already broadcast an error.
        if (toFile != null)
            broadcastCompleted(fromUri, toFile.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel stamped before the running download's timestamp does not stop it; 0 on
                // either side skips the check.
                boolean timestampOk = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A cancel without a URI stops whatever is running; an empty URI neither stops nor
                // parks anything.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                } else if (fromUri.length() > 0) {
                    // Not running: the download may still be queued behind the running one.
                    queuedCancels.put(fromUri, timestamp);
                }
            }
        }
        // Cancel intents are still passed on to the base class; onHandleIntent skips them, and
        // the queued downloads go on.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the target file after the download or when an existing file is kept, and null after
     * an I/O error, which it broadcasts itself.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        if (fromUri == null || toPath == null)
            return null;
        File toFile = new File(toPath);
        // A directory target gets a file name guessed from the URI.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }
        // Kept files skip the transfer and the started broadcast, yet onHandleIntent still reports
        // them as downloaded.
        if (!overwrite && toFile.exists())
            return toFile;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            // if there is wifi, we'll make it stay on
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it however many
                // acquires happened.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    // The download goes on without the lock.
                    e.printStackTrace();
                }
            }
            final String finalToPath = toFile.getAbsolutePath();
            broadcastStarted(this, fromUri, finalToPath, sourceIntent);
            // Stored in the field so onStartCommand and onDestroy can flag it; the intent copy
            // keeps the progress broadcasts apart from the original request.
            progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
            DownloadHelper.download(
                    fromUri,
                    toFile,
                    acceptHeader,
                    unacceptableMimeTypes,
                    progressListener
            );
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), sourceIntent);
            return null;
        }
        finally {
            // Runs on success, on an I/O error, or on any other exception from the download.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return toFile;
    }

    // utility methods

    private static void broadcastStarted(FileDownloader fileDownloader, String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go in first so receivers can match the broadcast to their request;
        // the puts after them override any same-named keys.
        if (sourceIntent != null)
            intent.putExtras(sourceIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        fileDownloader.broadcastManager.sendBroadcast(intent);
    }

    private static void broadcastProgress(FileDownloader fileDownloader, String fromUri, long bytesDownloaded, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytesDownloaded);
        // Whatever DownloadHelper passed to setTotalBytes, or 0 if it never did.
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        fileDownloader.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCompleted(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        // The message may be null, for example from an exception created without one.
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }
}
