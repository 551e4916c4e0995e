/*
 * Tests the three track-info tasks. AssetInfoTask and LocalInfoTask read tags that the test
 * registers on Robolectric's MediaMetadataRetriever shadow and report them to a TrackInfoListener.
 * StreamInfoTask fetches a status page from a local HTTP server and reports either parsed
 * TrackMetadata or an error code to TrackInfoCallbacks. Both listeners append to one shared
 * results list. Because finish waits for each task before the next one starts, the order of the
 * results is the order of execution.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Shared by both listeners, so the results from the tag tasks and the stream tasks are checked
     * by their index.
     */
    private final List<Object> results = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();

    private final TrackInfoListener tagListener = new TrackInfoListener() {
        @Override
        public void onTrackInfoLoaded(TrackInfo info) {
            // A null result is recorded as the text "no tags", so tests can tell it apart from a
            // TrackInfo with a plain equals check.
            results.add(info != null ? info : "no tags");
        }
    };

    private final TrackInfoCallbacks streamCallbacks = new TrackInfoCallbacks() {
        @Override
        public void onTrackInfoReceived(TrackMetadata metadata) {
            results.add(metadata);
        }

        @Override
        public void onError(String url, int errorCode) {
            results.add(errorCode + " " + url);
        }
    };

    @After
    public void stopServers() {
        // Every server that serve started is stopped with no delay, so ports are freed between
        // tests.
        for (HttpServer server : servers)
            server.stop(0);
    }

    /** Runs the task's main-thread part until AsyncTask has finished it. */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // The background part runs on its own thread. Idling the main looper runs any posted
        // main-thread work, and the sleep gives the worker time, for at most 1000 × 10 ms, about
        // 10 s.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // This fails the test if the task did not reach FINISHED within that bound.
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    /** Serves body as /7.html on 127.0.0.1, after gate opens if one is given; returns the stream URL. */
    private String serve(final String body, final CountDownLatch asked, final CountDownLatch gate) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With a null body no context is registered, so the JDK server answers every path with
        // 404.
        if (body != null)
            server.createContext("/7.html", exchange -> {
                // The asked latch tells the test that the request has arrived. The gate then holds
                // the reply until the test opens it, or for 5 s at most.
                if (asked != null)
                    asked.countDown();
                try {
                    if (gate != null)
                        gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            });
        server.start();
        servers.add(server);
        // The URL ends in /stream while only /7.html is served, so a passing test shows that the
        // task derives /7.html from the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /**
     * Registers the four tag values for this exact data source; a retriever opened on an equal
     * source returns them.
     */
    private static void tag(DataSource source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private static void assertTags(Object result, String title, String artist, String album, String year) {
        TrackInfo info = (TrackInfo) result;
        assertEquals(title, info.title);
        assertEquals(artist, info.artist);
        assertEquals(album, info.album);
        assertEquals(year, info.year);
    }

    @Test
    public void assetInfoTaskDeliversTheAssetsTagsOrNoTags() throws Exception {
        // The source is built from the descriptor's file descriptor, start offset and length,
        // matching what the task is expected to hand to the retriever.
        AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd("Audio112051/track1.wav");
        tag(DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength()),
                "Al-Fatihah", "Reciter", "Juz Amma", "2019");
        AssetInfoTask task = new AssetInfoTask(tagListener);
        task.execute(tagged);
        finish(task);
        AssetInfoTask untagged = new AssetInfoTask(tagListener);
        // This second descriptor has no registered tags, and the test expects the listener to
        // receive null for it.
        untagged.execute(RuntimeEnvironment.getApplication().getAssets().openFd("Audio112051/track1.wav"));
        finish(untagged);

        assertEquals(2, results.size());
        assertTags(results.get(0), "Al-Fatihah", "Reciter", "Juz Amma", "2019");
        assertEquals("no tags", results.get(1));
    }

    @Test
    public void localInfoTaskDeliversAFilesTagsOrNoneWhenUnreadable() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        // An empty album is registered to check that it comes back as "" and not as null.
        tag(DataSource.toDataSource(file.getPath()), "An-Nas", "Reciter", "", "2020");
        File broken = File.createTempFile("broken", ".mp3");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()),
                new IllegalArgumentException("not audio"));

        LocalInfoTask task = new LocalInfoTask(tagListener);
        task.execute("file://" + file.getPath());
        finish(task);
        LocalInfoTask unreadable = new LocalInfoTask(tagListener);
        // The registered exception makes the retriever fail on this path, and the task is expected
        // to report null rather than throw.
        unreadable.execute(broken.getPath());
        finish(unreadable);

        assertEquals(2, results.size());
        assertTags(results.get(0), "An-Nas", "Reciter", "", "2020");
        assertEquals("no tags", results.get(1));
    }

    @Test
    public void streamInfoTaskParsesTheServersStatusPage() throws Exception {
        // The status line is six comma-separated numbers (current, online, peak, max, unique
        // listeners, then bitrate) followed by a title that may itself hold commas. The
        // surrounding HTML must be ignored.
        String url = serve("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,500,9,128,Surah Al-Kahf, verse 1-10</body></html>", null, null);
        StreamInfoTask task = new StreamInfoTask(streamCallbacks);
        task.execute(url);
        finish(task);

        TrackMetadata metadata = (TrackMetadata) results.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(40, metadata.peakListeners);
        assertEquals(500, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Surah Al-Kahf, verse 1-10", metadata.getSongTitle());
    }

    @Test
    public void streamInfoTaskReportsUnreachableServerErrorStatusAndMalformedPage() throws Exception {
        String down = serve(null, null, null);
        // The first server is stopped at once, so its port refuses connections and gives error -1.
        servers.remove(0).stop(0);
        // A server with no context answers 404, which must give error -2.
        String noPage = serve(null, null, null);
        // A page that is reachable but has no status line must give error -3.
        String garbled = serve("<html><body>Welcome to the stream</body></html>", null, null);
        for (String url : new String[] { down, noPage, garbled }) {
            StreamInfoTask task = new StreamInfoTask(streamCallbacks);
            task.execute(url);
            finish(task);
        }
        assertEquals("-1 " + down, results.get(0));
        assertEquals("-2 " + noPage, results.get(1));
        assertEquals("-3 " + garbled, results.get(2));
    }

    @Test
    public void cancelledTaskReportsNothing() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch gate = new CountDownLatch(1);
        String url = serve("1,1,1,1,1,64,Song", asked, gate);
        StreamInfoTask task = new StreamInfoTask(streamCallbacks);
        task.execute(url);
        // Cancelling only after the request has arrived makes sure the task is already in its
        // background part. cancel(false) does not interrupt it, and opening the gate lets it
        // complete.
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        task.cancel(false);
        gate.countDown();
        finish(task);
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so neither callback
        // may fire.
        assertTrue(results.isEmpty());
    }

    @Test
    public void statusLineParsingRules() {
        // A trailing comma gives an empty seventh field, so the title is "" and online 0 is still
        // parsed.
        TrackMetadata plain = StreamInfoTask.parse("3,0,5,10,2,96,");
        assertNotNull(plain);
        assertEquals(0, plain.online);
        assertEquals("", plain.getSongTitle());
        assertEquals("A, B, C", StreamInfoTask.parse("<body>3,1,5,10,2,96,A, B, C</body>").getSongTitle());
        // Six fields with no seventh, or any non-numeric number field, make parse return null.
        assertNull(StreamInfoTask.parse("3,1,5,10,2,96"));
        assertNull(StreamInfoTask.parse("3,1,five,10,2,96,Song"));
        assertNull(StreamInfoTask.parse(""));
    }
}
