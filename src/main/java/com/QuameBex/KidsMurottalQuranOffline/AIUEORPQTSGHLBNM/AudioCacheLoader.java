/*
 * IntentService that reads a tab-separated cache index from the app's private files on its worker
 * thread and makes the resulting map available through AudioCacheService.registerMap. Each request
 * ends in exactly one local broadcast whose action suffix names the outcome. The filename and the
 * merge flag are echoed back so the receiver can match the reply to its request.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads the cache index file FILENAME from the app's files directory, registers the map under that
 * name with AudioCacheService.registerMap, and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * onDestroy sets this on the main thread while the worker thread reads it, hence volatile. A
     * map read after destruction is dropped instead of registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FILENAME");
        // Starts as ERROR, so a null or empty filename and an IOException both end in the ERROR
        // broadcast.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheMap map = AudioCacheMap.read(file);
                    if (cancelled) {
                        result = "CANCELLED";
                    } else {
                        AudioCacheService.registerMap(fileName, map);
                        result = "LOADED";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent broadcast = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FILENAME", fileName);
        // Defaults to false when the request carried no flag.
        broadcast.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
