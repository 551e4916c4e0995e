/*
 * Keeps an in-memory index of downloaded audio, keyed by source URI, for whichever named index
 * file is open, and drives four helper services: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader are given an index file name to save or load, and AudioCacheUpdater is handed
 * downloads tagged with another index file. Requests arrive as start intents or bound method
 * calls. Results return as local broadcasts to the four inner receivers, which update cacheMap,
 * adjust the download count and rebroadcast AudioCache events. Maps are looked up by file name in
 * a static registry. When the last counted download ends, changes are saved and the foreground
 * notification is removed.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The MediaLoader methods near the end all forward to cacheMap behind a null check, because
 * onDestroy sets cacheMap to null while bound clients may still call in; with no map they return
 * an empty item, false or "".
 */
public class AudioCacheService extends Service implements MediaLoader {
    //=================================================================================================================================================================================
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles the saver's three results. Each branch acts only when the reported name equals
         * savingFile, so a result for a save that startSaver has since replaced with another key
         * is dropped. Every handled outcome clears savingFile and, if pendingFile holds a name,
         * hands it to startLoader and empties it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FILENAME");
                // savingFile is "" while no save runs, so no real file name matches and a stray
                // SAVED changes nothing.
                if (fileName != null && fileName.equals(savingFile)) {
                    // Stamped with the time the save started, so that changedSinceSave measures
                    // from this save. Any status change after that point makes lastChangeTime
                    // larger and triggers another save.
                    lastSaveTime = saveStartTime;
                    sendSaved(fileName);
                    // Clearing savingFile matters because startSaver refuses any key equal to
                    // savingFile; left set, a later save of the same file would never start.
                    savingFile = "";
                    // A name passed to startLoader here is also cleared by startLoader itself when
                    // it matches, so the extra assignment below only matters when startLoader
                    // declines because that name is already loading.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime untouched, so changedSinceSave stays
                    // true and the next saveIfChanged writes the index again.
                    sendCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // As with a cancel, lastSaveTime is not advanced, so the unsaved changes are
                    // still pending for the next saveIfChanged. The error broadcast carries an
                    // empty FILE extra.
                    sendError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    //=================================================================================================================================================================================
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles the loader's results in two modes. With MERGE_AND_DELETE set, the load came from
         * importCache and is merged into the open cache. Without it, the load came from
         * startLoader and is accepted only if the name still equals loadingFile, so a load that
         * was overtaken by another is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.MERGE_AND_DELETE", false)) {
                        // mergeCache succeeds only when a map is registered under fileName and
                        // fileName is not the open file; otherwise nothing is broadcast.
                        if (mergeCache(fileName)) {
                            // Stamping the change time makes changedSinceSave true, so the merged
                            // entries are written at the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(fileName);
                        }
                    } else if (fileName.equals(loadingFile)) {
                        // With allowMerge true, switchCache adopts the map registered under
                        // fileName and calls merge on it with the current map, then sets
                        // currentFile. If no map is registered it installs an empty map and calls
                        // startLoader, which declines here because loadingFile still equals
                        // fileName until it is cleared below.
                        switchCache(fileName, true);
                        if (fileName.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(fileName);
                        // Cleared last, after switchCache, so that startLoader inside switchCache
                        // sees the load as still running and does not start it twice.
                        loadingFile = "";
                    }
                }
            } else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FILENAME");
                // Only the load this service is waiting for is reported; cancels for other names
                // are ignored.
                if (fileName != null && fileName.equals(loadingFile)) {
                    sendCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FILENAME");
                // A missing import file is recorded so importCache skips that name from then on.
                // fileName may be null here; markNotFound ignores null or empty names.
                if (intent.getBooleanExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    sendError();
                    loadingFile = "";
                }
            } else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FILENAME");
                // A failed import is not marked not found, so a later importCache call for the
                // same name tries it again.
                if (intent.getBooleanExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.MERGE_AND_DELETE", false)) {
                    // do nothing
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    sendError();
                    loadingFile = "";
                }
            }
        }
    }

    //=================================================================================================================================================================================
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles the downloader's broadcasts. Each carries the index file name that was open when
         * download() queued it. An event is applied when that name is the open file or the URI is
         * already in the current map; otherwise it only settles the pending set and counter, or,
         * for a finished download, is forwarded to the updater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cachedFile = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUDIO_CACHE_FILENAME");
            // The local boolean shadows the field, so the field is read through
            // AudioCacheService.this. A null or missing tag gives false.
            boolean currentFile = cachedFile != null && cachedFile.equals(AudioCacheService.this.currentFile);

            if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // download() has already added the URI; ArraySet ignores the duplicate, so the
                    // set still holds it once.
                    addPending(fromUri);
                    sendDownloading(fromUri, toPath);
                }
            }

            // This is a plain if rather than else if, but it tests a different action from the
            // branch above, so at most one of the two runs for any broadcast.
            if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // The autoplay PendingIntent is fired before DOWNLOADED is rebroadcast; if
                        // its sender has cancelled it, the exception is swallowed and the rest of
                        // the handling continues.
                        if (intent.getBooleanExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // Read before removePending, which would otherwise make isPending false
                        // and skip the decrement.
                        boolean currentOrPending = currentFile || isPending(fromUri);
                        removePending(fromUri);
                        sendDownloaded(fromUri, toPath);
                        // Only downloads this service counted are subtracted. A URI that is in the
                        // map but was never started here, and is tagged with another file, leaves
                        // activeDownloads alone so the count stays matched to the increments in
                        // download().
                        if (currentOrPending) {
                            decrementDownloads();
                        }
                    }
                    // Downloads tagged with another index file are passed to the updater, which
                    // records them there. Both this and the branch above can run when the URI is
                    // also in the current map. sendSetDownloaded drops the request if the tag, URI
                    // or path is empty.
                    if (!currentFile) {
                        String toPath = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TO_PATH");
                        sendSetDownloaded(cachedFile, fromUri, toPath, intent);
                    }
                }
            } else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.contains(fromUri))) {
                    // Both byte counts default to 0 and are cast to int for the progress bar; for
                    // example 750000 of 3000000 bytes fills a quarter of it.
                    long progressCopiedBytes = intent.getLongExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TO_PATH");

                    String fileName = "";
                    if (toPath != null) {
                        fileName = fileNameOf(toPath);
                    }

                    // The shared builder is reused, so the content text set here stays on it until
                    // download() resets it to "".
                    Notification notification = notificationBuilder().setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressCopiedBytes, false).build();
                    // Uses the same id as startForeground in download(), so each progress update
                    // replaces the foreground notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // Counted only if this service started or is tracking the download, mirroring
                    // the DOWNLOADED branch so activeDownloads can reach zero.
                    if (currentFile || isPending(fromUri)) {
                        removePending(fromUri);
                        decrementDownloads();
                    }
                } else if (isPending(fromUri)) {
                    // Tagged with a cache file no longer open that the current map lacks.
                    removePending(fromUri);
                    // Decrementing here lets the service still leave the foreground when a counted
                    // download ends after the cache was switched.
                    decrementDownloads();
                }
            } else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    // When the downloader sends a message, it is rebroadcast in the FILE extra of
                    // an AudioCache ERROR; without one, the generic error with an empty FILE is
                    // sent.
                    String errorMessage = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        sendError();
                    }
                    // Same counting rule as for a cancel: only tracked downloads lower
                    // activeDownloads, and the final one triggers saveIfChanged and
                    // stopForeground.
                    if (currentFile || isPending(fromUri)) {
                        removePending(fromUri);
                        decrementDownloads();
                    }
                } else if (isPending(fromUri)) {
                    removePending(fromUri);
                    decrementDownloads();
                }
            }
        }
    }

    //=================================================================================================================================================================================
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles the updater's results. The KEY extra is the download's source URI, matching what
         * sendSetDownloaded put in. SAVED is always rebroadcast as DOWNLOADED; every branch lowers
         * the counter only for keys in the pending set.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PATH");
                    if (intent.getBooleanExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // removePending runs before decrementDownloads so that, if this was the last
                    // download, the pending set is already cleared when the save starts.
                    if (isPending(key)) {
                        removePending(key);
                        sendDownloaded(key, path);
                        decrementDownloads();
                    } else {
                        sendDownloaded(key, path);
                    }
                }
            } else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.KEY");
                // Cancels and errors from the updater produce no broadcast of their own; they only
                // release the pending slot.
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    decrementDownloads();
                }
            } else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    decrementDownloads();
                }
            }
        }
    }

    //=================================================================================================================================================================================
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the open index file; "" means none is open yet, which openCache treats as the case
     * where current entries are merged into the first file opened.
     */
    private String currentFile = "";
    /**
     * Name of the index file being loaded, "" when idle. startLoader refuses a key equal to it,
     * and the loader receiver only accepts results for it.
     */
    private String loadingFile;
    /**
     * Name of the index file being saved, "" when idle. startSaver refuses a key equal to it.
     */
    private String savingFile;
    /**
     * Name of an index file to load once the running save finishes; the saver receiver starts it
     * and clears it.
     */
    private String pendingFile = "";
    private long lastSaveTime;
    /**
     * Time startSaver began the current save. On SAVED it becomes lastSaveTime, so changes made
     * during the save still count: save starts at 1000, a position is set at 1200, SAVED arrives
     * at 1500, so lastSaveTime is 1000 and 1200 > 1000 leaves changedSinceSave true.
     */
    private long saveStartTime;
    private long lastChangeTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Incremented once per download started by download() and lowered by decrementDownloads, which
     * clamps it at 0; reaching 0 ends the foreground state.
     */
    private int activeDownloads;
    /**
     * URIs whose downloads are counted in activeDownloads. Kept null when empty, so isPending and
     * removePending check for null first.
     */
    private Set<String> pendingDownloads;
    private MediaLoader.StatusListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    //=================================================================================================================================================================================
    AudioCacheMap cacheMap;

    //=================================================================================================================================================================================
    private MediaLoader.StatusListener statusListener = new MediaLoader.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            sendStatusChange(uri, status);

            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    //=================================================================================================================================================================================
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Turns the map's delete results into broadcasts: DELETED with URI and path on success, or
     * ERROR with a formatted message naming the path on failure.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String path, boolean deleted) {
            if (deleted) {
                sendDeleted(fromUri, path);
            } else {
                sendError(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    //=================================================================================================================================================================================
    public static void registerMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    //=================================================================================================================================================================================
    public static AudioCacheMap getMap(String key) {
        AudioCacheMap value = null;
        if (key != null && key.length() > 0) {
            if (AudioCacheService.cacheMaps != null) {
                value = AudioCacheService.cacheMaps.get(key);
            }
        }
        return value;
    }

    //=================================================================================================================================================================================
    /** The downloaded file of a URI in any open cache, or null; AudioService plays it instead of streaming. */
    public static String findCachedPath(String uri) {
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                if (map.isCached(uri) && new File(map.getPath(uri)).exists()) {
                    return map.getPath(uri);
                }
            }
        }
        return null;
    }

    //=================================================================================================================================================================================
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(mapListener);
    }

    //=================================================================================================================================================================================
    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    //=================================================================================================================================================================================
    private void decrementDownloads() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    //=================================================================================================================================================================================
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        } else {
            int lastSlash = path.lastIndexOf('/');
            if (lastSlash < 0) {
                lastSlash = path.lastIndexOf('\\');
            }
            if (lastSlash >= 0) {
                return path.substring(lastSlash + 1);
            } else {
                return path;
            }
        }
    }

    //=================================================================================================================================================================================
    private NotificationCompat.Builder notificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    //=================================================================================================================================================================================
    private boolean changedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    //=================================================================================================================================================================================
    private void saveIfChanged() {
        if (changedSinceSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    //=================================================================================================================================================================================
    private void sendStatusChange(String uri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.STATUS", status.name());
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    //=================================================================================================================================================================================
    private boolean mergeCache(String key) {
        // Merging the open file into itself is skipped and reports false.
        if (key != null && key.length() > 0 && !key.equals(currentFile)) {
            AudioCacheMap map = getMap(key);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = mapListener;
                    map.statusListener = statusListener;
                    if (map != cacheMap) {
                        if (cacheMap != null) {
                            map.merge(cacheMap);
                        }
                    }
                    cacheMap = map;
                    // Registered under the open file's name, not under key, so saving currentFile
                    // finds the merged map; with currentFile "" registerMap ignores it.
                    registerMap(currentFile, cacheMap);
                }

                // getFileStreamPath resolves key inside the app's private files directory; the
                // deletion runs in the background and its outcome does not change the return
                // value.
                File file = getFileStreamPath(key);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    new DeleteFileTask(new DeleteFileTask.Callback() {
                        @Override
                        public final void onResult(boolean deleted) {
                            // The result of deleting the merged cache file is ignored.
                        }
                    }).execute(path);
                }
                // Marked even though the load succeeded, because importCache reads the same
                // preference to skip names already handled.
                markNotFound(this, key);
                if (key != null && key.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(key);
                }
                return true;
            }
        }
        return false;
    }

    //=================================================================================================================================================================================
    private void switchCache(String key, boolean allowMerge) {
        AudioCacheMap map = getMap(key);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerMap(key, cacheMap);
            startLoader(key);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            if (allowMerge && cacheMap != null) {
                if (map != cacheMap) {
                    map.merge(cacheMap);
                }
            }
            cacheMap = map;
        }
        currentFile = key;
    }

    //=================================================================================================================================================================================
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    //=================================================================================================================================================================================
    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    //=================================================================================================================================================================================
    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    //=================================================================================================================================================================================
    final void sendSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    //=================================================================================================================================================================================
    final void sendDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI", fromUri);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    //=================================================================================================================================================================================
    final void sendError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    //=================================================================================================================================================================================
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    //=================================================================================================================================================================================
    final void sendDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI", fromUri);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    //=================================================================================================================================================================================
    final void sendDownloading(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI", fromUri);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    //=================================================================================================================================================================================
    private void sendSetDownloaded(String currentFile, String key, String path, Intent downloadIntent) {
        if (currentFile != null && !currentFile.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent intent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (downloadIntent != null) {
                        intent.putExtras(downloadIntent.getExtras());
                    }
                    intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.KEY", key);
                    intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PATH", path);
                    ContextCompat.startForegroundService(AudioCacheService.this, intent);
                }
            }
        }
    }

    //=================================================================================================================================================================================
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null
                && pendingDownloads.contains(key);
    }

    //=================================================================================================================================================================================
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    //=================================================================================================================================================================================
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityHelper.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8; the channel is created with id
        // "audio_cache", matching notificationBuilder, at low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            // Create the channel object with the unique ID
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", name,
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Add the channel to the system.
            notificationManager.createNotificationChannel(channel);
        }

        // Ensures the service has a fresh map of its own rather than null or the
        // AudioCacheMap.EMPTY instance before attaching the listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        cacheMap.statusListener = statusListener;

        // Each receiver is registered only if it does not exist yet, and is unregistered and set
        // to null in onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clearing savingFile when its receiver is registered means no earlier name blocks
                // startSaver.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same for loadingFile, so startLoader accepts any key.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    //=================================================================================================================================================================================
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    //=================================================================================================================================================================================
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    //=================================================================================================================================================================================
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.action.SAVE_CACHE")) {
            // A missing FILENAME falls back to the open file; if both are empty, key stays empty
            // and startSaver ignores it.
            String key = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FILENAME");
            if (key == null || key.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    key = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save is skipped when nothing changed since the last
            // completed save.
            if (!onlyIfChanged || changedSinceSave()) {
                saveCache(key);
            }
        } else if (action.equals("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FILENAME");
            if (key == null || key.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    key = currentFile;
                }
            }
            // Only starts the load; the open cache switches when the loader's LOADED broadcast
            // arrives. startLoader ignores a key that is already loading.
            startLoader(key);
        } else if (action.equals("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.action.SET_ITEM")) {
            // do nothing
        } else if (action.equals("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped here; callers learn the outcome from the AudioCache
            // broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    //=================================================================================================================================================================================
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Detaching the listeners keeps a map that remains in the static registry from calling
        // into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    //=================================================================================================================================================================================
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    //=================================================================================================================================================================================
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    //=================================================================================================================================================================================
    private void saveCache(String key) {
        startSaver(key, cacheMap);
    }

    //=================================================================================================================================================================================
    private void startSaver(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (map != null) {
                if (!key.equals(savingFile)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerMap(key, map);
                    intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FILENAME", key);
                    savingFile = key;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(AudioCacheService.this, intent);
                }
            }
        }
    }

    //=================================================================================================================================================================================
    final void startLoader(String key) {
        if (key != null && key.length() > 0 && !key.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FILENAME", key);
            loadingFile = key;
            startService(intent);
            if (key.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    //=================================================================================================================================================================================
    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    //=================================================================================================================================================================================
    /* Stores the playback position of a track in its map entry; it is saved with the cache index.
     */
    public final void setPosition(String uri, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(uri, position);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    //=================================================================================================================================================================================
    /* The full path of a cache file name inside the cache directory.
     */
    public final String getCachePath(String fileName) {
        return new File((cacheMap != null ? cacheMap : AudioCacheMap.EMPTY).getDirectory(), fileName).getPath();
    }

    //=================================================================================================================================================================================
    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    //=================================================================================================================================================================================
    @Override
    public final void setCached(String key, boolean exists) {
        if (cacheMap != null) {
            cacheMap.setCached(key, exists);
        }
    }

    //=================================================================================================================================================================================
    @Override
    public final CacheItem getItem(String key) {
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    //=================================================================================================================================================================================
    @Override
    public final boolean contains(String key) {
        return (cacheMap != null) && cacheMap.contains(key);
    }

    //=================================================================================================================================================================================
    @Override
    public final boolean isCached(String key) {
        return (cacheMap != null) && cacheMap.isCached(key);
    }

    //=================================================================================================================================================================================
    @Override
    public final String getPath(String key) {
        return (cacheMap != null) ? cacheMap.getPath(key) : "";
    }

    //=================================================================================================================================================================================
    public final void openCache(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                registerMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
            switchCache(fileName, false);
        }
    }

    //=================================================================================================================================================================================
    public final void importCache(String fileName) {
        // Merges the given cache file into the current cache through the loader's MERGE_AND_DELETE
        // mode. Files marked not found, which includes files already imported, and the current
        // file are skipped.
        if (fileName.length() > 0) {
            // Reads the flag that markNotFound writes; if the file was reported missing or already
            // merged, the import is skipped.
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound) {
                if (!fileName.equals(currentFile)) {
                    // The loader is started in merge mode without setting loadingFile, so an
                    // import can run alongside a normal load and its LOADED goes to mergeCache.
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FILENAME", fileName);
                    intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    //=================================================================================================================================================================================
    /* Queues a download of the given URI unless it is already pending or already cached.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
                     PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file no longer exists falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                if (new File(path).exists()) {
                    // Already cached: status set to READY and ALREADY_IN_CACHE broadcast; nothing
                    // is counted, so no foreground notification starts.
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI", fromUri);
                    cachedIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(cachedIntent);
                    return true;
                }
            }
            if (ConnectivityHelper.isAvailable()) {
                // The status is QUEUED and the target path stored in the map before the downloader
                // starts, so cancelDownload can act on it and the receivers find the entry.
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                String path = cacheMap.makePath(fromUri);
                cacheMap.setPath(fromUri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI", fromUri);
                intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUTOPLAY", autoplay);
                // Tagged with the open file name so the receivers can tell, when the result
                // arrives, whether the cache was switched in between.
                intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                Notification notification = notificationBuilder()
                        .setContentText("")
                        .build();
                // The counter and foreground state are set up before the downloader starts;
                // addPending follows startService, which is enough because the download's
                // broadcasts are handled later on the main thread.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPending(fromUri);

                return true;
            }
        }
        return false;
    }

    //=================================================================================================================================================================================
    /* Downloads the given URI without overwriting and without autoplay.
     */
    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    //=================================================================================================================================================================================
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI", fromUri);
                intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    //=================================================================================================================================================================================
    public final boolean delete(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!ConnectivityHelper.isAvailable()) {
                return false;
            }

            if (cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    if (!new File(path).exists()) {
                        cacheMap.setCached(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        return true;
                    }
                    new DeleteFileTask(new DeleteFileTask.Callback() {
                        @Override
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                cacheMap.setCached(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                sendDeleted(fromUri, path);
                            } else {
                                sendError(fromUri, getString(R.string.unable_to_delete_file, path));

                            }
                        }
                    }).execute(path);
                    return true;
                }
                // A cached entry with an empty path returns true without changing anything.
                return true;
            }
        }
        return false;
    }

    //=================================================================================================================================================================================
}
