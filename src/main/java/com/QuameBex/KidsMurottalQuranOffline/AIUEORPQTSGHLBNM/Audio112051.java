/*
 * Shows a track list in a RecyclerView above a strip of player controls, and drives a bound
 * AudioService by starting it with action intents while it listens for the service's local
 * broadcasts. onCreate either builds a fixed playlist from resource arrays or asks
 * Audio112051_PlaylistManager to load or expand one; PlaylistManagerReceiver installs whatever
 * comes back, and bindPlaylist hands it to the service. onStart binds the audio and cache services
 * and registers three receivers, and onStop undoes all of it. Once the cache service connects,
 * CacheSyncTask brings the cache records in line with the files on disk. Context-menu items set
 * ringtones behind two permission steps, share a track, or open a track-info dialog that
 * background tasks fill in.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, track-click and track-context-menu listener; refreshAdapter passes this
 * to TrackListAdapter in all three roles, so taps and long presses on rows come back to
 * onTrackSelected and onCreateTrackContextMenu.
 */
public class Audio112051 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // Activity statics.
    private static boolean enabled = true;
    /**
     * Obtained in onCreate; onStart registers the receivers through it and onStop unregisters
     * them, so it must be set before the first onStart, which the activity lifecycle guarantees.
     */
    private LocalBroadcastManager localBroadcastManager;
    // Audio service connection
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack reads it to
     * decide whether it must bind before it can refresh the controls.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call so that a second onStart, or playTrack, does not bind
     * again while a connection is still pending; onStop unbinds whenever this flag or serviceBound
     * is set.
     */
    private boolean bindRequested = false;

    /**
     * Builds the analytics event name by lowercasing "Audio" and adding "_event", which gives
     * "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }
    // layout manager
    protected LinearLayoutManager layoutManager;
    // Menu
    private MenuItem refreshMenuItem;
    /**
     * -1 means not looked up yet; onCreate resolves it once through ThemeResolver, and both share
     * paths use it to build the "listening to" text when a track yields nothing to describe.
     */
    int fallbackTextResId = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state, and several branches compare it with the no_track string to decide
     * whether a title may be overwritten or must be blanked.
     */
    private String statusText;
    /**
     * Created on the first showToast and reused after that, so fast taps on shuffle or repeat
     * replace the message on screen instead of queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Swatch color from onToolbarSwatchReady, painted as the background of the music controls
     * strip.
     */
    private int toolbarColor;
    /**
     * Starting tint, kept until applyToolbarColors finds a toolbar theme or is given an explicit
     * color; used for play, pause, previous, next, the time and title texts, and for shuffle or
     * repeat icons that are switched on.
     */
    private int activeTint = -536870913;
    /**
     * Tint for shuffle and repeat icons that are switched off; applyToolbarColors first sets it
     * equal to activeTint and then derives it from the toolbar theme when one exists.
     */
    private int inactiveTint = -536870913;
    /**
     * Screen rotation read in onCreate; it stays -1 when no display can be obtained.
     */
    private int displayRotation = -1;
    // Display
    protected RecyclerView recyclerView;
    //播放器控件
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Currently playing item info
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null in onStop and in playTrack so the next setTrackTitle looks it up again;
     * refreshPlayerUi also treats a null here as a reason to overwrite the title with the
     * service's now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Nulled in onStop, which also halts progressUpdater, because that runnable reposts itself
     * only while this is non-null.
     */
    private SeekBar seekBar;
    /**
     * Phase of the pause blink: true while the current time is hidden, flipped after every blinker
     * tick.
     */
    private boolean timeHidden = false;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper;
     * showTrackInfo and the asset-error path use it to run dialog work there even when a lookup
     * callback arrives elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Handles the audio service's broadcasts for state, position, now-playing text, track and
     * error; onStart registers it for those five actions and onStop unregisters it, and it ignores
     * everything while the service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only accept intents if our playlist is the one the service plays.
            if (! isPlaylistActive())
                return;

            // Service state notifications.
            if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.STATE_CHANGED".equals(action)) {
                // Get intent parameters
                String stateName = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.STATE");
                intent.getIntExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYER_TYPE", 0);

                // 播放器状态变换处理
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting: the title is taken from the service, the pause
                    // button is shown, any blinking stops, and the bar and time restart at 0:00
                    // before position broadcasts arrive.
                    case Preparing:
                        // Update the track title
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        resetTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // On stop the bar returns to zero and the play button comes back; the title is
                    // blanked only when it shows a real track name, so a "no track" notice
                    // survives.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        resetTimeBlink();
                        if (statusText != null && (! statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    // refreshPlayerUi reloads the duration, position and title and schedules
                    // progressUpdater, so the time keeps moving between position broadcasts.
                    case Playing:
                        // 刷新播放器状态
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        resetTimeBlink();
                        break;
                    // Paused: the time blinks instead of staying visible and steady.
                    case Paused:
                        // 更新播放器到暂停状态
                        updatePlayButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Update the views
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            // Playback position changes.
            else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.POSITION_CHANGED".equals(action)) {
                // refreshPlayerUi set the bar's maximum to the service's duration, so the
                // broadcast position is used as the progress value unchanged and is formatted the
                // same way for the time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            // Now playing text changes.
            else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string; when the service is
                // Stopped and the title shows a real name, the text is blanked instead, matching
                // the Stopped case above so an old title does not come back.
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else if ((audioService != null) &&  (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && ! statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            }
            // Track changes need no handling here.
            else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.TRACK_CHANGED".equals(action)) {
            }
            // errors
            else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.ERROR".equals(action)) {
                // The error message goes into the title slot; a broadcast without a message
                // changes nothing.
                String errMsg = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.ERROR_MESSAGE");
                if (errMsg != null)
                    setTrackTitle(errMsg);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The saved values are read back in onCreate from its Bundle, so only the base class runs
     * here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Base class
        super.onRestoreInstanceState(state);
    }
    /**
     * Finishes a storage-permission request started by setSoundWithPermission. The request code
     * picks the sound type, and pendingTrackIndex holds the track position parked there. Both
     * pending fields are reset afterwards on every path, including a denial and an unknown code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only the three request codes used by setSoundWithPermission (1, 2 and 3) are handled
        // here; any other code goes to the base class.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track comes from pendingTrackIndex because the permission callback
                    // carries only the request code; setSoundWithPermission stored the index
                    // before it asked.
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every outcome, so onActivityResult cannot later resume an old request with
        // a stale track.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Request code and track index of the sound being set while a permission is pending.
    private int pendingRequestCode = -1;
    /**
     * -1 means no request is pending; onActivityResult resumes only when both pending fields
     * differ from -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Stores the request code and track first, so every later path (the explanation dialog, the
     * system prompt, onRequestPermissionsResult, onActivityResult) knows what to finish. With
     * storage access already granted it sets the sound at once: for example code 2 with track 4
     * calls startSetRingtone(4, TYPE_NOTIFICATION) and clears both fields.
     */
    private void setSoundWithPermission(int requestCode, int trackPos) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackPos;
        //  Check for permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // True when the user has already refused once without choosing never to be asked
            // again; the explanation dialog then runs before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first; the permission is requested once the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses pendingRequestCode rather than the parameter, which
                                        // the anonymous listener cannot read because it is not
                                        // final; at this point the two hold the same value.
                                        ActivityCompat.requestPermissions(Audio112051.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // A refusal or any other button drops the pending request,
                                        // so a later onActivityResult finds nothing to resume.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // Storage access is already granted, so the request code maps straight to its
            // RingtoneManager type and no callback follows.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    startSetRingtone(trackPos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                    startSetRingtone(trackPos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM:
                    startSetRingtone(trackPos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Nothing is left pending on this path, so both fields return to -1 at once.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Every key written here is read back in onCreate under the same STATE_ constant; changing a
     * key on one side alone loses that value after rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        // Base class
        super.onSaveInstanceState(state);

        // Store persistent flags
        if (pendingTrackInfoItem != null)
            state.putParcelable(STATE_GETTING_TRACKINFO, pendingTrackInfoItem);
        // Holds the stream URL whose info lookup failed last, so a recreated activity still skips
        // that lookup.
        state.putString(STATE_LAST_FETCHED_URL, lastFetchedUrl);
        state.putBoolean(STATE_SHOWING_TRACKINFO, showingTrackInfo);
        // The scroll offset is read live from the open track-info dialog, so after recreation
        // onPrepareDialog can scroll back to the same spot.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(STATE_TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }
        state.putString(STATE_TRACKINFO_TITLE, trackInfoTitle);
        state.putString(STATE_TRACKINFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_TRACKINFO_ARTIST, trackInfoArtist);
        state.putString(STATE_TRACKINFO_YEAR, trackInfoYear);
        state.putString(STATE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_TRACKINFO_DESCRIPTION, trackInfoDescription);
        // Saves whether a refresh indicator was requested before the menu existed, so
        // onCreateOptionsMenu can start it after recreation.
        state.putBoolean(STATE_START_PROGRESS_WHEN_READY, progressRunning);
        state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        state.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds to the audio and cache services and registers the three local receivers; onStop undoes
     * each step.
     * A null receiver field means it is not registered, which keeps a repeated onStart from
     * registering it twice.
     */
    @Override
    protected void onStart() {
        // Base class version.
        super.onStart();

        // Update playerType
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service.
        if (( ! serviceBound ) && ( ! bindRequested )) {
            // Set before bindService so the guard above stops a repeated onStart from binding
            // again while the connection is still pending.
            bindRequested = true;
            // The START action and the PLAYER_TYPE extra of 0 travel with the bind intent;
            // onServiceConnected then fills audioService from the binder.
            Intent serviceIntent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, and the service lives at
            // least while this binding exists.
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Bind to the cache service, which the cache menu items call.
        if (! cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Register audio service broadcast receiver.
        if (audioServiceReceiver == null) {
            // Create our intent filter
            IntentFilter filter = new IntentFilter("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.STATE_CHANGED");
            filter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.POSITION_CHANGED");
            filter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.TRACK_CHANGED");

            // Add common actions
            filter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.ERROR");
            // Each of the three filters here also carries the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver and register it
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register set ringtone receiver.
        if (ringtoneReceiver == null) {
            // Create our intent filter
            IntentFilter filter = new IntentFilter("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver and register it
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Register playlist manager receiver.
        if (playlistReceiver == null) {
            // Create our intent filter
            IntentFilter filter = new IntentFilter("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112051.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112051.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112051.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver and register it
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Refresh playback controls.
        refreshPlayerUi();
    }

    /**
     * Runs in a fixed order: save the playlist, cancel the cache sync, unbind both services,
     * unregister the receivers, then drop the cached views; onStart rebuilds all of it.
     */
    @Override
    protected void onStop() {
        // Base class
        super.onStop();

        // Save the playlist
        if (playlistExpandable && ( ! Audio112051_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();

        // cancel(true) makes the task's loops stop at their next isCancelled check, and
        // onPostExecute skips the list refresh for a cancelled task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from audio service, also while a bind is under way or after a disconnect
        if (serviceBound || bindRequested) {
            // Both flags are cleared so the next onStart binds afresh; unbinding while the bind is
            // still pending also drops the connection request itself.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Clearing audioCacheService makes the cache menu actions fall back to sending intents to
        // AudioCacheService until the next connection.
        if (cacheBound || audioCacheService != null) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Unregister audio service broadcast receiver
        if (audioServiceReceiver != null) {
            // Each receiver field returns to null so the matching guard in onStart creates and
            // registers a new receiver next time.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist manager receiver
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear active views
        trackTitleView = null;
        // Without a seek bar, progressUpdater stops reposting itself, and refreshPlayerUi finds
        // the view again on the next start.
        seekBar = null;

        // Dismiss the progress icon
        hideRefreshProgress();
    }

    /**
     * Order matters: the broadcast manager, the controls and the list come first, the saved state
     * is restored next, and only then is the playlist created or requested, because that step
     * reads the restored flags and may call refreshAdapter, which needs recyclerView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 基类
        super.onCreate(savedInstanceState);

        // Fetched first, because onStart registers receivers through it right after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title (also in the toolbar)
        setToolbarTitle(R.string.Audio112051_activity_title);

        // Set up the player controls
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; when the stub is missing, the null checks
        // on each button below keep the screen working without controls.
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared inside music_controls instead of replacing it, so
            // findViewById(R.id.music_controls) reaches the inflated view later in
            // onToolbarSwatchReady.
            playerStub.setInflatedId(View.NO_ID);
            if (playerStub.inflate() == null)
                playerStub.setVisibility(View.GONE);
        }

        // Set up button handlers
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        // Previous, next, shuffle and repeat are not kept in fields; all of them go to onClick,
        // which tells them apart by view id.
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);

        // 设置RecyclerView布局器
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows never change the RecyclerView's own size, so adapter updates need no full layout
        // pass of the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Look up fallback text ID
        if (fallbackTextResId == -1)
            fallbackTextResId = ThemeResolver.getFallbackTextRes(this);

        // Check restored state
        boolean instanceStateRestored;
        // After recreation, instanceStateRestored is true when the track-info dialog was open or a
        // lookup was pending; it then forces the saved playlist to be reloaded with no age limit.
        if (savedInstanceState != null) {
            // Track info display state
            instanceStateRestored = savedInstanceState.getBoolean(STATE_SHOWING_TRACKINFO);
            showingTrackInfo = instanceStateRestored;
            lastFetchedUrl = savedInstanceState.getString(STATE_LAST_FETCHED_URL);
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACKINFO);
            if (pendingTrackInfoItem != null)
                instanceStateRestored = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACKINFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Puts the saved title back in the controls before any service broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);

            // Expand / refresh state
            progressRunning = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        } else {
            instanceStateRestored = false;
        }

        // Auto-play state, extracted from intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay; a requested index is played by onServiceConnected or
            // refreshAdapter, whichever finds both the service and the playlist ready first, and
            // then reset.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Create and load the playlist, unless the playlist manager is already
        // loading or expanding it.
        autoPlayPending = false;
        // When a manager run survived recreation, no second load is started; its result still
        // reaches PlaylistManagerReceiver, which onStart registers.
        if (! Audio112051_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and file arrays; an expandable playlist goes through the
            // manager service, any other is built here directly.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio112051_track_types, R.array.Audio112051_track_files);

            // If running expandable playlist, load the playlist by default
            if (playlistExpandable) {
                // Makes onCreateOptionsMenu keep the refresh item, which re-expands the playlist.
                needRefreshAction = true;

                // Load immediately when restoring track info, otherwise accept
                // a saved playlist up to 24 hours old.
                loadPlaylist(!showingTrackInfo && !instanceStateRestored ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Create a static playlist from resources with the saved
                // shuffle and repeat settings.
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same id is used in expandPlaylist, so isSamePlaylist can match the static
                // and the expanded forms with each other and with the service's copy.
                builder.playlistId = "Audio112051/playlist_563895_341420_112051";
                // Titles, descriptions, files and types come from four parallel resource arrays,
                // matched by position.
                Playlist.Builder resourceBuilder = builder.fromResources(this,
                        R.array.Audio112051_track_files,
                        R.array.Audio112051_track_titles,
                        R.array.Audio112051_track_descriptions,
                        R.array.Audio112051_track_types);
                // The resource-built playlist uses the same expansion, shuffle, repeat and
                // activity-class settings that expandPlaylist gives its playlist.
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The activity class name is stored on the playlist together with its id and
                // modes.
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Update the adapter
                refreshAdapter();
            }
        }
        else {
            // With no saved Bundle the expandable flag was never restored, so it is worked out
            // again, and the refresh item follows it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio112051_track_types, R.array.Audio112051_track_files);
                // The refresh item appears only for an expandable playlist.
                needRefreshAction = playlistExpandable;
            }

            // If an expand is already running, turn on the refresh progress icon.
            if (Audio112051_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the banner ad if enabled
        AdBannerLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Initialize the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case displayRotation stays -1.
        if (display != null)
            displayRotation = display.getRotation();

        // Apply default toolbar colors (-1: take them from the toolbar theme)
        applyToolbarColors(-1);
    }

    /**
     * Receives SetRingtoneService's result broadcasts for the services started by
     * startSetRingtone; it accepts both actions and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Keys shared by onSaveInstanceState and onCreate; each value must stay the same on both sides
     * or the saved value will not be found.
     */
    private static final String STATE_LAST_FETCHED_URL = "LastBad7Html";
    private static final String STATE_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACKINFO = "GettingTrackInfo";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACKINFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Request codes 1 to 3 select the sound type both in the runtime permission request and in
     * pendingRequestCode; they are separate from the code 50 used for the write-settings screen.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    /**
     * Installs playlists delivered by the manager service: a loaded or expanded playlist replaces
     * the one shown, keeps the repeat and shuffle modes from preferences, and goes to the service;
     * a failed load starts an expansion, and an expansion error only stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Loaded
            if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Determine if our audioService has the current playlist.
                boolean audioServiceActive = (
                        (audioService != null) &&
                                (
                                        ( audioService.getPlaylist() == null) ||
                                                (audioService.getPlaylist().isSamePlaylist(playlist)) ) );

                // Modes come from preferences because the loaded file may carry other modes than
                // the ones the user last chose.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Display the newly-loaded playlist, but keep the old repeat / shuffle.
                Playlist loadedPlaylist = Audio112051_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // audioServiceActive was computed against the old playlist before this swap,
                    // so it tells whether the service had no playlist or had this one.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Bind the playlist to the player.
                    bindPlaylist(playlist);

                    // Refreshing the adapter also restores the list position and may start a
                    // pending autoplay now that the playlist exists.
                    refreshAdapter();

                    // Update shuffle and repeat icons
                    updateModeIcons();

                    // Save the playlist
                    savePlaylist();

                    // When the service had no playlist or the same one, the new object is handed
                    // over and playback restarts from the beginning of the track.
                    if (audioServiceActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the musicplayer UI
                    refreshPlayerUi();
                    // refreshPlayerUi may have held the time still; a paused track blinks it
                    // instead.
                    if ((audioService != null) && isPlaylistActive() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                        startTimeBlink();
                }
            }

            // Not loaded - expand from resources
            else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist (for example one older than the allowed age) means
                // rebuilding from the resource arrays.
                expandPlaylist();
            }

            // Expanded - display the newly-expanded playlist
            else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Determine if our audioService has the current playlist.
                boolean audioServiceActive = (
                        (audioService != null) &&
                                (
                                        ( audioService.getPlaylist() == null) ||
                                                (audioService.getPlaylist().isSamePlaylist(playlist)) ) );

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same handling as a load, except the playlist is not saved again here;
                // expandPlaylist already asks the manager to save after expanding.
                Playlist expandedPlaylist = Audio112051_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    bindPlaylist(playlist);

                    refreshAdapter();

                    // Update shuffle and repeat icons
                    updateModeIcons();

                    // Handed to the service only when it had no playlist or was on this one, so
                    // playback of another playlist is left alone.
                    if (audioServiceActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Turn off the refresh progress icon
                hideRefreshProgress();
            }

            // Saved - ignore
            else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}

            // Errors saving and loading are ignored; an expand error stops the progress icon.
            else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112051.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error changes the screen; the status name arrives as a string
                // and is turned back into a PlaylistStatus.
                String status = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Non-null only while registered; onStart creates it and onStop unregisters it and sets it
     * back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Brings each track's cache record in line with the files on disk and with what the service is
     * playing, after the cache service connects; the list is redrawn only if a record changed. The
     * activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection just before execute; the background work reads the playlist and
         * both services through it.
         */
        Audio112051 activity;
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to check, and the
            // result is false.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // A cached file counts as usable only on Wi-Fi; queued downloads restart only when
                // the connectivity helper allows downloading.
                boolean cacheAvailable = ConnectivityHelper.isWifi();
                boolean canDownload = ConnectivityHelper.canDownload();
                if (activity.audioService != null) {
                    // isActive is true when the service plays this playlist; only then can one
                    // track here be the playing one.
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, the empty item stands in so that no track here
                    // matches the current one.
                    AudioItem current = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.getCount();
                    for (int i = 0; (i < count) && (! isCancelled()); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isPlayingItem = trackItem.isSameAs(current);

                            // Bring the cache record in line with the files on disk.
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked cached whose file is gone, or that is found
                                // off Wi-Fi, is marked uncached.
                                if (cacheItem.cached) {
                                    // For example, a record marked cached whose file is missing,
                                    // or any cached record found off Wi-Fi, is marked uncached.
                                    if (! (cacheAvailable && activity.isCachedFileAvailable(cacheItem.filename))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A finished download not yet marked cached is marked cached
                                    // when its file exists on Wi-Fi; otherwise its status falls
                                    // back to NONE.
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.filename))
                                        activity.audioCacheService.setCached(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    changed = true;
                                }

                                // Read from the record fetched before the updates above, so it is
                                // the status the track had when the task started.
                                CacheItem.Status status = cacheItem.status;
                                // A queued download of a cacheable track that is not a live stream
                                // is started again when downloading is allowed.
                                if (canDownload && (status == CacheItem.Status.QUEUED)) {
                                    // Restart queued downloads of downloadable items
                                    if (trackItem.isCacheable() && (! trackItem.type.isLiveStream()))
                                        activity.audioCacheService.download(trackItem.uri);
                                }
                                else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) &&
                                        ((! isActive) || (! isPlayingItem))) {
                                    // A PLAYING or STREAMING status left on a track that is not
                                    // the current one of the active playlist becomes STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // If it's the current track we need to update its status.
                            if (isActive && isPlayingItem) {
                                // The current track's record follows the service: STREAMING or
                                // PLAYING while it plays, PAUSED while it is paused, and unchanged
                                // otherwise.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service only the cached file flags are checked.
                    int count = activity.playlist.getCount();
                    // Without the audio service only the cached flags are checked; play statuses
                    // are left as they are.
                    for (int i = 0; (i < count) && (! isCancelled()); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached record stays unchanged only when the file is present on
                                // Wi-Fi; otherwise it is marked uncached.
                                if (cacheItem.cached) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.filename))
                                        continue;
                                    activity.audioCacheService.setCached(uri, false);
                                }
                                else {
                                    // Records in any other state than DOWNLOADED are skipped; a
                                    // DOWNLOADED one is marked cached or reset to NONE as above.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                        continue;
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.filename))
                                        activity.audioCacheService.setCached(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                // Reached only by records that were changed, since unchanged ones
                                // leave through continue.
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Update status
            return new Boolean(changed);
        }
        /**
         * Runs on the UI thread, so the list can be redrawn here; a cancelled task does not touch
         * the views.
         */
        @Override
        protected final void onPostExecute(Object changedParam) {
            // If a property changed, refresh the list.
            Boolean changed = (Boolean) changedParam;
            if (( ! isCancelled()) && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Needs a bound cache service and a non-empty name; for example an empty filename gives false
     * without touching the disk, and otherwise the cache path for the name must exist as a file.
     */
    private boolean isCachedFileAvailable(String filename) {
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0) &&
                new File(audioCacheService.getCachePath(filename)).exists();
    }
    /**
     * A missing TelephonyManager counts as having a phone; only a phone type of PHONE_TYPE_NONE
     * returns false, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }
    /**
     * Writes to this activity's private preferences. The listIndex key must match the one
     * refreshAdapter reads to scroll the list back.
     */
    private void savePlaybackState() {
        final String SAVE_STATE_KEY = "playerState";
        final String SAVE_TRACK_KEY = "currentTrack";
        final String SAVE_INDEX_KEY = "listIndex";

        if (layoutManager != null) {
            // Determine current scroll position.
            int posn = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (posn == RecyclerView.NO_POSITION)
                posn = 0;

            // Persist last position into preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVE_INDEX_KEY, posn);

                    // Store player state and track number for restoration
                    if (playlist != null) {
                        // The playlist's player state is stored by its enum name, next to the
                        // current track index.
                        editor.putString(SAVE_STATE_KEY, playlist.playerState.name());
                        editor.putInt(SAVE_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    // Commit preferences
                    editor.commit();
                }
            }
        }
    }
    // Flipside stuff
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved by onSaveInstanceState and applied in
     * onPrepareDialog; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * This field and the four below hold what the track-info dialog shows; fillTrackInfo sets
     * them, onSaveInstanceState saves them, and onPrepareDialog hides each section whose text is
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum, trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * The track whose info is being fetched; set by the context menu before showing the progress
     * dialog, read by onPrepareDialog, and cleared by showTrackInfo or a cancel.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup; cancelled by the progress dialog's cancel and by onDestroy, and
     * cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written from a lookup's error callback and read on the UI thread, hence volatile; hasNewUrl
     * compares against it to skip a repeat lookup of a failing URL.
     */
    volatile String lastFetchedUrl;

    // Blinks the current time while playback is paused.
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The view is found lazily by setCurrentTime, so ticks before that do nothing.
            if (currentTimeView != null) {
                // timeHidden is flipped after each tick, so the view alternates between
                // VISIBLE and INVISIBLE on successive calls.
                currentTimeView.setVisibility(timeHidden ? View.VISIBLE : View.INVISIBLE);
                timeHidden = ! timeHidden;
            }
        }
    });
    /**
     * Stops the blinker, for every state but Paused. The time is made visible at once, whatever
     * phase the last tick left it in.
     */
    private void resetTimeBlink() {
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Starts the blinker, while Paused. It does not touch the view's visibility.
     */
    private void startTimeBlink() {
        // The view keeps whatever visibility it has until the first tick.
        if (timeBlinker != null)
            timeBlinker.start();
    }
    /**
     * True while the track-info dialog is open; its OK button and cancel clear it, and onCreate
     * counts it as restored state.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; after onServiceConnected it may be the very object the
     * service plays, so changes to it reach the service too.
     */
    private Playlist playlist;
    /**
     * Asks for track 0 to be played once the service and the playlist are both ready;
     * onServiceConnected and refreshAdapter clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Selects the manager path in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * True when a refresh indicator was requested while refreshMenuItem was still null;
     * onCreateOptionsMenu starts the indicator once the item exists.
     */
    private boolean progressRunning;
    private SetRingtoneReceiver ringtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private MediaLoader cacheHelper;
    /**
     * Null until cacheConnection connects and again after onStop; context-menu cache actions send
     * intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set by bindService's return in onStart and by the connection callback; onStop unbinds when
     * this or audioCacheService is set.
     */
    private boolean cacheBound;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These four flags decide which context-menu entries are added and are checked again when an
     * entry is chosen.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the menu and is always shown
     * as an action.
     */
    private boolean showShareMenu = true;
    /**
     * Third request code, for alarm sounds; it must stay distinct from 1 and 2 because the code
     * alone selects the sound type.
     */
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;
    /**
     * Each entry's item id is the track index and its group id is the action, so
     * onContextItemSelected needs nothing else; for example a long press on row 5 adds track info,
     * ringtone (only with a phone), notification, alarm and share, all with id 5.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            // Build the menu
            if (item != null) {
                // A valid index whose item is null still gets a menu, with a generic title and no
                // track-info entry.
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACKINFO,
                        index, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Devices without telephony get no ringtone entry.
            if (showRingtoneOption && hasPhone())
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }
    /**
     * The item id is the track index set in onCreateTrackContextMenu, and the group id selects the
     * action. An id of -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the list item position
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // The track-info entry parks the item and shows the progress dialog; onPrepareDialog for
        // that dialog starts the actual lookup.
        if (groupId == MENU_GROUP_TRACKINFO) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    pendingTrackInfoItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // Handle item selection
        Intent intent = null;
        boolean reportSelection = false;
        switch (groupId) {
            case MENU_GROUP_RINGTONE: {
                if (showRingtoneOption)
                {
                    // WRITE_SETTINGS is checked first; storage permission follows in
                    // setSoundWithPermission, directly or after the settings screen returns.
                    if (canWriteSettings())
                        setSoundWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
                    else
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                if (showNotificationOption)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, itemId);
                    else
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, itemId);
                }
                break;
            }
            case MENU_GROUP_ALARM: {
                if (showAlarmOption)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(PERMISSIONS_REQUEST_SET_ALARM, itemId);
                    else
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM, itemId);
                }
                break;
            }
            case MENU_GROUP_SHARE: {
                if (showShareOption) {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            String text = describeTrack(trackItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ThemeResolver.getFallbackText(this, fallbackTextResId));
                            // A plain-text ACTION_SEND lets the user pick any app that accepts
                            // shared text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            // Downloads a cacheable, non-live track and has it played when the download finishes,
            // through a PendingIntent that starts AudioService with this track's index and
            // playlist details.
            case MENU_GROUP_PERSONALPLAY: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if ((trackItem != null) && (trackItem.isCacheable() && ( ! trackItem.type.isLiveStream()))) {
                        // PendingIntents that differ only in their extras are treated as the same
                        // one, so fresh request codes keep this callback and the load intent below
                        // from replacing each other or earlier ones.
                        int requestCode = RequestCodeGenerator.next();

                        // Intent that plays the track once it is cached
                        Playlist oldPlaylist = playlist;
                        String title = trackItem.title;
                        Intent serviceIntent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TRACK_INDEX", itemId);
                        serviceIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYER_TYPE", 0);
                        if (oldPlaylist != null)
                            serviceIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYLIST_ID", oldPlaylist.id);
                        serviceIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio112051_PlaylistManager.getActionPrefix());
                        if ((title != null) && ( ! title.isEmpty()))
                            serviceIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TITLE", title);
                        // The load intent goes inside the play intent as a PendingIntent, so the
                        // saved playlist file can be reloaded when the callback starts the
                        // service.
                        Intent loadIntent = Audio112051_PlaylistManager.createLoadIntent(this,
                                "Audio112051_playlist.json");
                        serviceIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent callbackIntent = PendingIntent.getService(this,
                                requestCode, serviceIntent, 0);
                        if (callbackIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // Start the download
                        if (audioCacheService != null) {
                            // With a bound cache service the download is requested directly, with
                            // the play callback attached.
                            audioCacheService.download(trackItem.uri, false, true, callbackIntent);
                        } else {
                            // Without a bound cache service the same download goes to
                            // AudioCacheService as a started intent, with autoplay set and the
                            // same callback.
                            intent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUTOPLAY",
                                    true);
                            intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUTOPLAY_INTENT", callbackIntent);
                            startService(intent);
                        }
                        reportSelection = true;
                    }
                }
                break;
            }
            // Queues a download of a cacheable, non-live track with no autoplay, through the bound
            // service or a started intent.
            case MENU_GROUP_QUEUECACHEITEM: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if ((trackItem != null) && (trackItem.isCacheable() && ( ! trackItem.type.isLiveStream()))) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                        } else {
                            intent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI",
                                    trackItem.uri);
                            intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case MENU_GROUP_CANCELCACHEITEM: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null)
                        audioCacheService.cancelDownload(trackItem.uri);
                }
                break;
            }
            // Both play entries go through playTrack and count as a track selection.
            case MENU_GROUP_PLAYCACHED:
            case MENU_GROUP_PLAYSTREAMING: {
                playTrack(itemId);
                reportSelection = true;
                break;
            }
            // Pausing applies only when the service is on this playlist and the chosen row is its
            // current track; otherwise the choice is ignored.
            case MENU_GROUP_PAUSE: {
                if ((audioService != null) && (playlist != null)) {
                    // Only if the playlist matches the current one being played.
                    boolean match =
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                    if (match) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case MENU_GROUP_STOP: {
                if ((audioService != null) && (playlist != null)) {
                    // Only if the playlist matches the current one being played.
                    boolean match =
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                    if (match) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // For the playing track the service seeks to 0 and the cached position is cleared; for
            // any other track only the cached position is cleared, which needs the bound cache
            // service.
            case MENU_GROUP_STOPRESET: {
                if ((audioService != null) && (playlist != null)) {
                    // Only if the playlist matches the current one being played.
                    boolean match =
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                    if (match) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        match = true;
                        if (audioCacheService != null)
                            audioCacheService.setPosition(playlist.getTrackUri(itemId), 0);
                    }
                    else if (audioCacheService != null) {
                        // A track that is not playing still has its stored position reset, so its
                        // next play starts at the beginning.
                        audioCacheService.setPosition(playlist.getTrackUri(itemId), 0);
                        match = true;
                    }

                    // If anything was reset, reload the adapter so the change is visible.
                    if (match) {
                        // The list is redrawn only when a position was actually reset.
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null)
                            recyclerAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the track's cached copy through the bound service, or with a DELETE intent
            // to AudioCacheService when none is bound.
            case MENU_GROUP_REMOVECACHEITEM: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.delete(trackItem.uri);
                        else {
                            intent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Groups this switch does not handle go to the base class, which may return false.
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Report track selection to analytics
        if (reportSelection) {
            eventName();
            getActivityTitleForAnalytics();
        }

        // Done
        return true;
    }
    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The group id alone selects the action in onContextItemSelected, so these values must stay
     * distinct from each other.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACKINFO = 6;
    private static final int MENU_GROUP_PERSONALPLAY = 11;
    private static final int MENU_GROUP_QUEUECACHEITEM = 12;
    private static final int MENU_GROUP_CANCELCACHEITEM = 13;
    private static final int MENU_GROUP_PLAYCACHED = 14;
    private static final int MENU_GROUP_PLAYSTREAMING = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_STOPRESET = 18;
    private static final int MENU_GROUP_REMOVECACHEITEM = 19;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the deprecated showDialog API: onCreateDialog builds each dialog once per id until
     * removeDialog, and onPrepareDialog runs before every showing.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays. The
     * manager's current playlist is first set to one carrying only the id, modes and activity
     * class; the service saves after expanding and answers with PLAYLIST_EXPANDED or ERROR, and
     * both answers stop the refresh indicator started at the end.
     */
    private void expandPlaylist() {
        // Create our intent and start the service
        Intent intent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112051.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio112051_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.playlistId = "Audio112051/playlist_563895_341420_112051";
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        // The manager reads its starting playlist from this static rather than from the intent, so
        // this call has to come before startService.
        Audio112051_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio112051_track_files);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio112051_track_titles);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio112051_track_descriptions);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio112051_track_types);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.FILENAME",
                "Audio112051_playlist.json");
        // The expanded playlist is saved to the JSON file, so the next start can load it instead
        // of expanding.
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, this only records progressRunning and the indicator starts
        // in onCreateOptionsMenu.
        showRefreshProgress();
    }

    /**
     * Lookup callbacks may run off the UI thread, so only the plain fields are cleared here and
     * all dialog work is posted to the handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo tags) {
        // Clearing the task and the pending item first means a cancel of the progress dialog now
        // has nothing left to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, the fields filled, the scroll reset to the
                    // top, and then the info dialog is shown, which runs onPrepareDialog with the
                    // new fields.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewUrl(item.uri);
                }
            });
        }
    }
    /**
     * Fills the fields that onPrepareDialog shows. With metadata, the song title goes two line
     * breaks below the track title, e.g. "Track" + sep + sep + "Song"; an empty song title leaves
     * just "Track". Artist, album and year come from the tags found; without tags they are blanked,
     * which hides their rows.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata, TrackInfo tags) {
        String shoutcastText;
        // The empty metadata counts as none, so that case goes to the else branch and leaves the
        // listener section hidden.
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                    item.title + separator + separator + metadata.getSongTitle() :
                    item.title;
            // Five lines separated by the line separator: online or offline, current and unique
            // listeners, peak, maximum and bitrate, each from its own string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Missing tags, or a missing tag field, become "", which onPrepareDialog treats as a
        // section to hide.
        trackInfoArtist = ((tags != null) && (tags.artist != null)) ? tags.artist : "";
        trackInfoAlbum = ((tags != null) && (tags.album != null)) ? tags.album : "";
        trackInfoYear = ((tags != null) && (tags.year != null)) ? tags.year : "";
        trackInfoDescription = item.description;
    }
    /**
     * For example, with lastFetchedUrl "u" a lookup for "u" is skipped and any other URL is
     * fetched; a null URL is never fetched.
     */
    private boolean hasNewUrl(String url) {
        // Don't fetch again for the URL whose last lookup failed.
        return ((url != null) && (! url.equals(lastFetchedUrl)));
    }
    /**
     * Wraps the description in the listening_to string. For example, title "Song", artist "A", no
     * album and year "1999" give "Song (A, 1999)"; a remote track adds a space and its URI, and a
     * track with no title uses its URI alone, or "" when it has none.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                StringBuilder builder = new StringBuilder();
                builder.append(title);
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The brackets appear only if at least one of artist, album and year is non-empty,
                // and the parts inside are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    builder.append(" (");
                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum)
                            builder.append(", ").append(album);
                        if (hasYear)
                            builder.append(", ").append(year);
                    } else {
                        if (hasAlbum)
                            builder.append(album);
                        if (hasYear) {
                            if (hasAlbum)
                                builder.append(", ");
                            builder.append(year);
                        }
                    }
                    builder.append(")");
                }
                // Remote tracks also share their address.
                if (item.isRemote()) {
                    // After a non-empty title, a space separates it from the URI.
                    if (builder.length() > 0)
                        builder.append(" ");
                    builder.append(item.uri);
                }
                description = builder.toString();
            }
            else {
                // Without a title the URI alone describes the track, and a remote track then gets
                // no extra copy of it.
                if ((item.uri != null) && (item.uri.length() > 0))
                    description = item.uri;
            }
        }
        // Even an empty description is wrapped, so the result is never plain empty.
        return getString(R.string.listening_to, description);
    }

    /**
     * -1 takes the title color of the toolbar theme, and any other value is used as the active
     * tint; the inactive tint is then derived from the active one through the same theme. The
     * parameter is reused to hold the theme resource id, so it no longer holds the color after
     * this branch.
     */
    private void applyToolbarColors(int toolbarColor) {
        // Set activeTint and inactiveTint; -1 takes the color from the toolbar theme
        if (toolbarColor == -1) {
            // A theme id of 0 means the attribute is not set, and activeTint keeps its earlier
            // value.
            toolbarColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarColor != 0) {
                activeTint = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, toolbarColor));
            }
        }
        else
            activeTint = toolbarColor;
        // Starts equal to the active tint, so without a toolbar theme switched-off icons look the
        // same as switched-on ones.
        inactiveTint = activeTint;
        toolbarColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarColor != 0)
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarColor), activeTint);

        // Set the actual tint colors
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(activeTint);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(activeTint);
        image = (ImageView) findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(activeTint);
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets the shown playlist before the play intent, and the intent names
                // its current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // While the service plays this playlist it steps the track itself; otherwise only the
            // local current index moves, and the list is redrawn to show it.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // MANUAL is the advance reason for a next step made by the user.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and shows a toast naming the new
            // one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves repeat one step through OFF, ONE_TRACK and ALL_TRACKS, then back to
            // OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * parentCall sends the item on to the base class; the method returns false only when that call
     * returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean parentCall = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before re-expanding, so refreshAdapter can scroll
                // back to it afterwards.
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    parentCall = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    parentCall = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    parentCall = true;
                break;
            case R.id.share:
                String message = "";

                // With a prepared service the message is the now-playing text plus the URI of a
                // remote current item; otherwise it describes the playlist's current track; for
                // example a prepared service showing "Song" with a local item gives the
                // listening_to text around "Song".
                if ((audioService != null) && (audioService.isPrepared())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            ( ! title.equals(getString(R.string.no_track))))
                        message = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote())
                    {
                        if (message.length() > 0)
                            message = message + " ";
                        message = message + audioItem.uri;
                    }
                }

                else if ((playlist != null) && playlist.getCurrentIndex() != -1) {
                    // describeTrack always returns the wrapped text, even for a track with neither
                    // title nor URI.
                    message = describeTrack(playlist.getCurrentItem());
                }

                // When nothing could be described, the theme's fallback text is shared instead.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, ThemeResolver.getFallbackText(this, fallbackTextResId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            // Both shuffle items change the mode here and also go to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                parentCall = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                parentCall = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            default:
                parentCall = true;
                break;
        }
        // Items handled above return true without consulting the base class.
        if (parentCall) {
            if (! super.onOptionsItemSelected(item))
                return false;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate our menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up the share menu item
        if (showShareMenu) {
            // The share item is always shown as an action, with the share icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show the refresh item only for expandable playlists.
        if (needRefreshAction) {
            // The item is kept so showRefreshProgress and hideRefreshProgress can expand and
            // collapse its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If we are already refreshing, start the progress icon.
            if (progressRunning)
                showRefreshProgress();
        }
        else {
            // Without the item, later show and hide calls only update progressRunning.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Base class version.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * With the menu item present the action view expands at once and nothing stays pending;
     * without it progressRunning records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        // Without the menu item yet, remember to start the progress once it exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Also clears a pending request, so a menu built later shows no indicator.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressRunning = false;
    }
    /**
     * Stores the request before opening the system write-settings screen; onActivityResult with
     * code 50 reads the stored request and continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackPos) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackPos;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The data URI names this app's package, so the system opens this
                                // app's own write-settings page.
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM"));
                                // 50 is the code onActivityResult checks; it is separate from the
                                // permission request codes 1 to 3.
                                startActivityForResult(settingsIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The settings screen has no result code to read, so canWriteSettings is asked again; when the
     * grant is still missing the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check results
        if (requestCode == 50) {
            // Continue setting the sound if WRITE_SETTINGS was granted
            if (canWriteSettings()) {
                // Resuming through setSoundWithPermission means storage permission is checked
                // next, with the same code and track.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // base class
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Before API 23 (M) the write-settings permission is granted at install, so only newer
     * versions need the Settings.System.canWrite check.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {//Android M Or Over
            if(!Settings.System.canWrite(this))
            {
                canWrite = false;
            }
        }

        return canWrite;
    }
    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream and, for ringtones, that the device has a phone;
     * then SetRingtoneService gets the item, the asset folder and the type. Each failing check
     * shows its own toast.
     */
    private void startSetRingtone(int trackPos, int ringtoneType) {
        // If we have external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Get the current playlist
            if (playlist != null) {
                // An invalid index leaves item null and ends in the could-not-get-item toast.
                AudioItem item = null;
                if (playlist.isValidIndex(trackPos))
                    item = playlist.getItem(trackPos);
                if (item != null)
                {
                    // Live streams cannot be set as sounds; the toast names the sound type via
                    // getRingtoneTypeName.
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    else if (( ! hasPhone()) && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else
                    {
                        // The service's result broadcasts reach SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
    }
    /**
     * Maps the three RingtoneManager types to their display names; any other type throws, and
     * every caller in this class passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Pause is shown only when the caller says playing and the service plays this playlist;
     * otherwise play is shown, so controls never claim to run another playlist.
     */
    private void updatePlayButtons(boolean playing) {
        // Update play/pause button visibility settings.
        boolean showPause = playing;
        if ( ! isPlaylistActive() )
            showPause = false;

        // Update button visibility
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
     * active tint, and ALL_TRACKS the repeat icon with the active tint; any other mode returns
     * early after an inactive repeat icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Repeat off uses the inactive tint, repeat on the active one.
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * SEQUENTIAL shows the shuffle icon with the inactive tint; SHUFFLE keeps the current drawable
     * and gets the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            // Sequential play uses the inactive tint, shuffle the active one.
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Both icons follow the modes stored in preferences rather than the playlist's fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
    /**
     * Checks the shuffle and repeat submenu items that match the modes in preferences each time
     * the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // 设置shuffle选项的可见项
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                menuItem = shuffleMenu.findItem(
                        (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        // Check the current repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode this switch does not name, check the off item.
                int repeatMenuItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = repeatMenu.findItem(repeatMenuItem);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        // Call base class
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Hands a new playlist to the service while keeping its place. When the service's playlist
     * differs from this one and has another id, it is left alone; with the same id, the service's
     * current track is found in the new list, first by item and then by URI. The player state
     * always moves over when the service has a playlist.
     */
    private void bindPlaylist(Playlist newPlaylist) {
        // If we have a service, hand it the new playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            // At the receiver's call sites the playlist field already refers to newPlaylist, so
            // the comparison below is between the service's playlist and the new one.
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.verify();
                // When the two compare equal there is no index to carry over, and only the player
                // state moves.
                if (! oldPlaylist.isEqualTo(playlist)) {
                    // A playlist with another id belongs to some other screen, so the service
                    // keeps playing it.
                    if (! oldPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Keep the track the service is on as the current one.
                    int index = oldPlaylist.getCurrentIndex();
                    // The old index is kept when it still points at the service's current item;
                    // for example if old index 3 holds the playing item, the new list gets index
                    // 3; if the old index is -1, the playing item is searched for in the new list.
                    if ((index == -1) || ( ! AudioItem.areSame(
                            oldPlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // The search goes by item first and by URI second; for example a
                            // playing item at position 5 of the new list gives index 5 either way.
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // Set the index if valid
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Always transfer the player state.
                newPlaylist.playerState = audioService.getState();
            }

            // Set the playlist
            audioService.setPlaylist(newPlaylist);
            // Playback restarts from the beginning of the track whenever the playlist is handed
            // over.
            audioService.startPosition = 0;
        }
    }
    /**
     * Finds the seek bar lazily, because onStop clears the field.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }
    /**
     * Looks the seek bar up every time, since onStop clears it. When the service is missing or
     * plays another playlist, everything is zeroed and disabled; otherwise the bar gets the
     * duration as its maximum, the position and times are shown, and progressUpdater runs every
     * second while playing.
     */
    private void refreshPlayerUi() {
        // Update seek bar position.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // Disable the controls unless the service plays our playlist.
            if ((audioService == null) || (! isPlaylistActive())) {
                // The disabled state also stops any blinking and shows the no_track title, so a
                // stale title or time never stays on screen.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view has not been found yet (playTrack
                // clears it on purpose), no title is stored, or the stored title is the no_track
                // notice; a title set by a broadcast otherwise stays.
                if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                // Show the current playback position.
                int position = audioService.getCurrentPosition();
                String posnText = "0:00";
                // -1 means the position is unknown; the bar and the text then show 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    posnText = TimeFormatter.format(position);
                } else
                    seekBar.setProgress(0);
                setCurrentTime(posnText);

                // Get total track time and update the text view.
                int duration = audioService.getDuration();
                setTotalTime((duration != -1) ?
                        TimeFormatter.format(duration) :
                        "0:00");

                // The first update is posted one second later, and the runnable keeps reposting
                // itself while the service plays.
                if (audioService.isPlaying()) {
                    // Keep updating the position while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Player is stopped, so reset the playback position
                seekBar.setProgress(0);
            }
            // Wire up the seekbar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only changes made by the user seek, so progress set from code and broadcasts
                // does not loop back into the service.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Seek when the user moves the bar
                    if (fromUser && (audioService != null)) {
                        // When another playlist plays, moving the bar only changes the time text
                        // and does not seek.
                        if (isPlaylistActive())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Update play / pause icons
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Re-posts itself through the seek bar every 1000 ms while the service plays; it stops once
     * playback stops or pauses, the seek bar is cleared in onStop, or the service reference is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {// Update current position
            if (audioService != null) {
                if (seekBar != null) {
                    // Get current position and set seekbar progress
                    int time = audioService.getCurrentPosition();
                    // -1 means the position is unknown, and the time text then shows 0:00.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }

                    // Keep updating while still playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * -1 means no autoplay request; onCreate fills it from the AutoPlayTrack intent extra.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect, takes the service from the binder, refreshes the controls, shares or hands over
     * the playlist, and runs any pending autoplay; the steps after the cast check audioService for
     * null.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // 已经同时绑定到服务
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef holds the service instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Run before the playlist exchange below, so the controls show the service's state at
            // once.
            refreshPlayerUi();

            // Blink while the service is paused on our playlist
            if ((audioService != null) && isPlaylistActive() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
                startTimeBlink();

            // 绑定playlist到服务上
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service already holding a non-empty playlist keeps it; only when that playlist
                // has this one's id does the activity adopt it, so both share one object and its
                // current index.
                if ((servicePlaylist != null) && (servicePlaylist.getCount() != 0)) {
                    // When the ids differ nothing is exchanged, and the controls stay disabled
                    // because isPlaylistActive is false.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the playlist the service already plays.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        // The adapter gets the adopted object, so the rows show the service's
                        // current track.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no playlist yet, give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // If an autoplay track was requested, run it.
                if (autoPlayTrack >= 0) {
                    // An explicit track wins over autoPlayPending, and both requests are cleared
                    // so neither runs again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // A pending request with no track index plays the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Fix the repeat and shuffle icons
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound changes here, so bindRequested stays set and onStop still unbinds;
            // audioService keeps its old reference.
            serviceBound = false;
        }
    };
    /**
     * On connect, keeps the cache service, prepares the cache files and starts CacheSyncTask; the
     * sync starts only after both cache files have been handled.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Connect to the cache service
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast the same way as for the audio service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared audio_cache.dat is imported first, then this activity's own cache file is
            // opened.
            audioCacheService.importCache("audio_cache.dat");
            audioCacheService.openCache("Audio112051_cache.dat");
            // With the cache files in place, each track's cache state is brought in step.
            cacheSyncTask = new CacheSyncTask();
            // The activity reference must be set before execute, since doInBackground reads
            // everything through it.
            cacheSyncTask.activity = Audio112051.this;
            // execute on this AsyncTask needs no arguments; doInBackground ignores them.
            cacheSyncTask.execute();
        }

        // Handle cache service disconnection
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioCacheService keeps its reference, so onStop still unbinds and the menu actions
            // keep calling it directly.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Kept so onStop can cancel the sync; it is replaced on every cache connection.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Sets the playlist's current index, gives the playlist to the service and sends a play intent
     * for the track; nothing plays without an adapter item or a service. When not bound yet it
     * binds with the same intent and waits for onServiceConnected instead of refreshing now.
     */
    private void playTrack(int trackPos) {
        // The index is set before the service gets the playlist, so the service sees the new track
        // as current.
        if (playlist != null)
            playlist.setCurrentIndex(trackPos);
        // The item is taken from the adapter as a check that the index names a row; the intent
        // carries only the index.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackPos) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            // Set up the intent and start the service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // TRACK_INDEX names the row to play in the playlist just handed to the service.
            intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TRACK_INDEX", trackPos);
            startService(intent);

            // Clearing the view makes refreshPlayerUi overwrite the title with the service's
            // now-playing text.
            trackTitleView = null;

            // Bind if not yet bound, otherwise refresh the controls now
            if (! serviceBound) {
                bindRequested = true;
                // Binding with the play intent marks bindRequested so onStart and onStop see the
                // pending connection.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }
    // 返回一个选择项
    @Override
    public void onTrackSelected(int index) {
        // 进行一些错误检查
        if (index < 0)
            return;

        // Negative indexes were rejected above; a tap on a row plays that track at once.
        playTrack(index);

        // 发送至分析服务器
        eventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Creates the adapter once and later only swaps its playlist; scrolls to the saved list
     * position; and runs a pending autoplay when the service is stopped, or paused on another
     * playlist. For example autoPlayTrack 2 with the service paused elsewhere plays track 2; with
     * the service playing, the request is dropped.
     */
    private void refreshAdapter() {
        // Don't refresh if we're not ready
        if (recyclerView == null)
            return;

        // Create the adapter, or hand the playlist to the existing one.
        if ( recyclerView.getAdapter() == null ) {
            // The activity fills all three listener roles, and each row uses this activity's own
            // row layout.
            recyclerView.setAdapter(new TrackListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio112051));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the saved list position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The key and preferences match savePlaybackState, and 0 is used when nothing was
            // saved.
            int posn = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(posn);
        }

        // Start a pending auto-play if the service is not busy with another playlist.
        if ((playlist != null) && (audioService != null)) {
            // An explicit track is consumed here whether or not it was played.
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playing elsewhere blocks autoplay; stopped, or paused on another playlist,
                // allows it.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! playlistMatch))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // Without any request the method ends without touching autoPlayPending.
                if (! autoPlayPending)
                    return;
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! playlistMatch))
                    playTrack(0);
            }
            // The pending flag is cleared once the service has been asked, whether or not it
            // played.
            autoPlayPending = false;
        }
    }
    /**
     * Named preferences file shared by every caller, holding the REPEAT_MODE and PLAYLIST_MODE
     * names.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Reads the stored enum name, with OFF when none is stored; the playlist, service and OFF
     * fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        // If we still don't have a repeat mode, use the playlist's if any.
        if (repeatMode == null) {
            // The playlist's own mode is preferred over the service's, and OFF is the last resort.
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Reads the stored shuffle name, with SEQUENTIAL when none is stored; the fallbacks below
     * apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        // If we still don't have a shuffle mode, use the playlist's if any.
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    /**
     * Applies the mode to the service and to the shown playlist, updates the icon, stores the mode
     * name, and shows the message when one is given; menu choices pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }
    /**
     * SHUFFLE reorders the shown playlist and the service's playlist; SEQUENTIAL only changes the
     * mode and does not restore the order. The mode is stored as PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Each switch to SHUFFLE, even from SHUFFLE, reshuffles once more.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // When the service holds the same object as the shown playlist, it was shuffled just above
        // and is not shuffled again.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Don't shuffle the same playlist twice.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || ! servicePlaylist.isSameInstance(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(mode);

        // Save setting in preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }
    /**
     * True only when the service and the playlist exist and the service plays a playlist with this
     * one's id.
     */
    private boolean isPlaylistActive() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }
    /**
     * Empty or null messages show nothing; otherwise the one toast is reused and its text
     * replaced.
     */
    private void showToast(String message) {
        // Set the message if supplied
        if ((message != null) && (message.length() > 0)) {
            // Create the toast if necessary.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Finds the view lazily, so a call before the controls exist does nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }
    /**
     * statusText changes even when the view is missing, so the saved state and the checks against
     * no_track still see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }
    /**
     * Asks the manager to load the saved JSON playlist no older than maxCacheAge milliseconds; 0
     * is used when restoring track info, and DateUtils.DAY_IN_MILLIS (86,400,000) otherwise. The
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxCacheAge) {
        // Create our intent and start the service
        Intent intent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112051.PlaylistManager.action.LOAD", null,
                this, Audio112051_PlaylistManager.class);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.FILENAME",
                "Audio112051_playlist.json");
        // The age limit is sent as a long under MAX_AGE_MILLISECS.
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    /**
     * The manager saves the playlist it holds as current, so that static is set before the SAVE
     * intent; the PLAYLIST_SAVED answer is ignored by the receiver.
     */
    private void savePlaylist() {
        // Create our intent and start the service
        Intent intent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112051.PlaylistManager.action.SAVE", null,
                this, Audio112051_PlaylistManager.class);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.FILENAME",
                "Audio112051_playlist.json");
        // This replaces the manager's current playlist with the shown one.
        Audio112051_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button id; a back
     * press or outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }
    // Show/Hide
    @Override
    protected void onPause() {
        // 基类版本
        super.onPause();

        // 保存状态
        savePlaybackState();

        // 重置保留实例标志
        retainingInstance = false;
    }

    /**
     * Adds nothing to the base class.
     */
    @Override
    protected void onResume() {
        // 基类实现
        super.onResume();
    }

    /**
     * An expandable playlist is refreshed from the manager on return. An expanded one is expanded
     * again; a saved one is reloaded if it is at most 24 hours old.
     */
    @Override
    protected void onRestart() {
        // Runs only when the activity returns from stopped, not on first creation.
        super.onRestart();
        if (playlistExpandable) {
            // The banner loader is reset before the playlist is refreshed.
            AdBannerLoader.reset();
            // The status is read back from the manager; a status other than EXPANDED or SAVED
            // leaves the playlist as it is.
            PlaylistStatus status = Audio112051_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The same title resource is used for the toolbar and for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio112051_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Class names of possible parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        // The shared checker decides reachability for the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * A swatch color of -1 leaves the controls' background unchanged; the text color still goes to
     * applyToolbarColors, where -1 means using the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color
        if (swatchColor != -1) {
            // The controls strip is found by the id kept from its own layout, which is why
            // onCreate set NO_ID on the stub.
            toolbarColor = swatchColor;

            // Update tint on background
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        // Re-tints every control after a swatch arrives.
        applyToolbarColors(textColor);
    }

    /**
     * Loads the banner again after the base class's delayed-ad handling.
     */
    @Override
    public void onDelayedAdLoad() {
        // Base class
        super.onDelayedAdLoad();

        // Show the banner ad if enabled
        AdBannerLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because the dialog becomes its host through setView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int buttonId) {
                                        // Closing the dialog by OK or by cancel clears the flag,
                                        // so the next save records no open dialog.
                                        showingTrackInfo = false;
                                    }
                                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();

            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate progress dialog shown while the lookup runs; the lookup itself
                // starts from onPrepareDialog.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next
                // showDialog builds a fresh one and starts a new lookup.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog, each section is shown only when its text is non-empty; for the progress
     * dialog, the lookup for the pending track is started here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The fields are applied only while showingTrackInfo is set and the view exists.
        if (id == DIALOG_TRACK_INFO) {
            // Set up title to show name of the track
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Set up artist label and set artistInfo
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView info = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, listener and description sections each hide their
                // heading, line and text together when the text is empty.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoArtist);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (info != null)
                        info.setVisibility(View.GONE);
                }

                // Set up album label and set albumInfo
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                info = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoAlbum);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (info != null)
                        info.setVisibility(View.GONE);
                }

                // Set up year label and set yearInfo
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                info = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoYear);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (info != null)
                        info.setVisibility(View.GONE);
                }

                // Set up Shoutcast label and set shoutcastInfo
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoShoutcast);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (info != null)
                        info.setVisibility(View.GONE);
                }

                // Set up description label and set infoText
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                info = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoDescription);
                        info.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the dialog has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the dialog has been laid out; before that,
                            // scrollTo would run against an unmeasured view.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (info != null)
                        info.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams go to StreamInfoTask unless their URL failed before, assets to
            // AssetInfoTask on an opened file descriptor, and other tracks to LocalInfoTask with
            // their URI; every path ends in showTrackInfo, which removes this dialog.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Skip the lookup if this URL failed last time.
                    if (hasNewUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        // Both callbacks end in showTrackInfo with no tags; on error the URL is
                        // recorded first.
                        TrackInfoCallbacks callbacks = new TrackInfoCallbacks() {
                            @Override
                            public void onTrackInfoReceived(TrackMetadata metadata) {
                                showTrackInfo(item, metadata, null);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Recording the URL makes hasNewUrl skip this stream the next time
                                // its info is asked for.
                                lastFetchedUrl = item.uri;
                                showTrackInfo(item, TrackMetadata.empty(), null);
                            }
                        };
                        // The task is kept in trackInfoTask so a cancel of the progress dialog or
                        // onDestroy can stop it.
                        StreamInfoTask streamTask = new StreamInfoTask(callbacks);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }
                    // A stream whose last lookup failed is shown at once with empty metadata and
                    // no network request.
                    showTrackInfo(item, TrackMetadata.empty(), null);
                    return;
                }
                // The listener passes the file's tags to showTrackInfo, with empty metadata since
                // the track is not a stream.
                pendingTrackInfoItem = item;
                // The tags found in the file, or null without tags.
                TrackInfoListener callbacks = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoLoaded(TrackInfo info) {
                        showTrackInfo(item, TrackMetadata.empty(), info);
                    }
                };
                // If it's an asset, read the asset instead
                if (item.isAsset()) {
                    // Assets are opened with AssetManager.openFd and read from that descriptor
                    // rather than by URI.
                    AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                    trackInfoTask = assetTask;
                    try {
                        // Open the asset, using the folder if there is one
                        String filename = item.uri;
                        String folder = playlist.assetFolder;
                        // For example folder "audio" and file "a.mp3" give "audio/a.mp3"; a null
                        // or empty folder leaves the file name alone.
                        String path = ((folder != null) && ( ! "".equals(folder))) ?
                                folder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed open clears the lookup state and still shows the dialog, with
                        // empty metadata and no tags.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackMetadata.empty(), null);
                                }
                            });
                    }
                    return;
                }
                // Any track that is neither a live stream nor an asset is read from its URI.
                LocalInfoTask localTask = new LocalInfoTask(callbacks);
                trackInfoTask = localTask;
                localTask.execute(new String[] { item.uri });
                return;
            }
            // With no pending item, for example when the activity was recreated after the lookup
            // ended, the progress dialog is removed again.
            if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
        }
    }

    /**
     * Cancels a running info lookup and drops the pending item and the service reference before
     * the base class finishes.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        // Base class version
        super.onDestroy();
    }

}
