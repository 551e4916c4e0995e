/*
 * Robolectric tests for the Audio112063 screen: opening it from the start list with three tone
 * rows, the track-info dialog for asset and stream items, and the cache sync that runs when the
 * screen opens. Before each test, real AudioCacheService and AudioService instances are created
 * and registered, so that a bindService call with a matching intent receives their binders. After
 * each test, the local HTTP server, if one was started, is stopped and the DataSource transform is
 * reset. Tests that wait on background work poll through await, which drains the main looper
 * between checks.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** The jobs of the Audio112063 screen that differ from Audio112051's. */
@RunWith(RobolectricTestRunner.class)
public class Audio112063Test {
    private static final String P = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can seed entries into the same service instance the screen binds to.
     */
    private AudioCacheService cache;
    private HttpServer server;

    /** The device's services, bound as Android binds them. */
    @Before
    public void serviceBindings() {
        cache = Robolectric.setupService(AudioCacheService.class);
        AudioService player = Robolectric.setupService(AudioService.class);
        // A bindService call with an intent equal to this one gets the cache service's binder; an
        // intent with a different action or component is not matched.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // The player binder is returned only for an intent carrying this START action and the
        // AudioService component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
    }

    @After
    public void stop() {
        // Only the stream test creates a server; the other tests leave this null.
        if (server != null)
            server.stop(0);
        // Clears the descriptor transform set in the track-info test, so it cannot leak into later
        // tests.
        DataSource.reset();
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s). Idling the main looper each round lets
     * posted callbacks run; the final assert fails the test if the condition never held.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    private Audio112063 open() {
        return Robolectric.buildActivity(Audio112063.class, new Intent(app, Audio112063.class)).setup().get();
    }

    private static boolean showing(Dialog dialog) {
        return dialog != null && dialog.isShowing();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null for a hidden field, so a test can assert that a field is not shown at all,
        // not merely that it is empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensFromTheStartListWithItsThreeTones() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // clickRow returns the intent the start list fired for the row with this title.
        Intent intent = StartScreenTest.clickRow(main, main.getString(R.string.Audio112063_activity_title));
        assertEquals(Audio112063.class.getName(), intent.getComponent().getClassName());

        Audio112063 screen = Robolectric.buildActivity(Audio112063.class, intent).setup().get();
        assertEquals(main.getString(R.string.Audio112063_activity_title), screen.getSupportActionBar().getTitle().toString());
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition would return null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        assertEquals(3, recycler.getAdapter().getItemCount());
        String[] titles = {"Tone 1 (330 Hz)", "Tone 2 (440 Hz)", "Tone 3 (660 Hz)"};
        for (int i = 0; i < 3; i++) {
            View rowView = recycler.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) rowView.findViewById(R.id.row_title)).getText().toString());
        }
        // No track has been loaded yet, so the player shows the no-track text and a total time of
        // 0:00.
        assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
    }

    @Test
    public void trackInfoShowsTheAssetTagsThroughTheLoadedListener() throws Exception {
        // The retriever of this host reads the same tags from any asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every tag is keyed to "asset", matching the transform above, so whichever asset
        // descriptor gets opened returns these values.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz Amma");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        final Audio112063 screen = open();
        // The test expects "Tone 2 (440 Hz)", so item id 1 selects the second row, counting from
        // zero.
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(6);
        assertTrue(screen.onContextItemSelected(item));
        // A dialog is already showing before the tags are read; the info dialog replaces it once
        // loading finishes.
        assertTrue(showing(ShadowDialog.getLatestDialog()));

        await(() -> screen.showingTrackInfo && showing(ShadowDialog.getLatestDialog()));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone 2 (440 Hz)", text(info, R.id.title_text));
        assertEquals("Reciter", text(info, R.id.artist_text));
        assertEquals("Juz Amma", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        // An asset item has no shoutcast field, so it stays hidden.
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals("Placeholder sound, 440 Hz", text(info, R.id.description_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedStillShowsItsTitleAndDescription() throws Exception {
        final Audio112063 screen = open();
        // Sets the item directly and opens dialog 3 for it, bypassing the context menu.
        screen.pendingItem = new AudioItem("missing.wav", AudioItem.Type.ASSET, "Gone", "No such asset");
        screen.showDialog(3);
        await(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(showing(info));
        assertEquals("Gone", text(info, R.id.title_text));
        assertEquals("No such asset", text(info, R.id.description_text));
        // A missing asset falls back to its title and description without a toast.
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void aFailedStreamLookupShowsTheToastAndTheSameUrlThenFallsBackToTheTitle() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The stream URL ends in /stream, yet this handler counts the lookup, so the lookup asks
        // this host for /7.html. The page has no status line, so the lookup fails.
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] page = "<html><body>no status line</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        final Audio112063 screen = open();

        screen.pendingItem = new AudioItem(url, AudioItem.Type.STREAM, "Live", "A stream");
        screen.showDialog(3);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The first attempt shows the toast, shows no info, clears pendingItem and remembers the
        // URL in lastBadHtml.
        assertFalse(screen.showingTrackInfo);
        assertEquals(null, screen.pendingItem);
        assertEquals(url, screen.lastBadHtml);

        // A second attempt with the same URL skips the lookup and shows only the item's own title
        // and description; asked stays at 1.
        screen.pendingItem = new AudioItem(url, AudioItem.Type.STREAM, "Live", "A stream");
        screen.showDialog(3);
        await(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(showing(info));
        assertEquals("Live", text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.artist_text));
        assertEquals("A stream", text(info, R.id.description_text));
        assertEquals(1, asked.get());
    }

    @Test
    public void theCacheSyncResetsAnEntryWhoseDownloadIsGone() throws Exception {
        // An earlier visit left an entry for the second tone: downloaded, but its file is gone.
        cache.openCache("Audio112063_cache.dat");
        // The entry is marked DOWNLOADED but has no file, so the sync run on opening must reset it
        // to NONE.
        cache.setStatus("tone2.wav", CacheItem.Status.DOWNLOADED);
        open();
        await(() -> cache.getItem("tone2.wav").status == CacheItem.Status.NONE);
    }
}
