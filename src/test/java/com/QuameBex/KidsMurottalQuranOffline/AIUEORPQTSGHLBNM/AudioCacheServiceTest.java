/*
 * Robolectric tests that drive AudioCacheService through start intents: downloading into the cache
 * with autoplay, rejecting an HTML response, cancelling, deleting, saving, loading and importing
 * the index, and recording a download into a cache file that is no longer open. A local HttpServer
 * serves three paths, and a LocalBroadcastManager receiver collects every AudioCache broadcast
 * into received. Services started by the code under test are not run automatically here, so pump
 * takes each started intent and runs it as the system would. await repeats pump and scans received
 * until a matching broadcast arrives, and the tests assert on service state and the files on disk.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives AudioCacheService with intents, and plays the system's part for the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String P = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.";
    /**
     * Filled in setUp with a repeating byte pattern, so a byte-for-byte compare catches truncated
     * or mixed-up downloads.
     */
    static final byte[] AUDIO = new byte[5000];

    Application app;
    HttpServer server;
    String base;
    /**
     * Counts requests to /a.mp3, including "/a.mp3?queued" because the query is not part of the
     * context path. A count of 1 shows that a file was served from the cache, or that a cancelled
     * queued download was never fetched.
     */
    final AtomicInteger audioRequests = new AtomicInteger();
    /**
     * Holds slow.mp3 after its first megabyte until a test, or tearDown, counts it down.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final List<Intent> received = new ArrayList<>();
    /**
     * AudioService start intents, recorded rather than run, so autoplay can be counted.
     */
    final List<Intent> playIntents = new ArrayList<>();
    /**
     * One FileDownloader controller is reused for every intent, so cancels and queued downloads
     * reach the same instance, as with a running service.
     */
    ServiceController<FileDownloader> downloader;
    /**
     * Incremented for each FileDownloader command, so every command carries a distinct start id.
     */
    int startId;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // the support library keeps one LocalBroadcastManager per process; each test is a new process
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The cast wraps, so the bytes run 0..127, -128..-1 and then repeat.
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets /a.mp3 be served while a /slow.mp3 handler is blocked on the latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/a.mp3", exchange -> {
            audioRequests.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(AUDIO); }
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // Six bytes sent as text/html; the error test expects this content type to appear in
            // the message.
            exchange.sendResponseHeaders(200, 6);
            try (OutputStream out = exchange.getResponseBody()) { out.write("<html>".getBytes()); }
        });
        // 3 MB, stalled after the first MB until the test releases it
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length is 3 MB (3 << 20), but only 1 MB (1 << 20) is sent before the
            // stall. The flush lets the client start reading, so a DOWNLOADING broadcast can
            // arrive.
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1 << 20]);
                out.flush();
                // Waits at most 10 s, so a test that never releases the latch cannot hang the
                // handler forever.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[2 << 20]);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "STATUS_CHANGE", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Broadcasts that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets a blocked slow.mp3 handler finish before the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    /**
     * Builds an explicit intent for AudioCacheService with the prefixed action and one prefixed
     * string extra.
     */
    static Intent cacheIntent(String action, String extraKey, String extraValue) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
        intent.putExtra(P + "extra." + extraKey, extraValue);
        return intent;
    }

    /** Starts the services the app started, as the system would, and runs the main looper. */
    void pump() {
        Intent intent;
        // Runs until no started intent is left, including intents queued by the commands run
        // inside this loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An intent with no component gets an empty name and falls through to the last branch.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (name.equals(P + "AudioService")) {
                playIntents.add(intent);
            } else if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class, intent).create();
                }
                // Every FileDownloader intent goes to the same instance with a new start id.
                downloader.withIntent(intent).startCommand(0, ++startId);
            } else {
                // Any name other than the loader or the saver is run as AudioCacheUpdater.
                Class<? extends Service> type = name.equals(AudioCacheLoader.class.getName()) ? AudioCacheLoader.class
                        : name.equals(AudioCacheSaver.class.getName()) ? AudioCacheSaver.class : AudioCacheUpdater.class;
                // Each loader, saver or updater intent gets a fresh instance that is created and
                // started once.
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
        }
        // Delivers queued broadcasts and main-thread callbacks, so received is current before it
        // is scanned.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (bounded) for a broadcast of the action whose extra STATUS or FROM_URI has the given value, if one is given. */
    Intent await(String action, String extraKey, String value) throws InterruptedException {
        // At most 1000 rounds of 10 ms (about 10 s) before the test fails.
        for (int i = 0; i < 1000; i++) {
            pump();
            for (Intent intent : received) {
                if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())
                        && (extraKey == null || value.equals(intent.getStringExtra(P + "extra." + extraKey)))) {
                    // Consumes the match, so a later wait for the same action needs a new
                    // broadcast. Returning right after the remove keeps the loop from iterating
                    // over a list it has changed.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action);
    }

    ServiceController<AudioCacheService> start(Intent intent) {
        // Each call builds a new service instance and starts it with start id 1.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    ServiceController<AudioCacheService> download(String uri) throws InterruptedException {
        ServiceController<AudioCacheService> controller = start(cacheIntent("DOWNLOAD", "FROM_URI", uri));
        await("DOWNLOADED", "FROM_URI", uri);
        return controller;
    }

    @Test
    public void downloadCachesTheFileAutoplaysAndAnswersAlreadyInCacheTheSecondTime() throws Exception {
        String uri = base + "/a.mp3";
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        Intent intent = cacheIntent("DOWNLOAD", "FROM_URI", uri);
        intent.putExtra(P + "extra.AUTOPLAY", true);
        // The PendingIntent targets AudioService's PLAY action, so autoplay shows up as one entry
        // in playIntents after pump.
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        ServiceController<AudioCacheService> controller = start(intent);
        AudioCacheService service = controller.get();

        Intent downloaded = await("DOWNLOADED", "FROM_URI", uri);
        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(new File(service.cacheMap.getDirectory()), new File(path).getParentFile());
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getPath(uri));
        assertEquals(path, service.getCachePath(service.getItem(uri).filename));
        // A second DOWNLOAD for a cached URI answers ALREADY_IN_CACHE with the same path and makes
        // no new request.
        controller.withIntent(cacheIntent("DOWNLOAD", "FROM_URI", uri)).startCommand(0, 2);
        assertEquals(path, await("ALREADY_IN_CACHE", "FROM_URI", uri).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(1, audioRequests.get());
        assertEquals(1, playIntents.size());
        // With no work left, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlResponseEndsInErrorAndNothingIsCached() throws Exception {
        String uri = base + "/page.html";
        AudioCacheService service = start(cacheIntent("DOWNLOAD", "FROM_URI", uri)).get();

        // An ERROR broadcast carries no FROM_URI filter here, so the first ERROR seen is taken;
        // its FILE extra holds the message.
        String message = await("ERROR", null, null).getStringExtra(P + "extra.FILE");
        assertTrue(message, message.contains("text/html"));
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
        // The item is marked ERROR and no file is left at its path.
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void cancelDownloadStopsTheRunningOrQueuedDownloadAndTheRestGoOn() throws Exception {
        String slow = base + "/slow.mp3", queued = base + "/a.mp3?queued", uri = base + "/a.mp3";
        ServiceController<AudioCacheService> controller = start(cacheIntent("DOWNLOAD", "FROM_URI", slow));
        AudioCacheService service = controller.get();
        // Waiting for DOWNLOADING makes sure the slow download is running, so this cancel hits a
        // running download rather than a queued one.
        await("DOWNLOADING", "FROM_URI", slow);
        controller.withIntent(cacheIntent("DOWNLOAD", "FROM_URI", queued)).startCommand(0, 2);
        controller.withIntent(cacheIntent("DOWNLOAD", "FROM_URI", uri)).startCommand(0, 3);
        // Delivers the two new downloads to the downloader, where they queue behind the slow one.
        pump();

        service.cancelDownload(queued);
        service.cancelDownload(slow);
        pump();
        // a service that stopped itself is destroyed by the system, with the downloads queued in it
        assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
        // Lets the stalled handler finish; the client it writes to is gone by now.
        release.countDown();
        await("DOWNLOADED", "FROM_URI", uri);

        assertEquals(CacheItem.Status.CANCELLED, service.getItem(slow).status);
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(queued).status);
        assertFalse(service.isCached(slow) || service.isCached(queued));
        // The single request is for uri, so the cancelled queued download was never fetched.
        assertEquals(1, audioRequests.get());
        int cancels = 0;
        // Both cancels are reported through a CANCELLED status extra, and neither is reported as
        // an error.
        for (Intent intent : received) {
            assertFalse(intent.getAction().endsWith("ERROR"));
            if ("CANCELLED".equals(intent.getStringExtra(P + "extra.STATUS"))) cancels++;
        }
        assertEquals(2, cancels);
        assertTrue(shadowOf(service).isForegroundStopped());
        // a cancel with no extras cancels whatever runs
        downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)).startCommand(0, ++startId);
    }

    @Test
    public void deleteRemovesTheCachedFileAndItsMark() throws Exception {
        String uri = base + "/a.mp3";
        ServiceController<AudioCacheService> controller = download(uri);
        // The path is taken before the delete, so its file can be checked afterwards.
        String path = controller.get().getPath(uri);

        controller.withIntent(cacheIntent("DELETE", "FROM_URI", uri)).startCommand(0, 2);
        assertEquals(path, await("DELETED", "FROM_URI", uri).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(controller.get().isCached(uri));
    }

    /** Fills a service's map, saves it under fileName and destroys the service, as if the process ended. */
    void saveEntries(String fileName, String uri) throws InterruptedException {
        // START with an empty URI only brings up a service whose map can be filled directly.
        ServiceController<AudioCacheService> controller = start(cacheIntent("START", "FROM_URI", ""));
        AudioCacheService service = controller.get();
        service.setStatus(uri, CacheItem.Status.PAUSED);
        service.setCached(uri, true);
        service.setProgress(uri, 42);
        service.setPosition(uri, 1234);
        // The path is set in the cache directory under x.mp3; assertRestored expects the filename
        // x.mp3 to come back with it.
        service.cacheMap.setPath(uri, service.getCachePath("x.mp3"));
        // A second entry checks that more than one entry survives the round trip.
        service.setStatus("other", CacheItem.Status.QUEUED);

        controller.withIntent(cacheIntent("SAVE_CACHE", "FILENAME", fileName)).startCommand(0, 2);
        await("SAVED", "FILENAME", fileName);
        controller.destroy();
        // Clears the map registered under fileName, as a process end would, so the next service
        // has to read the saved file.
        AudioCacheService.registerMap(fileName, null);
    }

    /**
     * Checks each value saveEntries set, plus the second entry.
     */
    static void assertRestored(AudioCacheService service, String uri) {
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertTrue(item.cached);
        assertEquals("x.mp3", item.filename);
        assertEquals(service.getCachePath("x.mp3"), service.getPath(uri));
        assertEquals(42, item.progress);
        assertEquals(1234, item.position);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("other").status);
    }

    @Test
    public void loadCacheInANewInstanceRestoresTheSavedEntries() throws Exception {
        saveEntries("Audio112051_cache.dat", "http://host/1.mp3");

        // A new instance loads the file the earlier, destroyed instance saved.
        AudioCacheService service = start(cacheIntent("LOAD_CACHE", "FILENAME", "Audio112051_cache.dat")).get();
        await("LOADED", "FILENAME", "Audio112051_cache.dat");
        assertRestored(service, "http://host/1.mp3");
    }

    @Test
    public void importCacheMergesAnotherIndexOnceAndMarksIt() throws Exception {
        saveEntries("audio_cache.dat", "http://host/2.mp3");
        AudioCacheService service = start(cacheIntent("START", "FROM_URI", "")).get();
        // An entry of the importing service's own, which the merge must keep.
        service.setStatus("mine", CacheItem.Status.STOPPED);

        service.importCache("audio_cache.dat");
        await("LOADED", "FILENAME", "audio_cache.dat");
        assertRestored(service, "http://host/2.mp3");
        assertEquals(CacheItem.Status.STOPPED, service.getItem("mine").status);
        // The import records a flag in the AudioCacheService preferences under notfound_ plus the
        // file name.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_audio_cache.dat", false));
        // The imported file is removed by a service run in the background; pump keeps running
        // started services until it is gone or about 5 s pass.
        for (int i = 0; i < 500 && app.getFileStreamPath("audio_cache.dat").exists(); i++) {
            pump();
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());

        // With the flag set, a second import starts no service at all.
        service.importCache("audio_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForACacheFileNoLongerOpenIsRecordedInThatFile() throws Exception {
        String uri = base + "/a.mp3";
        ServiceController<AudioCacheService> controller = start(cacheIntent("START", "FROM_URI", ""));
        AudioCacheService service = controller.get();
        // Both downloads below start while Audio112057_cache.dat is open; the switch to another
        // file happens before they finish.
        service.openCache("Audio112057_cache.dat");
        controller.withIntent(cacheIntent("DOWNLOAD", "FROM_URI", uri)).startCommand(0, 2);
        controller.withIntent(cacheIntent("DOWNLOAD", "FROM_URI", base + "/page.html")).startCommand(0, 3);
        service.openCache("Audio112062_cache.dat");

        String path = await("DOWNLOADED", "FROM_URI", uri).getStringExtra(P + "extra.TO_PATH");
        // The finished download is not in the map now open, but the first file on disk records it
        // as cached and DOWNLOADED at the broadcast path.
        assertFalse(service.contains(uri));
        AudioCacheMap saved = AudioCacheMap.read(app.getFileStreamPath("Audio112057_cache.dat"));
        assertTrue(saved.isCached(uri));
        assertEquals(path, saved.getPath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
        // the failed one ends the foreground too
        for (int i = 0; i < 500 && !shadowOf(service).isForegroundStopped(); i++) {
            pump();
            Thread.sleep(10);
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
