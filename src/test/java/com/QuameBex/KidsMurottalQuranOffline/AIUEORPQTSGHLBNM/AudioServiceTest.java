/*
 * Drives AudioService under Robolectric by sending it start commands, then checks both its getters
 * and the local broadcasts it sends. setUp binds once to get the service object and registers a
 * receiver that stores every state, position, text, track and error broadcast in received. It also
 * makes every asset-backed MediaPlayer source a DURATION-long clip, so playback can be moved
 * forward by idling the main looper. The helpers send, idle and finishTrack push commands and
 * simulated time through the main looper, while states and lastExtra read back the stored
 * broadcasts in order. The tests cover transport actions, the choice between a cached copy and a
 * stream, repeat and shuffle, the foreground notification, and autoplay through the playlist
 * manager.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the app's action, broadcast and extra names; the helpers build full names
     * as P plus a suffix such as "broadcast.STATE_CHANGED".
     */
    static final String P = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.";
    /**
     * Length in milliseconds that the shadow player reports for every registered source;
     * finishTrack idles just past it.
     */
    static final int DURATION = 300;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver caught since the last clear, in delivery order; tests clear it
     * to look only at what a later step causes.
     */
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Rising start id handed to each startCommand, so every command arrives with a new id.
     */
    private int startId;

    @Before
    public void setUp() {
        // the support library keeps one LocalBroadcastManager per process, with earlier tests' receivers
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every asset descriptor is one source to the shadow; all the tones last DURATION ms.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Without this entry the shadow player would have no media info for the single "asset"
        // source that every descriptor maps to.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"),
                new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter();
        // The five broadcast actions the tests listen for; a broadcast under any other action is
        // not recorded.
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + action);
        // An IntentFilter matches an intent only if the filter lists every category the intent
        // carries, so broadcasts sent with CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // create() runs onCreate only; the service is not started until send calls startCommand.
        controller = Robolectric.buildService(AudioService.class).create();
        Intent bind = new Intent(P + "audio.action.START", null, context, AudioService.class);
        // The binder's serviceRef yields the same instance the controller drives, so direct calls
        // such as setPlaylist and seekTo reach the object that also gets the start commands.
        service = ((ServiceBinder<AudioService>) controller.get().onBind(bind)).serviceRef.get();
    }

    @After
    public void tearDown() {
        // Runs the service's onDestroy; DataSource.reset then clears the descriptor transform so
        // the next test starts without it.
        controller.destroy();
        DataSource.reset();
    }

    /**
     * Builds the real playlist from the app's resource arrays and trims items from the end until
     * tracks remain, so a request for 2 keeps indexes 0 and 1; if the arrays hold fewer, the
     * playlist comes back whole.
     */
    static Playlist playlist(Context context, int tracks) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.playlistId = "Audio112051/playlist_563895_341420_112051";
        builder.activityClassName = P + "Audio112051";
        Playlist playlist = builder.fromResources(context, R.array.Audio112051_track_files,
                R.array.Audio112051_track_titles, R.array.Audio112051_track_descriptions,
                R.array.Audio112051_track_types).build();
        // Removing the last index each time leaves the remaining items in place.
        while (playlist.getCount() > tracks)
            playlist.items.remove(playlist.getCount() - 1);
        return playlist;
    }

    private void send(Intent intent) {
        // Each command is followed by an idle of the main looper, so whatever the service posted
        // in response has run before the caller asserts.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // -1 means no track index extra is sent, as with next, pause, stop and previous.
        if (trackIndex != -1)
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        send(intent);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the current track play to its end. */
    private static void finishTrack() {
        // Idling 10 ms past DURATION moves the shadow clock over the end of the track, so its
        // completion fires and whatever the service posts in response runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
    }

    /**
     * Collects the STATE extra of each STATE_CHANGED broadcast in arrival order and ignores every
     * other action.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received)
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction()))
                states.add(intent.getStringExtra(P + "extra.STATE"));
        return states;
    }

    /**
     * Keeps the named extra from the last matching broadcast, turned into a string by
     * String.valueOf, so an int extra 250 gives "250"; if no broadcast with that action arrived,
     * the result is null.
     */
    private String lastExtra(String action, String extra) {
        String value = null;
        for (Intent intent : received)
            if ((P + "broadcast." + action).equals(intent.getAction()))
                value = String.valueOf(intent.getExtras().get(P + "extra." + extra));
        return value;
    }

    @Test
    public void playNextPauseResumeSeekStop() {
        service.setPlaylist(playlist(context, 2));
        send(service.getPlayAction(), 0);
        // The first play of a track is expected to report exactly Preparing, then Playing.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Track 1", lastExtra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(DURATION, service.getDuration());

        send(service.getNextAction(), -1);
        assertEquals("Track 2", service.getNowPlayingText());
        assertEquals("Playing", lastExtra("STATE_CHANGED", "STATE"));

        // Lets playback run for 100 ms, so the pause comes at a position after the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int pausedAt = service.getCurrentPosition();
        received.clear();
        // A screen hands over a new copy of the same playlist: play still resumes the paused track.
        service.setPlaylist(playlist(context, 2));
        // Index 1 is the paused track (Track 2 after next), so the test expects a single Playing
        // state and an unchanged position rather than a new preparation.
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Playing"), states());
        assertEquals(pausedAt, service.getCurrentPosition());

        // seekTo is called directly rather than by intent; idle then runs whatever the seek
        // posted, including the POSITION_CHANGED broadcast.
        service.seekTo(250);
        idle();
        assertEquals(250, service.getCurrentPosition());
        assertEquals("250", lastExtra("POSITION_CHANGED", "SEEK_POSITION"));

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // After stop, the test expects position -1, an empty now-playing text and no notification
        // left.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", lastExtra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCacheAndOthersStream() throws Exception {
        // The URI serves only as the key for the shadow's media info; the shadow player does not
        // fetch it.
        String uri = "http://127.0.0.1:1/a.mp3";
        java.io.File file = new java.io.File(context.getFilesDir(), "a.mp3");
        // The shadow player matches sources by path, so an empty file serves as the cached copy.
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        Playlist playlist = playlist(context, 1);
        // The first track becomes a URL item, so the service has to choose between the network URI
        // and a cached copy.
        playlist.items.set(0, new AudioItem(uri, AudioItem.Type.URL, "Remote", ""));
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying() && service.isStreaming());

        // The map registered under the cache filename marks uri as cached at the file's path;
        // after the replay, the test expects playback from that path, so isStreaming turns false.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(uri, file.getPath());
        map.setCached(uri, true);
        AudioCacheService.registerMap("test_cache.dat", map);
        // Stopping first makes the next play prepare its source again instead of resuming.
        send(service.getStopAction(), -1);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying() && !service.isStreaming());
        AudioCacheService.registerMap("test_cache.dat", null);
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        Playlist playlist = playlist(context, 2);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // With repeat off, the end of track 1 moves to track 2, and the end of the last track
        // stops playback.
        finishTrack();
        assertEquals("Track 2", service.getNowPlayingText());
        finishTrack();
        assertTrue(service.isStopped());

        // ONE_TRACK replays the same index: the end of the track brings a new Preparing and
        // Playing pair, and the index stays at 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        received.clear();
        finishTrack();
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, next moves to index 1, and that track's end wraps back to index 0 with
        // playback going on.
        send(service.getNextAction(), -1);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Previous from the first track wraps only with ALL_TRACKS.
        send(service.getPreviousAction(), -1);
        // With two tracks, previous from index 0 wraps to the last index, 1.
        assertEquals(1, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the first previous goes from 1 to 0 and the second stays at 0.
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOncePerRound() {
        Playlist playlist = playlist(context, 3);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With index 2 current, shuffle is expected to move that item to position 0, as the
        // identity check shows, so the shuffled order starts with the track that was current.
        playlist.setCurrentIndex(2);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffle();
        assertTrue(current == playlist.getItem(0));
        // Records the shuffled titles before playback begins.
        List<String> order = new ArrayList<>();
        for (int i = 0; i < 3; i++)
            order.add(playlist.getItem(i).title);

        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        List<String> played = new ArrayList<>();
        // Six track ends over three tracks span two rounds under ALL_TRACKS: the first round must
        // follow the recorded order, and the second only has to hold each title once in any order.
        for (int i = 0; i < 6; i++) {
            played.add(service.getNowPlayingText());
            finishTrack();
        }
        assertEquals(order, played.subList(0, 3));
        assertEquals(3, new HashSet<>(played.subList(3, 6)).size());
        assertTrue(service.isPlaying());
    }

    @Test
    public void notificationShowsTitleActsAndOpensScreen() {
        service.setPlaylist(playlist(context, 2));
        send(service.getPlayAction(), 0);
        // The notification is taken from the foreground call, so the test also requires the
        // service to be in the foreground while it plays.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Track 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The buttons: previous, pause, stop, next.
        send(shadowOf(notification.actions[3].actionIntent).getSavedIntent());
        assertEquals("Track 2", service.getNowPlayingText());
        send(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
        assertTrue(service.isPaused());

        // The content intent is expected to open the playlist's activity class with
        // fromNotification true and AutoPlayTrack -1.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audio112051", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertEquals(-1, open.getIntExtra("AutoPlayTrack", 0));
    }

    @Test
    public void autoplayLoadsTheManagersPlaylistFirst() throws Exception {
        Playlist saved = playlist(context, 3);
        // Writes a three-track playlist under the manager's filename, so the manager has a
        // playlist to load that the service does not yet hold.
        new Playlist.PlaylistStorage(saved).write(context, "Audio112051_playlist.json");
        // The play intent asks for index 2 of a playlist the service lacks and carries the manager
        // prefix and a load PendingIntent; the service is expected to stay stopped and start the
        // load first.
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYLIST_ID", saved.id);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio112051_PlaylistManager.getActionPrefix());
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                Audio112051_PlaylistManager.createLoadIntent(context, "Audio112051_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE));
        send(play);
        assertTrue(service.isStopped());

        // The next started service is the manager's load request fired from that PendingIntent;
        // running it by hand delivers the loaded playlist, after which the service plays Track 3
        // from it.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Audio112051_PlaylistManager.class.getName(), load.getComponent().getClassName());
        Robolectric.buildIntentService(Audio112051_PlaylistManager.class, load).create().handleIntent();
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Track 3", service.getNowPlayingText());
        assertEquals(saved.id, service.getPlaylist().id);
    }
}
