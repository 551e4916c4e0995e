/*
 * Runs Audio112051_PlaylistManager as an IntentService in Robolectric and feeds it SAVE, LOAD,
 * EXPAND and CANCEL intents built from its action and extra prefixes. The current playlist is
 * static state on the manager: tests set it before a save or expand and read it back after a load.
 * Each handle call clears received, runs one intent, idles the main looper so the local broadcasts
 * arrive, and returns the last one. The tests cover a full save and load round trip, stale and
 * absent files, expanding the compact playlist into the resource tracks, and a cancel that comes
 * before expanding.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String P = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.";
    /**
     * Actions and broadcasts use the screen-specific prefix M, while extras use the shared prefix
     * X.
     */
    static final String M = P + "Audio112051.PlaylistManager.";
    static final String X = P + "PlaylistManager.extra.";
    static final String FILE = "Audio112051_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(M + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Every request carries a filename and a maximum age in milliseconds; the 86400000 used below
     * is one day.
     */
    private Intent run(String action, String filename, long maxAge) {
        Intent intent = new Intent(M + "action." + action, null, context, Audio112051_PlaylistManager.class);
        intent.putExtra(X + "FILENAME", filename);
        intent.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private Intent handle(Intent intent) {
        received.clear();
        Robolectric.buildIntentService(Audio112051_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns only the last broadcast, and throws if none arrived; tests that need the whole
        // sequence read received directly.
        return received.get(received.size() - 1);
    }

    private static String json(Playlist playlist) throws Exception {
        // Comparing JSON text compares every stored field at once, so any field the storage drops
        // or alters makes the strings differ.
        return Playlist.PlaylistStorage.toJson(playlist).toString();
    }

    @Test
    public void saveThenLoadGivesBackThePlaylist() throws Exception {
        Playlist playlist = AudioServiceTest.playlist(context, 3);
        // A distinct text for each field, so a value written under the wrong key shows up in the
        // JSON comparison.
        String[] texts = {"name", "description", "language", "thumbnail", "category", "album",
                "artist", "genre", "version", "http://127.0.0.1/files", "http://127.0.0.1/meta",
                "meta.json", "sizes.txt"};
        playlist.name = texts[0]; playlist.description = texts[1]; playlist.language = texts[2];
        playlist.thumbnail = texts[3]; playlist.category = texts[4]; playlist.album = texts[5];
        playlist.artist = texts[6]; playlist.genre = texts[7]; playlist.version = texts[8];
        playlist.alternateFilesUrl = texts[9]; playlist.alternateTrackMetadataUrl = texts[10];
        playlist.trackMetadataFilename = texts[11]; playlist.mp3SizesFilename = texts[12];
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Modes, player state, current index and per-track fields all get values other than their
        // defaults, so the round trip cannot pass on defaults alone.
        playlist.playerState = AudioService.PlaybackState.Paused;
        playlist.setCurrentIndex(1);
        playlist.getItem(2).artist = "artist 3";
        playlist.getItem(2).year = "2020";
        Audio112051_PlaylistManager.setCurrentPlaylist(playlist);

        assertEquals(M + "broadcast.PLAYLIST_SAVED", handle(run("SAVE", FILE, 0)).getAction());
        // Clearing the static playlist makes the later comparison see what LOAD read from disk,
        // not the object set here.
        Audio112051_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(run("LOAD", FILE, 86400000L));
        assertEquals(M + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(playlist.id, loaded.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(json(playlist), json(Audio112051_PlaylistManager.getCurrentPlaylist()));
        // After a successful load, the stored status is expected to read FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio112051_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        Audio112051_PlaylistManager.setCurrentPlaylist(AudioServiceTest.playlist(context, 2));
        handle(run("SAVE", FILE, 0));
        File file = new File(context.getFilesDir(), FILE);
        // The saved file is read as lines: the first holds the savedTime header and the second the
        // playlist body, which is kept while the header is rewritten.
        List<String> lines = java.nio.file.Files.readAllLines(file.toPath());
        try (FileWriter out = new FileWriter(file)) {
            // Moves savedTime back two days, twice the one-day maximum age of the next load, so
            // the file is reported as STALE.
            out.write("{\"savedTime\":" + (System.currentTimeMillis() - 2 * 86400000L) + "}\n" + lines.get(1) + "\n");
        }
        Intent stale = handle(run("LOAD", FILE, 86400000L));
        assertEquals(M + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(X + "STATUS"));
        // A max age of 0 takes the old file all the same.
        assertEquals(M + "broadcast.PLAYLIST_LOADED", handle(run("LOAD", FILE, 0)).getAction());

        // A file that does not exist gives PLAYLIST_NOT_LOADED with status NOT_FOUND, even with a
        // maximum age of 0.
        Intent missing = handle(run("LOAD", "missing.json", 0));
        assertEquals(M + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandFillsTheCompactPlaylistAndSaves() throws Exception {
        // These resource arrays are expected not to count as expandable; build() without
        // fromResources gives the compact playlist used below.
        assertFalse(Playlist.isExpandable(context, R.array.Audio112051_track_types, R.array.Audio112051_track_files));
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.playlistId = "Audio112051/playlist_563895_341420_112051";
        builder.activityClassName = P + "Audio112051";
        Playlist compact = builder.build();
        compact.name = "Compact";
        Audio112051_PlaylistManager.setCurrentPlaylist(compact);
        // the audio service plays the compact playlist and hears of the expanded one
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The service holds the compact playlist; afterwards, held is expected to have every
        // resource track, so the service must take up the expanded playlist on its own.
        service.setPlaylist(compact);
        handle(expand(true));
        Playlist held = service.getPlaylist();
        service.onDestroy();
        // With SAVE_AFTER_EXPANDING true, EXPANDED must come before SAVED.
        assertEquals(M + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(M + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        Playlist expanded = Audio112051_PlaylistManager.getCurrentPlaylist();
        String[] files = context.getResources().getStringArray(R.array.Audio112051_track_files);
        assertEquals(files.length, expanded.getCount());
        for (int i = 0; i < files.length; i++) {
            // Each expanded track keeps its resource file name as its URI and is an asset, while
            // name and activity class carry over from the compact playlist.
            assertEquals(files[i], expanded.getTrackUri(i));
            assertTrue(expanded.getItem(i).isAsset());
        }
        assertEquals("Compact", expanded.name);
        assertEquals(P + "Audio112051", expanded.activityClassName);
        assertEquals("Audio112051", expanded.assetFolder);
        assertTrue(new File(context.getFilesDir(), FILE).isFile());
        assertEquals(files.length, held.getCount());
    }

    /**
     * Builds an EXPAND request that names the four resource arrays the tracks come from; save sets
     * whether the manager also writes FILE afterwards.
     */
    private Intent expand(boolean save) {
        Intent expand = run("EXPAND", FILE, 0);
        expand.putExtra(X + "FILES_RES_ID", R.array.Audio112051_track_files);
        expand.putExtra(X + "TITLES_RES_ID", R.array.Audio112051_track_titles);
        expand.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio112051_track_descriptions);
        expand.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio112051_track_types);
        expand.putExtra(X + "SAVE_AFTER_EXPANDING", save);
        return expand;
    }

    @Test
    public void cancelBeforeExpandingIsReportedOnce() {
        Audio112051_PlaylistManager.setCurrentPlaylist(AudioServiceTest.playlist(context, 2));
        // The manager is created but not run through handleIntent, so onStartCommand and
        // onHandleIntent can be called in turn on this thread, CANCEL first and EXPAND second.
        Audio112051_PlaylistManager manager = Robolectric.buildIntentService(Audio112051_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(M + "action.CANCEL", null, context, Audio112051_PlaylistManager.class), 0, 1);
        received.clear();
        manager.onHandleIntent(expand(false));
        shadowOf(Looper.getMainLooper()).idle();
        // The cancel is expected to give exactly one broadcast, with status CANCELLED_EXPANDING,
        // and the same status is read back from storage.
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio112051_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }
}
