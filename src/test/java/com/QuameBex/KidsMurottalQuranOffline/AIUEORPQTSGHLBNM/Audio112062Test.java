/*
 * Tests Audio112062 with no shared setup. Each test registers binders through audioService(), and
 * serviceHolds() also gives the AudioService a playlist under the screen's playlist id before the
 * screen opens. Row menus are built the way Android builds them, through the framework's
 * ContextMenuBuilder and the row view's createContextMenu, and the chosen item is passed to
 * onContextItemSelected. A local HttpServer serves a page without status data, which lets a test
 * count how often a failed stream is fetched. stopServer closes it and resets the descriptor
 * mapping after each test.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio112062Test {
    private static final String P = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.";
    /**
     * serviceHolds seeds the service under this id, and the last test expects the same id back in
     * the PLAY intent.
     */
    private static final String PLAYLIST_ID = "Audio112062/playlist_563895_341420_112062";
    /**
     * Null until serveMalformedStatusPage runs, which is why stopServer checks it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        DataSource.reset();
        if (server != null)
            server.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main thread, while background lookups run, until a dialog other than the progress one shows. */
    private static Dialog awaitInfoDialog() throws InterruptedException {
        // Stops at the first showing dialog that is not the progress one, and gives up after about
        // 5 s.
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && !(latest instanceof ProgressDialog) && latest.isShowing())
                return latest;
            Thread.sleep(10);
        }
        throw new AssertionError("no info dialog");
    }

    private static RecyclerView rows(Audio112062 screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // EXACTLY specs of 480x800 give the list a real size, so its rows are laid out as children
        // and getChildAt(index) returns that row.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    /** Long-presses a row, as Android builds its context menu, and picks the item titled title. */
    private static void pickFromRowMenu(Audio112062 screen, int row, String title) throws Exception {
        // ContextMenuBuilder is a hidden framework class, so it is reached by reflection.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(android.content.Context.class).newInstance(screen);
        // createContextMenu runs the row's context-menu callbacks and fills the menu just as a
        // long-press would.
        rows(screen).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                // The first item with a matching title is selected, and its return value is
                // ignored.
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The AudioService (and AudioCacheService) that the screen's binds reach, as Android would create them. */
    private static AudioService audioService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // The returned AudioService is the very instance the screen binds to, so tests can give it
        // a playlist before the screen opens.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), service.onBind(null));
        return service;
    }

    /** The service already holds this screen's playlist (as saved by its manager), with the given tracks. */
    private static void serviceHolds(String[] files, String[] titles, String[] types) {
        // The descriptions array holds only nulls, sized to match files, so each track is built
        // with no description.
        audioService().setPlaylist(new Playlist.PlaylistExpander(PLAYLIST_ID, "Audio112062")
                .addTracks(files, titles, new String[files.length], types).expand());
    }

    /**
     * The handler counts requests for /7.html while the returned address ends in /live. A hit
     * count of 1 after a lookup shows that the lookup fetches that page from the stream's host.
     */
    private String serveMalformedStatusPage(final AtomicInteger hits) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            // The page has no status data in it, so parsing it fails.
            byte[] body = "<html><body>no status here</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        // Reads back the port that was chosen for port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void opensFromTheStartListWithItsTitleAndOneRowPerTone() {
        // Called only for its side effect of registering the binders.
        audioService();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Intent intent = StartScreenTest.clickRow(main, "Audio 112062");
        assertEquals(Audio112062.class.getName(), intent.getComponent().getClassName());

        Audio112062 screen = Robolectric.buildActivity(Audio112062.class, intent).setup().get();
        assertEquals("Audio 112062", String.valueOf(screen.getTitle()));
        RecyclerView recycler = rows(screen);
        assertEquals(3, recycler.getAdapter().getItemCount());
        String[] titles = {"Low tone", "Middle tone", "High tone"};
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void trackInfoShowsTheAssetsTagsTrimmedAndHidesEmptyOnes() throws Exception {
        // The screen opens the asset itself; the one asset this test reads is named by a fixed key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "the opened asset");
        // Uses the same key the transform gives, so every asset the screen opens resolves to these
        // tags.
        DataSource source = DataSource.toDataSource("the opened asset");
        // The spaces around the artist check that the dialog trims the value.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, " Tone maker ");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        audioService();
        Audio112062 screen = Robolectric.setupActivity(Audio112062.class);

        pickFromRowMenu(screen, 1, "Track info");
        // The latest dialog right after the pick is the progress one, which shows the lookup is
        // still running.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog info = awaitInfoDialog();

        assertEquals("Middle tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // With no album tag the album row is hidden, and the shoutcast heading is hidden for this
        // tone.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("Placeholder sound, 523 Hz, 0.4 s",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // A successful lookup shows no failure toast.
        assertFalse(screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aFailedStreamLookupShowsTheToastRecordsTheUrlAndIsNotRetried() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        String url = serveMalformedStatusPage(hits);
        // A single stream track whose address points at the local server.
        serviceHolds(new String[] {url}, new String[] {"Live tone"}, new String[] {"stream"});
        Audio112062 screen = Robolectric.setupActivity(Audio112062.class);
        idle();

        pickFromRowMenu(screen, 0, "Track info");
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
            Thread.sleep(10);
        }
        // The first lookup fails, shows the toast, and records the address.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(url, screen.lastBadHtml);

        // The second lookup shows the dialog with the title only. hits staying at 1 proves the
        // failed address was not fetched again.
        pickFromRowMenu(screen, 0, "Track info");
        Dialog info = awaitInfoDialog();
        assertEquals("Live tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(1, hits.get());
    }

    @Test
    public void playAfterDownloadNamesThePlaylistByItsId() throws Exception {
        // A single URL track on an unreachable loopback port; only the download intent is
        // inspected.
        serviceHolds(new String[] {"http://127.0.0.1:9/tone.wav"}, new String[] {"Remote tone"}, new String[] {"url"});
        Audio112062 screen = Robolectric.setupActivity(Audio112062.class);
        idle();
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(android.content.Context.class).newInstance(screen);
        // Group 11 is play-after-download, and item id 0 chooses row 0.
        MenuItem playAfterDownload = menu.add(11, 0, 0, "Play after download");

        assertTrue(screen.onContextItemSelected(playAfterDownload));
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Skips started services until it reaches the one that carries the autoplay PendingIntent.
        while (download != null && !download.hasExtra(P + "extra.AUTOPLAY_INTENT"))
            download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        PendingIntent autoplay = download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
        assertNotNull(autoplay);
        // The saved intent inside the PendingIntent is the PLAY command, naming the playlist by
        // its id and carrying the track title.
        Intent play = shadowOf(autoplay).getSavedIntent();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(PLAYLIST_ID, play.getStringExtra(P + "extra.PLAYLIST_ID"));
        assertEquals("Remote tone", play.getStringExtra(P + "extra.TITLE"));
    }
}
