/*
 * Covers the paths that are specific to Audio112057: opening it from the start list, a track-info
 * dialog filled from media tags, and a stream lookup that fails on a page it cannot parse. Setup
 * registers binders for AudioService and AudioCacheService so the screen's binds connect, and each
 * test opens its own screen and works it through a row's long-press menu. The tag lookup runs off
 * the main thread, so the waiting helpers alternate idling the main looper with short real sleeps
 * until a dialog or toast appears.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio112057's own paths: its start-list entry and the track-info helpers only this screen uses. */
@RunWith(RobolectricTestRunner.class)
public class Audio112057Test {
    /**
     * Prefix the app puts on its intent actions, used here to build the exact bind intent the
     * screen uses.
     */
    private static final String P = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.";

    private Audio112057 screen;

    /** The host hands out the audio and cache services on bind. */
    @Before
    public void host() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication host = shadowOf(app);
        host.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        host.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** The descriptor mapping set by a test outlives it otherwise. */
    @After
    public void forgetTheDescriptorMapping() {
        DataSource.reset();
    }

    private void open(Intent intent) {
        // setup() brings the screen to resumed, and the idle that follows runs the posted service
        // connections.
        screen = Robolectric.buildActivity(Audio112057.class, intent).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list is laid out by hand at 480x800 because Robolectric runs no layout pass; only
        // rows inside that area have a holder.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses a row and taps "Track info" in its context menu. */
    private void pickTrackInfo(int index) {
        assertTrue(row(index).performLongClick());
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (screen.getString(R.string.audio_context_menu_track_info).equals(String.valueOf(entries.getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no Track info entry");
    }

    /** Lets the lookup finish and its result reach the main thread; returns the info dialog then shown. */
    private static Dialog awaitInfoDialog() throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about 5 s. The null check covers the rounds before
        // any dialog has been shown.
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no info dialog shown");
    }

    /** The text of a field of the info dialog, or null when its row is hidden. */
    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A row that is GONE or INVISIBLE reads as null, so assertNull checks that a field is not
        // shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void theStartScreenOpensItWithOneRowPerTrack() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Intent intent = StartScreenTest.clickRow(main, main.getString(R.string.Audio112057_activity_title));
        assertEquals(Audio112057.class.getName(), intent.getComponent().getClassName());

        open(intent);
        assertEquals("Audio 112057", String.valueOf(screen.getTitle()));
        // The screen lists three tones, and index 2 is the third.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone 3 (659 Hz)", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void trackInfoShowsTheTagsFoundAndNoneLeftFromAPreviousTrack() throws Exception {
        // The device's media retriever knows the tags of the second tone's asset only.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key includes the asset's start offset, so only a descriptor that starts where
        // track2.wav starts resolves to the tags registered below.
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio112057/track2.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        open(null);
        pickTrackInfo(1);
        // A progress dialog shows while the lookup is still running.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        Dialog info = awaitInfoDialog();
        assertEquals("Tone 2 (554 Hz)", shown(info, R.id.title_text));
        assertEquals("Test Artist", shown(info, R.id.artist_text));
        assertEquals("Test Album", shown(info, R.id.album_text));
        assertEquals("1999", shown(info, R.id.year_text));
        assertEquals("Placeholder sound, 0.4 s", shown(info, R.id.description_text));
        assertNull(shown(info, R.id.shoutcast_text));
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The first tone has no tags: its title and description show, and no tag of the second tone.
        pickTrackInfo(0);
        info = awaitInfoDialog();
        assertEquals("Tone 1 (440 Hz)", shown(info, R.id.title_text));
        assertEquals("Placeholder sound, 0.4 s", shown(info, R.id.description_text));
        assertNull(shown(info, R.id.artist_text));
        assertNull(shown(info, R.id.album_text));
        assertNull(shown(info, R.id.year_text));
    }

    @Test
    public void aFailedStreamLookupGoesThroughTrackLoadCallbackToTheToast() throws Exception {
        // Port 0 lets the system choose a free port. Every path gets a page with no status data in
        // it.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>garbled</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            open(null);
            // The "/" context matches every path, including /live and any page the lookup
            // requests.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            ((Playlist) org.robolectric.util.ReflectionHelpers.getField(screen, "playlist")).items.set(0,
                    new AudioItem(url, AudioItem.Type.STREAM, "Live", ""));
            pickTrackInfo(0);
            // Polls for up to about 5 s until any toast has been shown.
            for (int i = 0; i < 500 && org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == null; i++) {
                idle();
                Thread.sleep(10);
            }
            assertEquals(screen.getString(R.string.unable_to_get_track_info),
                    org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            // lastBadHtml holds the address whose lookup failed.
            assertEquals(url, screen.lastBadHtml);
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0);
        }
    }
}
