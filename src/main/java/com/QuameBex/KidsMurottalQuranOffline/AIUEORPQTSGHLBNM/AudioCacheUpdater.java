/*
 * Foreground IntentService that marks one key as downloaded in a cache index file. It edits the
 * map registered for that filename when there is one; otherwise it reads the file or starts a
 * fresh map, and then writes the whole map back. The outcome goes out as one local broadcast that
 * carries all of the request's extras, so receivers get the key and the path back.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (SET_DOWNLOADED: KEY cached at PATH) in the cache index file
 * AUDIO_CACHE_FILENAME, which is not the one AudioCacheService has open, and broadcasts SAVED,
 * CANCELLED or ERROR with the request's extras. It is started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.KEY");
        String path = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PATH");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (fileName != null && fileName.length() > 0 && key != null && path != null) {
            try {
                File file = getFileStreamPath(fileName);
                AudioCacheMap map = AudioCacheService.getMap(fileName);
                if (map == null) {
                    // Without a registered map, the edit works on a copy read from disk, or on an
                    // empty map when no file exists yet, so the first download creates the index.
                    map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
                }
                map.setCached(key, true);
                map.setPath(key, path);
                // getItem returns the record that setCached just stored, so this assignment lands
                // in the map. It bypasses setStatus, so no status listener is told.
                map.getItem(key).status = CacheItem.Status.DOWNLOADED;
                // A registered map is changed in memory and also written to disk, so
                // AudioCacheService sees the download without a reload.
                map.write(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
