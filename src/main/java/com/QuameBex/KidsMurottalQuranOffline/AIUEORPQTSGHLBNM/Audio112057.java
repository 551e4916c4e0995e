/*
 * Drives an audio playlist screen: it builds or loads a playlist of tracks, shows it in a
 * RecyclerView, and forwards play, pause, seek, skip, shuffle and repeat actions to a bound
 * AudioService through start intents, while a bound AudioCacheService keeps a download record per
 * track. onStart binds both services and registers the local broadcast receivers, and onStop saves
 * the playlist, unbinds and unregisters, so fields tied to a service are live only between those
 * calls. Loading and expansion run in Audio112057_PlaylistManager, whose broadcasts replace the
 * shared playlist field, push it to the service and redraw the list. The track context menu sets a
 * ringtone, notification or alarm sound after walking the write-settings and storage permission
 * steps, shares a description, manages the cache, or fetches track info into a dialog. Shuffle and
 * repeat modes persist in shared preferences and are read back whenever a menu, indicator or new
 * playlist needs them.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioService.PlaybackState;
import com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Playlist.AdvanceReason;
import com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Playlist.ExpansionMode;
import com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Playlist.Builder;
import com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Playlist.RepeatMode;
import com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Playlist.ShuffleMode;
import com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.TrackListAdapter.OnTrackClickListener;
import com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.TrackListAdapter.OnTrackContextMenuListener;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the track list adapter's click
 * and context-menu listener, so row taps arrive at onTrackSelected and long presses at
 * onCreateTrackContextMenu.
 */
public class Audio112057 extends AndromoActivity implements View.OnClickListener, OnTrackClickListener, OnTrackContextMenuListener {
    /** Dialog 2 shows a track's info, and dialog 3 is the progress shown while it is fetched. */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Shared by every instance; isParentReachable asks it, with the "material" key, whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentAccess = new AndromoActivity.ParentChecker();
    /**
     * Sound request waiting on a permission step: 1 ringtone, 2 notification, 3 alarm. It is set
     * together with pendingTrackIndex and cleared together with it on every cancel, denial and
     * finish path.
     */
    private int pendingRequestCode;

    /**
     * Playlist index the waiting sound request applies to; onActivityResult resumes only when both
     * this and pendingRequestCode are not -1.
     */
    private int pendingTrackIndex;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; refreshPlaybackUi and the stop handling compare it with
     * R.string.no_track before overwriting it, and it is saved and restored with the instance
     * state.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared only in onDestroy, so it can still be
     * non-null after onStop has unbound; the code therefore checks serviceBound or
     * isPlayingCurrentPlaylist where the difference matters.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from a successful bindService call or connection until a disconnect or onStop.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Started on each cache-service connection and cancelled in onStop, so at most the latest sync
     * is kept here.
     */
    private CacheSyncTask cacheTask;
    private boolean ringtoneMenuEnabled = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view; saved in onSaveInstanceState and reapplied
     * by updateTrackInfoDisplay after layout.
     */
    int trackInfoScrollY;
    /**
     * Contents of the info dialog, filled by showTrackInfo and carried through the saved state
     * bundle so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info fetch is requested or running; when non-null, onSaveInstanceState stores it
     * and the next onCreate treats the fetch as still under way.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, a StreamInfoTask, AssetInfoTask or LocalInfoTask; cancelled when the
     * progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * A live stream whose URI equals this value skips the station fetch; saved and restored under
     * the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be loaded or expanded by the playlist manager rather than
     * built directly; it drives loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to be played once both the playlist and the service are available;
     * cleared after each attempt.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action while the options menu shows it, otherwise null; startRefreshAnimation
     * expands its action view to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the menu existed; onCreateOptionsMenu starts
     * it once refreshMenuItem is found.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh entry in the options menu; set only for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is open; its OK and cancel handlers clear it, and onPrepareDialog
     * refills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; after onServiceConnected or a manager broadcast it may be the
     * very instance the service holds.
     */
    private Playlist playlist;
    private MediaLoader pendingLoader;
    private PlayerType playerType;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource used in share text when no track text exists; resolved once in onCreate
     * through ThemeResolver.
     */
    int fallbackTextResId;
    /**
     * One Toast reused by showToast so a new mode message replaces the previous one instead of
     * queuing behind it.
     */
    private Toast toast;
    /**
     * Tint for enabled controls; applyThemeColors replaces it from the toolbar theme or the accent
     * color.
     */
    private int activeColor;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off, derived from activeColor
     * by the toolbar theme.
     */
    private int inactiveColor;
    /**
     * serviceBound is set on connection and serviceBinding when bindService is called; onStart
     * binds only when neither is set, and onStop unbinds when either is.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Current phase of the elapsed-time blink; flipped on every blinker tick.
     */
    private boolean timeHidden;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it run where dialogs and views may be touched.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; played once the playlist
     * and the service are both present, then reset to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkController timeBlinker;
    private PlaylistManagerReceiver playlistManagerReceiver;


    /**
     * -1 marks "none" for the pending request, track index, fallback text, rotation and auto-play track.
     */
    public Audio112057() {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        autoPlayFirst = false;
        // Replaced in onStart by the value from PodcastPreferences.
        playerType = PlayerType.STREAM;
        fallbackTextResId = -1;
        toast = null;
        activeColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        // Gates for the context menu entries and the share action; all start enabled and nothing
        // in this class turns them off.
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        timeHidden = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName component, IBinder binder) {
                // audioService is tested for null below, so a binder whose reference yields
                // nothing leaves the screen in its idle state.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                // Redraws the seek bar, times and buttons now that the service can be queried.
                refreshPlaybackUi();
                if(audioService != null && isPlayingCurrentPlaylist()) {
                    // A service that is already paused on this playlist resumes the blinking
                    // elapsed time that marks the paused state.
                    if(audioService.getState() == PlaybackState.Paused && timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
                if(playlist != null && audioService != null) {
                    Playlist svcList = audioService.getPlaylist();
                    if(svcList != null && svcList.getCount() != 0) {
                        // When the service already holds this playlist, the activity adopts the
                        // service's instance, so both share one object and its current index, and
                        // the list redraws from it.
                        if(playlist.isSamePlaylist(svcList)) {
                            playlist = svcList;
                            // Resetting the start offset and turning auto start off means
                            // connecting never begins playback by itself; only the auto-play
                            // requests below do.
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            // Update the adapter to show the playlist contents.
                            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(svcList);
                            }
                        }
                    }
                    else {
                        // The service has no usable playlist, so prepare to play this one
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                    }
                    // A track named by the launching intent wins over autoPlayFirst, and both are
                    // cleared so the request plays once. Example: an AutoPlayTrack extra of 3
                    // plays index 3 and sets autoPlayTrack back to -1.
                    if(autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if(autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
                // The indicators follow the saved preferences rather than the service's modes.
                updateShuffleIndicator(getSavedPlaylistMode());
                updateRepeatIndicator(getSavedRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName component) {
                serviceBound = false;
            }

        }
    ;
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName component, IBinder binder) {
                // The cache files are opened before the sync task starts, because that task reads
                // records from the cache service.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheServiceBound = true;
                // importCache gets the common file name and openCache the one tied to
                // this activity.
                audioCacheService.importCache("audio_cache.dat");
                audioCacheService.openCache("Audio112057_cache.dat");
                // With the cache files in place, each track's cache state is brought in step.
                cacheTask = new CacheSyncTask();
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName component) {
                // Only the flag is cleared here; audioCacheService keeps its reference until
                // onStop sets it to null.
                cacheServiceBound = false;
                pendingLoader = null;
            }

        }
    ;
        // The blinker toggles the elapsed-time view. timeHidden flips on every
        // tick, so the view alternates between visible and invisible.
        timeBlinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // Does nothing until setCurrentTime or refreshPlaybackUi has looked up the time
                // view.
                if(currentTimeView != null) {
                	if(timeHidden) {
                		currentTimeView.setVisibility(View.VISIBLE);
                	} else {
                		currentTimeView.setVisibility(View.INVISIBLE);
                	}
                    timeHidden = !timeHidden;
                }
            }
        }
    );
    }

    /**
     * Builds the share text for one track, skipping empty fields. Title "T", album "A" and year
     * "Y" give "T (A, Y)"; title "T" with only year "Y" gives "T (Y)"; title alone gives "T". With
     * isRemote the URL is added after a space. An item without a title shares its URL, and a
     * null item gives an empty part. The result is always wrapped in R.string.listening_to.
     */
    private String describeTrack(AudioItem item) {
        String track = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean useAlbum = album != null && album.length() > 0;
                boolean useArtist = artist != null && artist.length() > 0;
                boolean useYear = year != null && year.length() > 0;
                // Album comes first inside the parentheses, then artist, then year, each later
                // field preceded by a comma. Example: title "T", artist "R" and year "Y" with no
                // album give "T (R, Y)".
                if(useAlbum || useArtist || useYear) {
                    String deets = title + " (";
                    if(useAlbum) {
                        deets += album;
                        if(useArtist) {
                            deets += ", " + artist;
                        }
                        if(useYear) {
                            deets += ", " + year;
                        }
                    } else if(useArtist) {
                        deets += artist;
                        if(useYear) {
                            deets += ", " + year;
                        }
                    } else if(useYear) {
                        deets += year;
                    }
                    deets += ")";
                    track = deets;
                } else {
                    track = title;
                }
                if(item.isRemote()) {
                    if(track.length() > 0)
                        track += " ";
                    track += item.uri;
                }
            } else {
                String url = item.uri;
                if(url != null && url.length() > 0)
                    track = item.uri;
            }
        }
        return getString(R.string.listening_to, new Object[] {
            track
        });
    }

    /**
     * Records the request and the track so the permission callbacks can finish it. -1 in both
     * fields means nothing is pending. request is 1 for ringtone, 2 for notification and 3 for
     * alarm, the same codes used by the context menu groups and onRequestPermissionsResult.
     * trackIndex is the playlist index of the chosen track.
     */
    private void requestStorageAndSetSound(int request, int trackIndex) {
        pendingRequestCode = request;
        pendingTrackIndex = trackIndex;
        // This branch runs while storage write access is still missing.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so an
            // explanation dialog comes before asking the system again.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                android.content.DialogInterface.OnClickListener onClick = new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to ask for the permission, with the saved
                        // request code.
                        switch(which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio112057.this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, pendingRequestCode);
                            break;

                        default: 
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                // Dismissing the explanation without a button clears the pending request the same
                // way Cancel does.
                android.content.DialogInterface.OnCancelListener onCancel = new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
            } else {
                // The request code doubles as the sound code, so onRequestPermissionsResult can
                // tell which sound type to set; it clears the saved fields afterwards.
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, request);
            }
        } else {
            // Permission already held: the sound is set at once and nothing stays pending. A code
            // other than 1 to 3 sets nothing but is still cleared.
            switch(request) {
            case 1: // Ringtone
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2: // Notification
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3: // Alarm
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON file, limited to files no older
     * than maxAgeMillis; onCreate passes one day normally and 0 while the info dialog is open or
     * being fetched. The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * the receiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadPlaylistIntent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112057.PlaylistManager.action.LOAD", null, this, Audio112057_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.FILENAME", "Audio112057_playlist.json");
        loadPlaylistIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Fills the info fields from an item and optional station data and opens the info dialog. It
     * may be reached from a fetch callback, so the dialog work is posted to handler to run on the
     * main thread. Clearing metadataTask and pendingItem first ends the fetch, so a save from here
     * on records none in progress.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata shoutcastTrack) {
        metadataTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog, rather than dismiss, makes the next showDialog build a new
                    // progress dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // TrackMetadata.empty() is compared by reference, as a shared marker for no station
                    // data.
                    if(shoutcastTrack != null && shoutcastTrack != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty song title goes below the item title after one blank line;
                        // an empty one leaves the item title alone.
                        if(shoutcastTrack.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + shoutcastTrack.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines joined by the platform line separator: online or
                        // offline status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        String onlineStatus = getString(shoutcastTrack.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = onlineStatus + lineSep + getString(R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(shoutcastTrack.currentListeners), Integer.valueOf(shoutcastTrack.uniqueListeners)
                        }) + lineSep + getString(R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(shoutcastTrack.peakListeners)
                        }) + lineSep + getString(R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(shoutcastTrack.maxListeners)
                        }) + lineSep + getString(R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(shoutcastTrack.bitrate)
                        });
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared in every case, so the dialog shows only
                    // title, station data and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new info dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by TrackLoadCallback with a live stream's station data.
     */
    static void showTrackInfo(Audio112057 owner, AudioItem item, TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    /**
     * The fetch is over: the task and the pending item are dropped, so a later save does not
     * record a fetch as under way.
     */
    static void clearTrackInfoFetch(Audio112057 owner) {
        owner.metadataTask = null;
        owner.pendingItem = null;
    }

    /**
     * New track info opens dialog 2 scrolled to the top.
     */
    static void prepareTrackInfoDialog(Audio112057 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Fills dialog 2's view from the trackInfo fields.
     */
    static void updateTrackInfoDisplay(Audio112057 owner) {
        owner.updateTrackInfoDisplay();
    }

    /**
     * Row tap from the adapter: a negative index is dropped, otherwise playTrack moves the
     * playlist to that index and starts the service.
     */
    @Override
    public final void onTrackSelected(int index) {
        if(index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. Each entry's group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and its item id carries the track index, which
     * onContextItemSelected reads back. The ringtone entry needs both its flag and a
     * telephony-capable device. An invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int menuInfo) {
        if(playlist != null && playlist.isValidIndex(menuInfo)) {
            AudioItem item = playlist.getItem(menuInfo);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, menuInfo, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, menuInfo, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled)
                menu.add(2, menuInfo, 0, R.string.audio_context_menu_notification_sound);
            if(alarmMenuEnabled)
                menu.add(3, menuInfo, 0, R.string.audio_context_menu_alarm_sound);
            if(shareMenuEnabled)
                menu.add(4, menuInfo, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * True for any non-null URL other than lastBadHtml; while lastBadHtml is null, every non-null
     * URL differs.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // True when the cache service has a file for this name on disk.
    private boolean isCachedFilePresent(String fileName) {
        // A missing cache service or an empty or null name returns false without touching the
        // disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; back
     * or an outside tap goes to onCancel instead.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener onClick, android.content.DialogInterface.OnCancelListener onCancel) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Exactly one of play and pause is shown when both exist: pause only while status is true and
     * the service holds this screen's playlist, so a service playing another playlist still shows
     * play here. The button views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean status) {
        boolean playing = status && isPlayingCurrentPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared Toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Setting a system sound needs the write-settings grant, which canWriteSettings reports
     * missing only on API 23 and above and which has no runtime prompt. OK opens the system
     * settings page with request code 50, and onActivityResult resumes the saved request through
     * requestStorageAndSetSound; Cancel, back or any other button clears it.
     */
    private void requestWriteSettingsPermission(int request, int trackIndex) {
        pendingRequestCode = request;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                {
                    @SuppressLint("InlinedApi")
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the settings page on this app's own entry.
                    intent.setData(Uri.parse("package:com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM"));
                    startActivityForResult(intent, 50);
                    break;
                }

                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }

    /**
     * A swatch of -1 means none was given: the toolbar theme's title color becomes activeColor
     * when that theme attribute exists, and otherwise activeColor keeps its value. The inactive
     * color is derived from the active one through the toolbar theme, falling back to the active
     * color. Playback buttons and time texts take the active tint; the shuffle and repeat
     * indicators start in the inactive tint until their update methods set it per mode.
     */
    private void applyThemeColors(int swatch) {
        if(swatch == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                swatch = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = swatch;
            }
        } else {
            activeColor = swatch;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(activeColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if(time != null) {
            time.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView)findViewById(R.id.time_total);
        if(total != null) {
            total.setTextColor(activeColor);
        }
    }

    /**
     * Checks everything before handing the item to SetRingtoneService: external storage must be
     * mounted, the index must give an item, live streams are refused, and a ringtone needs
     * telephony. Each failure shows a long toast, most naming the sound type. The service receives
     * the item, the playlist's asset folder and the RingtoneManager type, and reports back through
     * the broadcasts SetRingtoneReceiver is registered for.
     */
    private void setRingtone(int index, int type) {
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getSoundTypeName(type)
            }), Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if(playlist != null) {
                if(playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getSoundTypeName(type)
                        }), Toast.LENGTH_LONG).show();
                    } else
                    if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Looks up and caches the total-time view on first use; without it in the layout the text is
     * dropped.
     */
    private void setTotalTime(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index first and then reads the item from the adapter, so with
     * no item or no service the index has still moved. recyclerView must exist, so this only works
     * after onCreate. The service receives this playlist and a PLAY start intent with the index;
     * titleView is dropped so the next title update looks the view up again. An unbound service is
     * bound with the same intent and redraws on connection; a bound one redraws now.
     */
    private void playTrack(int index) {
        TrackListAdapter adapter;
        AudioItem item;
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        adapter = (TrackListAdapter)recyclerView.getAdapter();
        item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases the type name and adds a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types the menu uses; any other value throws
     * IllegalArgumentException, so a new sound type needs its own case here.
     */
    private String getSoundTypeName(int type) {
        switch(type) {
        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(type).toString());

        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text is still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Hands the manager a fresh playlist description (fixed id, automatic expansion, the saved
     * shuffle and repeat modes and this activity's class), then asks it to expand the track
     * resource arrays into tracks and save the result to the JSON file. The reply arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast, either of which stops the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112057.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio112057_PlaylistManager.class);
        Builder builder = new Builder(this);
        builder.playlistId = "Audio112057/playlist_563895_341420_112057";
        builder.expansionMode = ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getSavedPlaylistMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio112057_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.FILES_RES_ID", R.array.Audio112057_track_files);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio112057_track_titles);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio112057_track_descriptions);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio112057_track_types);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.FILENAME", "Audio112057_playlist.json");
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the position saved by savePlaybackState. With a playlist and a service, a pending
     * autoPlayTrack or autoPlayFirst starts playback only when the service is stopped, or paused
     * on another playlist, so audio already playing is never cut off. autoPlayTrack resets whether
     * or not it played, and autoPlayFirst after it has been considered.
     */
    private void updateAdapter() {
        if(recyclerView == null)
            return;
        TrackListAdapter adapter = null;
        if(recyclerView.getAdapter() == null) {
            adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio112057);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (TrackListAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if(playlist == null || audioService == null) {
            return;
        }
        if(autoPlayTrack >= 0) {
            Playlist svc = audioService.getPlaylist();
            boolean playlistsMatch = playlist.isSamePlaylist(svc);
            if(audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else
        if(autoPlayFirst) {
            Playlist svc = audioService.getPlaylist();
            boolean playlistsMatch = playlist.isSamePlaylist(svc);
            if(audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayFirst = false;
    }

    /**
     * Preferences file for the shuffle and repeat modes; its name is not tied to this activity, so
     * any code opening the same name shares these modes.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; the playlist, service and OFF fallbacks apply
     * when no preferences object is returned. A stored name that is not a RepeatMode constant
     * makes valueOf throw.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        if(repeatMode == null) {
            if(playlist != null)
                return playlist.repeatMode;
            if(audioService != null)
                return audioService.getRepeatMode();
            repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; the playlist, service and SEQUENTIAL
     * fallbacks apply when no preferences object is returned. A stored name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private ShuffleMode getSavedPlaylistMode() {
        ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
            playlistMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        if(playlistMode == null) {
            if(playlist != null)
                return playlist.shuffleMode;
            if(audioService != null)
                return audioService.getShuffleMode();
            playlistMode = ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Writes, to this activity's own preferences, the list position that updateAdapter restores
     * and, with a playlist, its player state name and current index. Nothing is written before
     * onCreate has created the layout manager; commit writes synchronously, so the values are on
     * disk when this returns.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            // Get the first fully-visible item in the list.
            int lastListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // If no fully-visible item then just take the first item in the list.
            if(lastListIndex == RecyclerView.NO_POSITION)
                lastListIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", lastListIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Does not test whether audio is playing: it is true whenever the service holds a playlist
     * that isSamePlaylist accepts as this one, playing, paused or stopped. refreshPlaybackUi, the
     * play/pause buttons and AudioServiceReceiver depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return playing;
    }

    /**
     * Below API 23 there is no write-settings grant to check, so it counts as held.
     */
    @SuppressLint("NewApi")
	private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE, as
     * on devices without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = true;
        return hasTelephony;
    }

    /**
     * Expanding the refresh item's action view shows the progress; before the menu exists the
     * request is kept in progressPending and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even without a menu item, so a finished or failed refresh is not
     * animated later.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Redraws seek bar, times, title and play/pause state from the service. When the service holds
     * this playlist and has a prepared track, the bar's maximum is the duration, in the same units
     * as the positions it shows. The service title is used only when none is shown or it reads
     * no_track, so another text already set stays. Otherwise everything resets to 0:00 and
     * no_track, blinking stops and the rows redraw.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String text = "0:00";
                    int currentTime = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the bar and label then show
                    // zero.
                    if(currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        text = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(text);
                    int totalTime = audioService.getDuration();
                    text = "0:00";
                    if(totalTime != -1)
                        text = TimeFormatter.format(totalTime);
                    setTotalTime(text);
                    if(audioService.isPlaying()) {
                        // Starts the once-per-second progress updates that progressUpdater keeps
                        // going while audio plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Each refresh installs a new listener in place of the last. Only drags by the
                // user seek, and only while the service holds this playlist; the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) { }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                // Make sure play buttons for individual rows are restored.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs on the seek bar's message queue: copies the service position into the bar and the
     * label, then reposts itself after 1000 ms only while the service is playing, so a pause ends
     * the chain and refreshPlaybackUi restarts it. A position of -1 goes to the bar unchanged and
     * shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService == null)
                return;
            if(seekBar != null) {
                int position = audioService.getCurrentPosition();
                String text;
                if(position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                    text = "0:00";
                }
                setCurrentTime(text);
                if(audioService.isPlaying()) {
                    long delayMillis = 1000L;
                    seekBar.postDelayed(progressUpdater, delayMillis);
                }
            }
            return;
        }
    }
;

    /**
     * Hands the current playlist to the manager and asks it to write the JSON file that
     * loadPlaylist reads; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112057.PlaylistManager.action.SAVE", null, this, Audio112057_PlaylistManager.class);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.FILENAME", "Audio112057_playlist.json");
        Audio112057_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and leaves the elapsed time visible.
     */
    private void resetTimeBlink() {
        if(timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist svcList = audioService.getPlaylist();
            if(svcList != null) {
                Playlist.verify();
                // When the service's list is not already equal to the old playlist but is the same
                // playlist as the new one, the new one inherits the service's current track. The
                // service's index is kept if it still points at the service's current item;
                // otherwise that item is looked up in the new list, then by URI. Example: the
                // service list has index -1 and the reloaded list holds the current item at 2, so
                // indexOf gives 2 and that becomes the new list's current index.
                if(!svcList.isEqualTo(playlist)) {
                    if(!svcList.isSamePlaylist(newPlaylist)) {
                        // A different playlist in the service is left untouched and the new list
                        // is not installed.
                        return;
                    }
                    int curIndex = svcList.getCurrentIndex();
                    if(curIndex == -1 || !AudioItem.areSame(svcList.getItem(curIndex), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if(curItem != null) {
                            curIndex = newPlaylist.indexOf(curItem);
                            if(curIndex == -1)
                                curIndex = newPlaylist.indexOfUri(curItem.uri);
                        } else {
                            curIndex = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(curIndex)) {
                        newPlaylist.setCurrentIndex(curIndex);
                    }
                }
                // The new list records the service's state, so savePlaybackState stores what the
                // service is really doing.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list; the new one is installed starting from
            // position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, shuffling each when it
     * is SHUFFLE; if both refer to one instance it is shuffled only once. The mode is saved under
     * PLAYLIST_MODE for getSavedPlaylistMode, the indicator is retinted, and a non-empty msg is
     * shown as a toast.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String msg) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcList = null;
        if(audioService != null)
            svcList = audioService.getPlaylist();
        if(svcList != null) {
            svcList.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE) {
                boolean notSamePlaylists = playlist != null ? !svcList.isSameInstance(playlist) : true;
                if(notSamePlaylists) {
                    svcList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE tints the icon with activeColor; SEQUENTIAL and any other mode use inactiveColor.
     * The mode must not be null, since switching on a null enum throws.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            int tint = inactiveColor;
            switch(shuffleMode) {
            default:
                tint = inactiveColor;
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tint, android.graphics.PorterDuff.Mode.SRC_IN);
                return;

            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = inactiveColor;
                break;

            case SHUFFLE:
                tint = activeColor;
                break;
            }
            shuffleIndicator.setColorFilter(tint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the repeat icon, both in the active tint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            int icon = R.drawable.ic_repeat_black_24dp;
            int tint = activeColor;
            switch(mode) {
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                return;

            case OFF:
                icon = R.drawable.ic_repeat_black_24dp;
                tint = inactiveColor;
                break;

            case ONE_TRACK:
                icon = R.drawable.ic_repeat_one_black_24dp;
                tint = activeColor;
                break;

            case ALL_TRACKS:
                icon = R.drawable.ic_repeat_black_24dp;
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                tint = activeColor;
                break;
            }
            repeatIndicator.setImageDrawable(getResources().getDrawable(icon));
            repeatIndicator.setColorFilter(tint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies repeat to the service and the activity's playlist, retints the indicator, and saves
     * REPEAT_MODE, which the three-step cycle in onClick reads next time; a non-empty msg is shown
     * as a toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Title and type the base activity reports for this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio112057_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker whether the parent screen can be reached under the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        boolean isParentReachable = parentAccess.isReachable(this, "material");
        return isParentReachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request code 50 comes back from the write-settings page opened by
     * requestWriteSettingsPermission. The result code is not used; the grant is checked directly,
     * and when held the saved request goes on to the storage step, otherwise it is dropped.
     */
    @SuppressLint("NewApi")
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50)
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the whole playlist to the service with its current index, or 0 without a
     * playlist, as a PLAY start intent; pause and stop send their actions. Previous and next go
     * through the service only while it holds this playlist; otherwise they just move this
     * playlist's current index and redraw the rows, without starting playback. Shuffle toggles
     * between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, each judged from the
     * saved preference.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int viewId = v.getId();
            if(viewId == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
                    intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(viewId == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);

                }
            } else if(viewId == R.id.prev) {
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                if(getSavedPlaylistMode() == ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if(viewId == R.id.indicator_repeat) {
                switch(getSavedRepeatMode()) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
        return;
    }

    /**
     * Dispatches on the group id with the track index as the item id; an id of -1 goes to the base
     * class. 6 opens the info progress dialog, 1 to 3 set sounds after the permission steps, and 4
     * shares describeTrack's text. 11 to 19 act on playback and the cache: 11 downloads then
     * plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds
     * to 0 and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int trackIndex = item.getItemId();
        if(trackIndex != -1) {
            switch(item.getGroupId()) {
            default:
                handled = super.onContextItemSelected(item);
                break;

            case 6:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        // Showing the dialog runs onPrepareDialog, which starts the fetch for
                        // pendingItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 1:
                if(ringtoneMenuEnabled) {
                    if(canWriteSettings())
                        requestStorageAndSetSound(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;

            case 3:
                if(alarmMenuEnabled) {
                    if(canWriteSettings())
                        requestStorageAndSetSound(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;

            case 2:
                if(notificationMenuEnabled) {
                    if(canWriteSettings())
                        requestStorageAndSetSound(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;

            case 4:
                if(shareMenuEnabled) {
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem item_ = playlist.getItem(trackIndex);
                        if(item_ != null) {
                            String text = describeTrack(item_);
                            if(text.length() == 0)
                                text = getString(R.string.listening_to, new Object[] {
                                    ThemeResolver.getFallbackText(this, fallbackTextResId)
                                });
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 13:
                if(playlist != null && audioCacheService != null) {
                    AudioItem item_ = playlist.getItem(trackIndex);
                    if(item_ != null) {
                        audioCacheService.cancelDownload(item_.uri);
                    }
                }
                break;

            case 12:
                if(playlist != null) {
                    AudioItem item_ = playlist.getItem(trackIndex);
                    if(item_ != null && item_.isCacheable() && !item_.type.isLiveStream()) {
                        Intent intent;
                        if(audioCacheService != null) {
                            audioCacheService.download(item_.uri);
                        } else {
                            // Without a bound cache service the same download goes through a start
                            // intent, with autoplay off.
                            intent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI", item_.uri);
                            intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 11:
                if(playlist != null) {
                    AudioItem item_ = playlist.getItem(trackIndex);
                    if(item_ != null && item_.isCacheable() && !item_.type.isLiveStream()) {
                        // Builds a PendingIntent that plays this track of this playlist and passes
                        // it to the download with autoplay on; a second PendingIntent lets the
                        // player reload the playlist from its JSON file. Each takes a fresh code
                        // from RequestCodeGenerator, because PendingIntents whose intents differ
                        // only in extras would otherwise be treated as the same one.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist qPlaylist = playlist;
                        String trackTitle = item_.title;
                        Intent intent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYER_TYPE", 0);
                        if(qPlaylist != null)
                            intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYLIST_ID", qPlaylist.id);
                        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYLIST_MANAGER_PREFIX", Audio112057_PlaylistManager.getPrefix());
                        if(trackTitle != null && !trackTitle.isEmpty())
                            intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TITLE", trackTitle);
                        Intent loadIntent = Audio112057_PlaylistManager.createLoadIntent(this, "Audio112057_playlist.json");
                        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if(playIntent != null) {
                            if(audioCacheService != null) {
                                audioCacheService.download(item_.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI", item_.uri);
                                intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUTOPLAY", true);
                                intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Stop and pause act only on the track the service is on in this playlist; for any
            // other row nothing happens.
            case 17:
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 16:
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Rewind: the track the service is on is sought to 0 and its stored cache position
            // cleared; any other track only has its stored position cleared, which needs the cache
            // service. The rows redraw only when something was reset.
            case 18:
                if(audioService != null && playlist != null) {
                    boolean nowPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    boolean positionReset = false;
                    if(nowPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getTrackUri(trackIndex), 0);
                        }
                        positionReset = true;
                    } else
                    if(audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getTrackUri(trackIndex), 0);
                        positionReset = true;
                    }
                    if(positionReset) {
                    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if(playlist != null) {
                    AudioItem item_ = playlist.getItem(trackIndex);
                    if(item_ != null) {
                        // Without a bound cache service the delete is sent as a start intent
                        // instead.
                        if(audioCacheService != null) {
                            audioCacheService.delete(item_.uri);
                        } else {
                            Intent intent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI", item_.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * The order matters: controls and listeners first, then the recycler and layout manager that
     * updateAdapter and playTrack rely on, then the saved state, then the playlist. With the
     * manager idle, an expandable playlist is loaded from its JSON file, otherwise one is built
     * directly from the track resource arrays and shown at once. While the manager is already
     * loading or expanding, its broadcast will deliver the playlist and only the refresh flags and
     * animation are set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean gettingTrackInfo = false;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio112057_activity_title);
        
        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        if(musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id rather than giving it a new one.
            musicStub.setInflatedId(View.NO_ID);
            if(musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if(prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if(next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Several methods use recyclerView without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(fallbackTextResId == -1) {
            fallbackTextResId = ThemeResolver.getFallbackTextRes(this);
        }
        // Restores the info dialog contents and refresh flags written by onSaveInstanceState; a
        // saved pendingItem means a fetch was under way, which shortens the playlist load age
        // below.
        if(savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) 
            	gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if(intent != null) {
            // Consumed by onServiceConnected or updateAdapter, whichever first has both the
            // playlist and the service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        if(!Audio112057_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio112057_track_types, R.array.Audio112057_track_files);
            
            if(playlistExpandable) {
                refreshNeeded = true;
                if(!(showingTrackInfo || gettingTrackInfo) ) {
                	loadPlaylist(DateUtils.DAY_IN_MILLIS);
                } else {
                	loadPlaylist(0L);
                }
            } else {
                Builder builder = new Builder(this);
                builder.playlistId = "Audio112057/playlist_563895_341420_112057";
                Builder resourceBuilder = builder.fromResources(this, R.array.Audio112057_track_files, R.array.Audio112057_track_titles, R.array.Audio112057_track_descriptions, R.array.Audio112057_track_types);
                resourceBuilder.expansionMode = ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedPlaylistMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            // A first start during a manager job works out expandability itself, since there is no
            // saved state to take it from.
            if(savedInstanceState == null)
            	refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio112057_track_types, R.array.Audio112057_track_files);
            if(Audio112057_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies an
        // accent.
        applyThemeColors(-1);
    }

    /**
     * The info dialog inflates a new view each time it is created and keeps it in trackInfoView
     * for updateTrackInfoDisplay and the scroll save; its OK and cancel both mark it closed. The
     * progress dialog is indeterminate, and cancelling it stops a running fetch, forgets the item
     * and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        default:
            dialog = super.onCreateDialog(id);
            break;

        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            android.content.DialogInterface.OnClickListener onClick = new android.content.DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };
            android.content.DialogInterface.OnCancelListener onCancel = new android.content.DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            };
            dialog = (new AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, onClick).setOnCancelListener(onCancel).create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            String trackInfo = getString(R.string.getting_track_info);
            progressDialog.setMessage(trackInfo);
            progressDialog.setIndeterminate(true);
            android.content.DialogInterface.OnCancelListener onCancel2 = new android.content.DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if(metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            };
            progressDialog.setOnCancelListener(onCancel2);
            dialog = progressDialog;
            break;
        }
        return dialog;
    }

    /**
     * Share is forced onto the action bar when enabled and removed otherwise; refresh stays only
     * when refreshNeeded is set and then starts any animation asked for earlier. The base class's
     * three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean isCreated = super.onCreateOptionsMenu(menuInflater, menu, false);
        return isCreated;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch before the activity goes away; audioService is dropped here
     * rather than in onStop.
     */
    @Override
    protected void onDestroy() {
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows a toast. Refresh saves the list position and expands the
     * playlist again from resources. The shuffle entries apply their mode but report not handled,
     * so the base class also receives them; the repeat entries need a playlist and otherwise fall
     * through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
        default:
            handled = false;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            else
                handled = false;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
                setRepeatMode(RepeatMode.OFF, null);
            else
                handled = false;
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            else
                handled = false;
            break;

        // Share prefers the service's now-playing text, then the playlist's current item, then the
        // app label from fallbackTextResId.
        case R.id.share: {
            String listeningTo = "";
            if(audioService != null && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, new Object[] {
                        trackTitle
                    });
                }
                AudioItem item_ = audioService.getCurrentItem();
                // A remote item adds its URI after the title text, separated by one space.
                if(item_ != null && item_.isRemote()) {
                    if(listeningTo.length() > 0)
                        listeningTo = (new StringBuilder()).append(listeningTo).append(" ").toString();
                    listeningTo = (new StringBuilder()).append(listeningTo).append(item_.uri).toString();
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item_ = playlist.getCurrentItem();
                listeningTo = describeTrack(item_);
            }
            if(listeningTo.length() == 0)
                listeningTo = getString(R.string.listening_to, new Object[] {
                    ThemeResolver.getFallbackText(this, fallbackTextResId)
                });
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);
            break;
        }

        case R.id.shuffle_mode_off:
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;
        }
        if(!handled) {
            boolean isSelectedSuperItem = super.onOptionsItemSelected(item);
            handled = isSelectedSuperItem;
        }
        return handled;
    }

    /**
     * Saving on every pause keeps the stored list position and track no older than the last time
     * the screen was left.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs each time a dialog is shown, after onCreateDialog for a new one; the info dialog is
     * refilled only while showingTrackInfo is set.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
        case DIALOG_TRACK_INFO:
            if(showingTrackInfo)
                updateTrackInfoDisplay();
            break;

        // Preparing dialog 3 starts the fetch. Live streams go through StreamInfoTask with
        // TrackLoadCallback, assets through AssetInfoTask, and everything else through
        // LocalInfoTask.
        case DIALOG_GETTING_TRACK_INFO:
            if(pendingItem != null) {
                AudioItem itemCopy = pendingItem;
                if(itemCopy.type.isLiveStream())
                {
                    // When differsFromLastBadHtml is false for a live stream, the dialog shows
                    // the item without station data.
                    if(differsFromLastBadHtml(itemCopy.uri))
                    {
                        pendingItem = itemCopy;
                        TrackLoadCallback callback = new TrackLoadCallback(this, itemCopy);
                        metadataTask = new StreamInfoTask(callback);
                        ((StreamInfoTask)metadataTask).execute(new String[] {
                            itemCopy.uri
                        });
                    } else
                    {
                        showTrackInfo(itemCopy, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = itemCopy;
                    TrackInfoCallback callback = new TrackInfoCallback(this, itemCopy);
                    if(itemCopy.isAsset())
                    {
                        metadataTask = new AssetInfoTask(callback);
                        try
                        {
                            // An asset track is opened by its path inside the app's assets,
                            // prefixed by the playlist's asset folder when there is one: folder
                            // "audio" and URI "a.mp3" give "audio/a.mp3".
                            String url = itemCopy.uri;
                            String folder = playlist.assetFolder;
                            if(folder != null && !"".equals(folder))
                                url = (new StringBuilder()).append(folder).append("/").append(url).toString();
                            ((AssetInfoTask)metadataTask).execute(new AssetFileDescriptor[] {
                                getAssets().openFd(url)
                            });
                        }
                        catch(IOException e)
                        {
                            // When the asset cannot be opened the fetch is abandoned and
                            // TrackDialogUpdater is posted with the item instead.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if(handler != null)
                                handler.post(new TrackDialogUpdater(this, itemCopy));
                        }
                    } else
                    {
                        metadataTask = new LocalInfoTask(callback);
                        ((LocalInfoTask)metadataTask).execute(new String[] {
                            itemCopy.uri
                        });
                    }
                }
            }
            else
            if(handler != null)
                handler.post(new TrackInfoErrorToast(this));
            break;
        }
    }

    /**
     * Dialog 2's view, once created, is filled from the trackInfo fields. Artist, album, year,
     * station info and description are each hidden with their heading and line when empty.
     */
    private void updateTrackInfoDisplay() {
            if(trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.R.id.title_text);
                if(tv != null) {
                    // An empty or missing title shows R.string.track_has_no_title instead.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.R.string.track_has_no_title);
                    tv.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View underscore = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(underscore != null)
                        underscore.setVisibility(View.VISIBLE);
                    if(tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(underscore != null)
                        underscore.setVisibility(View.GONE);
                    if(tv != null)
                        tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                underscore = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(underscore != null)
                        underscore.setVisibility(View.VISIBLE);
                    if(tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(underscore != null)
                        underscore.setVisibility(View.GONE);
                    if(tv != null)
                        tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                underscore = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(underscore != null)
                        underscore.setVisibility(View.VISIBLE);
                    if(tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(underscore != null)
                        underscore.setVisibility(View.GONE);
                    if(tv != null)
                        tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                underscore = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(underscore != null)
                        underscore.setVisibility(View.VISIBLE);
                    if(tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(underscore != null)
                        underscore.setVisibility(View.GONE);
                    if(tv != null)
                        tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                underscore = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(underscore != null)
                        underscore.setVisibility(View.VISIBLE);
                    if(tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the new
                        // text has been laid out and can be scrolled.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(underscore != null)
                        underscore.setVisibility(View.GONE);
                    if(tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
    }

    /**
     * Each time the menu is about to show, the entries matching the saved shuffle and repeat modes
     * are checked, so they follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenu != null) {
            SubMenu shuffleMenuGroup = shuffleMenu.getSubMenu();
            if(shuffleMenuGroup != null) {
                MenuItem item = shuffleMenuGroup.findItem(getSavedPlaylistMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null) {
            SubMenu repeatMenuGroup = repeatMenu.getSubMenu();
            if(repeatMenuGroup != null) {
                RepeatMode repeatMode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem item = repeatMenuGroup.findItem(itemId);
                if(item != null)
                    item.setChecked(true);
            }
        }
        boolean canPrepareOptionsMenu = super.onPrepareOptionsMenu(menu);
        return canPrepareOptionsMenu;
    }

    /**
     * The pending request is cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;

        case 1:
            // grantResults is empty when the request was interrupted.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // pendingTrackIndex still holds the track chosen in requestStorageAndSetSound,
                // since it is cleared only after this switch.
                int index = pendingTrackIndex;
                int type = RingtoneManager.TYPE_RINGTONE;
                setRingtone(index, type);
            }
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int index = pendingTrackIndex;
                int type = RingtoneManager.TYPE_NOTIFICATION;
                setRingtone(index, type);
            }
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int index = pendingTrackIndex;
                int type = RingtoneManager.TYPE_ALARM;
                setRingtone(index, type);
            }
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Acts only for expandable playlists: an EXPANDED status expands again from resources and a
     * SAVED one reloads the file; any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            // Check for updates if the playlist is expandable.
            AdBannerLoader.reset();
            PlaylistStatus playlistStatus = Audio112057_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED)
            {
                // Use saved playlist, but only if it's less than a day old.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a restart for a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate, including "LastBad7Html". The
     * scroll offset is read from the live view only while the info dialog shows, so a rebuilt
     * dialog reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Bound once per start, to the audio and the cache service. The three receivers are registered
     * on the local broadcast manager and unregistered in onStop.
     */
    @Override
    protected void onStart() {
        // The player type is read from preferences again on every start.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The START action binds without asking for playback, and BIND_AUTO_CREATE creates the
        // service when it is not running.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service backs the cache menu items.
        if(!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created only after onStop has cleared it, so repeated starts never
        // register one twice.
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if(ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112057.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112057.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112057.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // Draws the state known now; the connection callback redraws again once the service is
        // bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding it,
        // cancels the cache sync, unbinds both services and unregisters the receivers. The cached
        // title and seek bar views are dropped so the next start looks them up again.
        super.onStop();
        if(playlistExpandable && !Audio112057_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still under way, or a disconnected service, is unbound too.
        if(serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheServiceBound || audioCacheService != null) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The swatch colors the music control bar and the accent becomes the active tint; a swatch of
     * -1 leaves the bar's background as it is.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if(swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(accent);
    }

    /**
     * Left empty, so nothing runs when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Background pass, started once the cache service connects, that brings each track's cache
     * record in line with the files on disk and with the player. doInBackground returns whether
     * any record changed, and onPostExecute then redraws the rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio112057 activity = Audio112057.this;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object params[]) {
            return new Boolean(syncCache());
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistModified = (Boolean)result;
            if(!isCancelled() && playlistModified.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * A track marked cached keeps that mark only while on Wi-Fi with its file present; a
         * DOWNLOADED track without the mark gains it under the same condition and otherwise drops
         * back to NONE. With the audio service present, queued tracks also start downloading when
         * allowed, stale PLAYING or STREAMING records become STOPPED, and the service's current
         * track is marked PLAYING, STREAMING or PAUSED. The loops stop early once the task is
         * cancelled.
         */
        private boolean syncCache() {
            boolean playlistModified = false;
            if(activity.playlist == null || activity.audioCacheService == null) {
                if(activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                return playlistModified;
            }
            boolean wifiConnected = ConnectivityHelper.isWifi();
            boolean autoDownload = ConnectivityHelper.canDownload();
            boolean audioServiceHasMatchingPlaylist = false;
            AudioItem currentTrack = null;
            boolean currentTrackInPlaylist = false;
            if(activity.audioService != null) {
                audioServiceHasMatchingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service is on another playlist, each track is compared with
                // AudioItem.empty() instead of a current item.
                currentTrack = audioServiceHasMatchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int totalTracks = activity.playlist.getCount();
                AudioItem audioItem = null;
                for(int trackIndex = 0; trackIndex < totalTracks && !isCancelled(); trackIndex++) {
                    audioItem = activity.playlist.getItem(trackIndex);
                    if(audioItem != null) {
                        String url = audioItem.uri;
                        currentTrackInPlaylist = audioItem.isSameAs(currentTrack);
                        if(activity.audioCacheService.contains(url)) {
                            CacheItem cache = activity.audioCacheService.getItem(url);
                            CacheItem.Status curState = cache.status;
                            boolean userDownloaded = cache.cached;
                            if(userDownloaded) {
                                boolean onWifi = wifiConnected;
                                // Example: a cached track checked while on mobile data loses its
                                // cached mark even though its file exists, since both Wi-Fi and
                                // the file are required.
                                if(onWifi && activity.isCachedFilePresent(cache.filename))
                                    onWifi = true;
                                else
                                    onWifi = false;
                                if(!onWifi) {
                                    activity.audioCacheService.setCached(url, false);
                                    playlistModified = true;
                                }
                            } else {
                                if(curState == CacheItem.Status.DOWNLOADED) {
                                    boolean onWifi = wifiConnected;
                                    if(onWifi && activity.isCachedFilePresent(cache.filename)) {
                                        onWifi = true;
                                        activity.audioCacheService.setCached(url, true);
                                    } else
                                    {
                                        onWifi = false;
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    playlistModified = true;
                                }
                            }
                            // cache.status is read again after the updates above before deciding on
                            // a download or a stop.
                            curState = cache.status;
                            // A QUEUED record starts its download when ConnectivityHelper allows
                            // downloading, and only for cacheable items that are not live streams.
                            if(autoDownload && curState == CacheItem.Status.QUEUED) {
                                if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else
                            {
                                boolean actualPlayerPlaying = curState == CacheItem.Status.PLAYING || curState == CacheItem.Status.STREAMING;
                                // A record still marked PLAYING or STREAMING becomes STOPPED when
                                // the service is not on this playlist or this is not its current
                                // track.
                                if(actualPlayerPlaying && (!audioServiceHasMatchingPlaylist || !currentTrackInPlaylist)) {
                                     activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                     playlistModified = true;
                                }
                            }
                        }
                        if(audioServiceHasMatchingPlaylist && currentTrackInPlaylist)
                        {
                            if(activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                            } else
                            if(activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                            } else
                            {
                                // A current track that is neither playing nor paused keeps its
                                // record, and continue skips marking the playlist as changed.
                                continue;
                            }
                            playlistModified = true;
                        }
                    }
                }

                return playlistModified;
            }
            // Without a bound audio service only the cached and DOWNLOADED checks run, and playing
            // states are left alone.
            int totalTracks = activity.playlist.getCount();
            AudioItem audioItem = null;
            for(int trackIndex = 0; trackIndex < totalTracks && !isCancelled(); trackIndex++) {
                audioItem = activity.playlist.getItem(trackIndex);
                if(audioItem != null) {
                    String url = audioItem.uri;
                    if(activity.audioCacheService.contains(url)) {
                        CacheItem cache = activity.audioCacheService.getItem(url);
                        CacheItem.Status curState = cache.status;
                        boolean userDownloaded = cache.cached;
                        if(userDownloaded) {
                            boolean onWifi = wifiConnected;
                            if(onWifi && activity.isCachedFilePresent(cache.filename)) {
                                onWifi = true;
                            } else
                            {
                                onWifi = false;
                                activity.audioCacheService.setCached(url, false);
                                playlistModified = true;
                            }
                        } else
                        if(curState == CacheItem.Status.DOWNLOADED) {
                            boolean onWifi = wifiConnected;
                            if(onWifi && activity.isCachedFilePresent(cache.filename))
                            {
                                onWifi = true;
                                activity.audioCacheService.setCached(url, true);
                            } else
                            {
                                onWifi = false;
                                activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                            }
                            playlistModified = true;
                        }
                    }
                }
            }

            return playlistModified;
        }
        }

         /**
          * Receives the service's local broadcasts and ignores all of them unless the service
          * holds this screen's playlist. State changes update buttons, seek bar, title and
          * blinking and redraw every row; position changes move the seek bar; now-playing text
          * changes set the title; errors show their message as the title.
          */
         public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist())
                return;
            if("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.STATE");
                intent.getIntExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or is not a PlaybackState name.
                switch(PlaybackState.valueOf(state)) {
                default:
                    break;

                case Stopped: 
                    if(seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if(seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    resetTimeBlink();
                    // On stop the title is blanked unless it already reads no_track.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Preparing: 
                    if(audioService != null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    updatePlayPauseButtons(true);
                    resetTimeBlink();
                    String text;
                    if(seekBar != null) {
                        seekBar.setProgress(0);
                        text = "0:00";
                    } else
                    {
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    break;

                case Playing: 
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    resetTimeBlink();
                    break;

                case Paused: 
                    // Paused starts the blinking elapsed time; the other states stop it through
                    // resetTimeBlink.
                    updatePlayPauseButtons(false);
                    if(timeBlinker != null) {
                        timeBlinker.start();
                    }
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else if("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else
            if("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; other text is blanked while the service is stopped
                // and the title does not read no_track, the same rule as the Stopped case above.
                if(text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                if(audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            } else
            if("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.ERROR_MESSAGE");
                if(text != null)
                    setTrackTitle(text);
            }
        }

    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED take the manager's playlist, reapply the
     * saved modes, sync the service's playlist, possibly replace it, and redraw; LOADED also saves
     * it back and refreshes the playback UI. NOT_LOADED falls back to expanding from resources.
     * EXPANDED and an ERROR_EXPANDING status stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            if("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean updateService = false;
                if(audioService != null) {
                    boolean playlistChanged = false;
                    Playlist svcList = audioService.getPlaylist();
                    // updateService is judged against the playlist held before the replacement
                    // below: true when the service has none or holds the same playlist, so the new
                    // instance is then installed in the service.
                    if(svcList == null || svcList.isSamePlaylist(playlist))
                        playlistChanged = true;
                    updateService = playlistChanged;
                }
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedPlaylistMode();
                Playlist mgrList = Audio112057_PlaylistManager.getCurrentPlaylist();
                if(mgrList != null) {
                    playlist = mgrList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    savePlaylist();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        if(timeBlinker != null)
                            timeBlinker.start();
                    }
                }
            } else if("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = false;
                if(audioService != null) {
                    boolean playlistChanged = false;
                    Playlist svcList = audioService.getPlaylist();
                    if(svcList == null || svcList.isSamePlaylist(playlist))
                        playlistChanged = true;
                    updateService = playlistChanged;
                }
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedPlaylistMode();
                Playlist mgrList = Audio112057_PlaylistManager.getCurrentPlaylist();
                if(mgrList != null) {
                    playlist = mgrList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112057.PlaylistManager.broadcast.ERROR".equals(action)) {
            	String playlistStatusStr = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.STATUS");
                if(playlistStatusStr != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    PlaylistStatus playlistStatus2 = PlaylistStatus.valueOf(playlistStatusStr);
                    switch(playlistStatus2) {
                    default:
                        break;

                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    }
                }
            }
        }

    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }



}
