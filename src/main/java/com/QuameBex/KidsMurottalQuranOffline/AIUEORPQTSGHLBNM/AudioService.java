/*
 * Service that owns one MediaPlayer and a Playlist cursor and is both bound and started. Play,
 * pause, stop, next and previous arrive as start actions, often from the notification's buttons.
 * Each track goes through prepareCurrent, which releases the old player and prepares a new one
 * asynchronously; onPrepared then starts it. Every state change passes through setState, which
 * mirrors the state into the playlist, broadcasts it, runs the one-second position ticker and
 * rebuilds the notification. Static hooks let playlist managers hand newer copies of the same
 * playlist to the live instance on the main thread.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist it is handed with MediaPlayer: asset tracks from the APK assets (in the
 * playlist's asset folder), files and addresses. Screens bind to it (onBind gives a ServiceBinder)
 * and start it with the actions below; it answers with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String PREFIX = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /** The managers' playlist id extra on PLAYLIST_LOADED. */
    private static final String EXTRA_MANAGER_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 4;
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /**
     * Main-looper handler. The position ticker and the static hooks run their work on the main
     * thread through it, alongside the service's lifecycle callbacks.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The live instance. onCreate sets it, and onDestroy clears it only if it still points at this
     * service; the static hooks reach the service through it.
     */
    private static volatile AudioService running;
    /** The playlist a manager loaded last; an autoplay waiting for PLAYLIST_LOADED takes it. */
    private static volatile Playlist loadedPlaylist;

    /** Position to start the next prepared track at; every hand-over sets it to 0. */
    public int startPosition;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    /**
     * True unless the current non-asset track plays from a cached file. Asset tracks leave it
     * true, which is why isStreaming also checks isRemote.
     */
    private boolean streaming;
    /**
     * Set through setAutoStart. When it is on, setPlaylist starts the new playlist's current
     * track.
     */
    private boolean autoStart;
    private LocalBroadcastManager broadcaster;
    private BroadcastReceiver loadReceiver;

    /**
     * Reposts itself every second while Playing. setState and releasePlayer remove pending runs,
     * so only one tick loop is active at a time.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition(getCurrentPosition());
                mainHandler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapped around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // next and previous report whether the cursor moved, and playback follows only then.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                onCursorMoved();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous())
                onCursorMoved();
        }
        // The system does not recreate this service after it is killed unless start requests are
        // still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ends a pending playlist-load wait so its receiver does not outlive the service.
        if (loadReceiver != null)
            broadcaster.unregisterReceiver(loadReceiver);
        releasePlayer();
        if (running == this)
            running = null;
        super.onDestroy();
    }

    /** PLAY: a track of the held playlist, or, from the cache's autoplay, of a playlist to load. */
    private void onPlay(Intent intent) {
        // -1 stands for the playlist's current track, which play() resolves.
        final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // With no playlist id, or with the held playlist's id, the track plays directly. Otherwise
        // the playlist must first be loaded by its manager, which needs both the load intent and
        // the manager's broadcast prefix; without them the request is dropped.
        if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
            play(trackIndex);
            return;
        }
        if (loadIntent == null || managerPrefix == null)
            return;
        // Only one load wait exists at a time, so a newer request replaces an older one.
        if (loadReceiver != null)
            broadcaster.unregisterReceiver(loadReceiver);
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent loaded) {
                Playlist newPlaylist = loadedPlaylist;
                // The static loadedPlaylist and the broadcast's own id must both match the
                // request. A broadcast for another playlist, or one that arrives before
                // onPlaylistLoaded stored a matching playlist, is ignored and the receiver keeps
                // waiting.
                if (newPlaylist == null || !playlistId.equals(newPlaylist.id)
                        || !playlistId.equals(loaded.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID)))
                    return;
                broadcaster.unregisterReceiver(this);
                loadReceiver = null;
                setPlaylist(newPlaylist);
                // Cleared before play() so the track starts from the beginning; onPrepared reads
                // this value only later.
                startPosition = 0;
                play(trackIndex);
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(loadReceiver, filter);
        try {
            // A cancelled PendingIntent ends the wait at once, and no error is broadcast.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            broadcaster.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    /** Plays a track of the playlist (-1: the current one); resumes it when it is the paused track. */
    private void play(int index) {
        if (playlist == null)
            return;
        // Example: -1 with current index 3 plays track 3, and with no current track (-1) it plays
        // track 0.
        if (index == -1)
            index = Math.max(playlist.getCurrentIndex(), 0);
        if (!playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // Resumes only when the same item object is paused and its player is prepared. A different
        // item, or a stopped service, prepares afresh, while the same item in Playing or Preparing
        // is left alone.
        if (state == PlaybackState.Paused && prepared && item == currentItem) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (state == PlaybackState.Stopped || item != currentItem) {
            prepareCurrent();
        }
    }

    private void pause() {
        // Acts only while Playing, so a track that is still preparing carries on and starts when
        // ready.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The player is released before the state change, so the Stopped broadcast and
        // notification see no player. stopSelf ends the started state, but bound clients keep the
        // service alive.
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
        stopSelf();
    }

    /** After next/previous: a playing or paused service plays the new current track. */
    private void onCursorMoved() {
        // When stopped, only the cursor moves and listeners hear of the new track; nothing starts
        // playing.
        if (state == PlaybackState.Stopped)
            broadcaster.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        else
            prepareCurrent();
    }

    private void prepareCurrent() {
        releasePlayer();
        // The old player is released before the cursor's item is read. A null item therefore
        // leaves no player and does not change the state.
        currentItem = playlist.getCurrentItem();
        if (currentItem == null)
            return;
        setState(PlaybackState.Preparing);
        broadcaster.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        // Reset for every track: assets keep true, and non-asset tracks are corrected below.
        streaming = true;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.assetFolder;
                // Example: folder "audio" and uri "001.mp3" open "audio/001.mp3". A null or empty
                // folder opens the uri as it is.
                String path = (folder == null || folder.length() == 0)
                        ? currentItem.uri : folder + "/" + currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows the descriptor to be closed once setDataSource has returned.
                afd.close();
            } else {
                // Only url tracks look for a downloaded copy. A found path plays from disk and
                // clears streaming; otherwise MediaPlayer gets the address itself.
                String cachedPath = currentItem.isCacheable() ? AudioCacheService.findCachedPath(currentItem.uri) : null;
                streaming = cachedPath == null;
                player.setDataSource(streaming ? currentItem.uri : cachedPath);
            }
            // Preparation runs asynchronously, and onPrepared or onError is called back later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures take the same path as player errors and end in Stopped with an error
            // broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A saved position is used once and then cleared: 30000 seeks to 30 s, and the next track
        // starts at 0.
        if (startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** A finished track moves on by the playlist's repeat and shuffle modes, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next reports no further track under the playlist's modes, playback stops and the
        // service stops itself.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK))
            prepareCurrent();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The title is read before currentItem is cleared so it can go into the error message.
        String title = (currentItem != null) ? currentItem.title : "";
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        Intent error = broadcast(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.playback_error, title));
        broadcaster.sendBroadcast(error);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void releasePlayer() {
        mainHandler.removeCallbacks(positionUpdater);
        // prepared drops to false first, so position and duration report -1 from here on.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist keeps the state as well, and takeCopy sets it on incoming copies.
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcaster.sendBroadcast(intent);
        // Any pending tick is removed on every change and reposted only for Playing, so exactly
        // one ticker runs while playing.
        mainHandler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing)
            mainHandler.post(positionUpdater);
        updateNotification();
    }

    private void broadcastPosition(int position) {
        Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
        // The -1 of an unprepared player is sent as 0.
        intent.putExtra(EXTRA_SEEK_POSITION, Math.max(position, 0));
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcaster.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Ongoing while a track plays or prepares; kept but dismissable while paused; gone when stopped. */
    private void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Stopped removes both the foreground status and the notification.
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        // Notification channels exist only from Android O onward; this one is created once, with
        // low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Preparing counts as playing here, so the icon, the pause button and the ongoing flag are
        // the same as while Playing.
        boolean playing = state != PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null ? playlist.name : null)
                .setOngoing(playing)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.playback_previous),
                        serviceIntent(ACTION_PREVIOUS, 1))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.playback_pause : R.string.playback_play),
                        serviceIntent(playing ? ACTION_PAUSE : ACTION_PLAY, 2))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.playback_stop),
                        serviceIntent(ACTION_STOP, 3))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.playback_next),
                        serviceIntent(ACTION_NEXT, 4));
        // Tapping the notification reopens the playlist's screen with AutoPlayTrack -1 and
        // fromNotification true. Without an activity class name, the notification has no tap
        // action.
        if (playlist != null && playlist.activityClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.activityClassName)
                    .putExtra("AutoPlayTrack", -1)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        // Playing or Preparing keeps the service in the foreground. Paused drops the foreground
        // status but keeps the notification, which can then be dismissed.
        if (playing) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            stopForeground(false);
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    private PendingIntent serviceIntent(String action, int requestCode) {
        // Each action has its own request code (1 to 4), so the PendingIntents stay distinct. PLAY
        // carries the current index, so the button resumes the paused track.
        Intent intent = new Intent(action, null, this, AudioService.class);
        if (ACTION_PLAY.equals(action) && playlist != null)
            intent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        return PendingIntent.getService(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holds a playlist (a new copy of the held one keeps the track being played); with auto-start
     * on, its current track starts playing.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // A copy of the held playlist goes through takeCopy so the playing track stays current.
        // Any other playlist, or null, simply replaces the held one without touching the player.
        if (newPlaylist != null && newPlaylist.isSamePlaylist(playlist))
            takeCopy(newPlaylist);
        else
            playlist = newPlaylist;
        // Auto-start uses the new object's current index. When a copy was taken, takeCopy may have
        // moved that index to the playing track, which play() then leaves alone or resumes.
        if (autoStart && newPlaylist != null && newPlaylist.getCurrentIndex() != -1)
            play(newPlaylist.getCurrentIndex());
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getCurrentPosition() {
        // -1 until onPrepared, and again after any release.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** The current track's title (its address when it has none), or "" without a track. */
    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        // Example: title "" and uri "a.mp3" give "a.mp3".
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes over the network. */
    public boolean isStreaming() {
        // Cached url tracks and assets do not count as streaming, and a stopped service never
        // streams.
        return state != PlaybackState.Stopped && currentItem != null && currentItem.isRemote() && streaming;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** A manager loaded a playlist: a running service on the same playlist takes the new copy. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Stored at once, on the calling thread, for a pending onPlay wait. The hand-over of the
        // copy runs on the main thread, where the service's state is changed.
        loadedPlaylist = loaded;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && loaded != null && loaded.isSamePlaylist(service.playlist))
                    service.takeCopy(loaded);
            }
        });
    }

    /**
     * A manager expanded a playlist and passes the expanded one: a running service on that playlist
     * takes its tracks, or only its modes if it has none.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service == null || expanded == null || !expanded.isSamePlaylist(service.playlist))
                    return;
                if (expanded.getCount() > 0) {
                    service.takeCopy(expanded);
                } else {
                    service.playlist.repeatMode = expanded.repeatMode;
                    service.playlist.shuffleMode = expanded.shuffleMode;
                }
            }
        });
    }

    private void takeCopy(Playlist copy) {
        // Taking the held object itself changes nothing.
        if (copy == playlist)
            return;
        if (currentItem != null) {
            // The playing track is looked up in the copy by uri. When found, the copy's cursor and
            // currentItem move to the copy's item, so the identity check in play() keeps matching;
            // when not found, currentItem stays the old object.
            int index = copy.indexOfUri(currentItem.uri);
            if (index != -1) {
                copy.setCurrentIndex(index);
                currentItem = copy.getItem(index);
            }
        }
        // The copy takes over the current state before it becomes the held playlist.
        copy.playerState = state;
        playlist = copy;
    }
}
