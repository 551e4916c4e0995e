/*
 * Checks DownloadHelper.download against a local HttpServer on a free loopback port; one path
 * serves 5000 bytes of audio and another serves a small HTML page. Recorder logs the callbacks,
 * first the total as a negative number and then each progress count, and asks the download to stop
 * once its list has more than stopAfter entries. assertRefused expects an IOException whose
 * message holds the reason, with no file left behind.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DownloadHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    HttpServer server;
    String base;
    /**
     * volatile because the server's handler thread writes it and the test thread reads it after
     * download returns.
     */
    volatile String accept;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; base reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Announces exactly 5000 bytes, so the client has a known total to report.
            exchange.sendResponseHeaders(200, 5000);
            try (OutputStream out = exchange.getResponseBody()) { out.write(new byte[5000]); }
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 6);
            try (OutputStream out = exchange.getResponseBody()) { out.write("<html>".getBytes()); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static class Recorder implements DownloadHelper.ProgressCallback {
        final List<Long> calls = new ArrayList<>();
        int stopAfter = Integer.MAX_VALUE;

        @Override
        public int getProgressInterval() {
            return 1000;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            // The total is negated so it stands apart from progress values in the same list, e.g.
            // 5000 is logged as -5000.
            calls.add(-totalBytes);
        }

        @Override
        public boolean onProgress(long bytesDownloaded) {
            calls.add(bytesDownloaded);
            // Returns true once calls is larger than stopAfter: with stopAfter 1, the total and
            // the first progress make size 2, which stops the download.
            return calls.size() > stopAfter;
        }
    }

    void assertRefused(String path, String reason) throws Exception {
        File file = new File(folder.getRoot(), "x");
        try {
            DownloadHelper.download(base + path, file, "audio/*", Collections.singletonList("text/html"), new Recorder());
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
        assertFalse(file.exists());
    }

    @Test
    public void errorStatusAndUnacceptableTypeFailWithTheReason() throws Exception {
        // An unregistered path gets the server's 404, and the HTML page is refused because of its
        // content type.
        assertRefused("/missing.mp3", "404");
        assertRefused("/page.html", "text/html");
    }

    @Test
    public void sendsAcceptReportsTotalThenProgressAndStopsWhenAsked() throws Exception {
        File file = new File(folder.getRoot(), "a.mp3");
        Recorder recorder = new Recorder();
        DownloadHelper.download(base + "/a.mp3", file, "audio/*", Collections.singletonList("text/html"), recorder);
        assertEquals("audio/*", accept);
        assertEquals(5000, file.length());
        assertEquals(-5000L, (long) recorder.calls.get(0));
        // With a progress interval of 1000, the i-th progress report must be at least 1000 times i
        // bytes, e.g. the third no less than 3000.
        for (int i = 1; i < recorder.calls.size(); i++) {
            assertTrue(recorder.calls.get(i) >= 1000L * i);
        }

        recorder = new Recorder();
        recorder.stopAfter = 1;
        // The second download into the same file passes a null list, is stopped after one progress
        // report, and is expected to leave no partial file.
        DownloadHelper.download(base + "/a.mp3", file, "audio/*", null, recorder);
        assertEquals(2, recorder.calls.size());
        assertFalse(file.exists());
    }
}
