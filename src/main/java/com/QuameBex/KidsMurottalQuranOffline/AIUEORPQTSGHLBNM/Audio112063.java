/*
 * Runs a screen that lists one audio playlist's tracks and drives playback, caching, ringtone
 * assignment, sharing and a per-track info dialog. The playlist is either built at once from
 * resource arrays or requested from Audio112063_PlaylistManager, whose LOADED and EXPANDED
 * broadcasts come back to PlaylistManagerReceiver and replace the playlist field. onStart binds
 * AudioService and AudioCacheService and registers three local receivers, and onStop saves,
 * unbinds and unregisters them, so those pairs must stay matched. The playlist, audioService and
 * cacheService fields are shared by every path: playTrack and the control buttons hand the
 * playlist to the service before sending it play, pause, stop, previous or next intents, and
 * AudioServiceReceiver feeds the service's state back into the seek bar, times, title and list.
 * CacheSyncTask runs in the background after the cache service connects and reconciles each
 * track's cache status with the files on disk and with what is playing.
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
 * Serves as the click listener of the transport and mode buttons and as the tap and long-press
 * listener of TrackListAdapter, so one instance is passed several times when the adapter is built.
 * A tap plays the track through playTrack. A long press builds the context menu, where the group
 * id picks the action and the item id is the track index.
 */
public class Audio112063 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {
    /** Dialog 2 shows a track's info, and dialog 3 is the progress shown while it is fetched. */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only from a toolbar swatch other than -1, and used as the background of the
     * music_controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the view is missing, so
     * onSaveInstanceState can store it and onCreate can restore it. Several checks compare it with
     * R.string.no_track to tell a real title from the placeholder.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds bindService's return value from onStart, so it is true while a bind is in progress and
     * not only once connected. onServiceConnected sets it again, and a disconnect or onStop clears
     * it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is created for each cache-service connection, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and null before that, so updateTrackInfoViews and
     * onSaveInstanceState both check it before use.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is read from the view only while the dialog shows,
     * saved with the instance state, and re-applied after layout by updateTrackInfoViews.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog's sections. A null or empty field hides its whole section. They
     * survive recreation through onSaveInstanceState and onCreate.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being looked up. The context menu sets it before dialog 3 is shown, and
     * it is cleared when the lookup ends or is cancelled. It is saved under "GettingTrackInfo", so
     * a recreated activity starts the lookup again.
     */
    AudioItem pendingItem;
    /**
     * Running lookup for pendingItem. It is cancelled with interruption when the progress dialog
     * is cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    volatile String lastBadHtml;
    /**
     * Whether the track arrays describe a playlist that needs the manager. When true, onStop saves
     * the list, onRestart reloads or re-expands it, and onCreate loads it instead of building it
     * from the resources.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track plays once both a playlist and a bound service exist.
     * onServiceConnected and refreshTrackList clear it after reading it, and onCreate starts it at
     * false.
     */
    private boolean pendingAutoRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Means a spin was asked for before the refresh menu item existed, and onCreateOptionsMenu
     * starts the spin when it sees the flag. It is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open, and both of its close paths clear it. A saved true value
     * makes onCreate load the playlist with a zero age limit instead of one day.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private MediaLoader cacheClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the fallback share text. It stays -1 until onCreate asks ThemeResolver for
     * it.
     */
    int fallbackTextResId = -1;
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the active controls and the time texts. Both colors keep their start value until
     * applyThemeColors runs. secondaryColor is then derived from accentColor and used for the
     * inactive shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceConnected is true only between onServiceConnected and a disconnect or onStop.
     * serviceBindRequested is true from the bindService call onward. Together they keep onStart
     * from binding twice and let onStop unbind a bind that has not connected yet.
     */
    private boolean serviceConnected = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which context-menu entries are added and which selected groups act.
     * shareInActionBar either pins the share item to the action bar or removes it from the menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;
    // true while the current-time view is hidden by the blinker
    private boolean timeHidden = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so callbacks
     * from background tasks can post dialog work onto it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when the extra is
     * absent. It is consumed once, by whichever of onServiceConnected and refreshTrackList first
     * finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. It is bound from onStart or from playTrack and unbound
     * in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef is read. The checks below
            // allow for the result being null.
            Audio112063.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio112063.this.serviceConnected = true;
            // The bar is refreshed before the playlist is synced, so it first shows whatever the
            // service already plays.
            Audio112063.this.refreshPlayerUi();
            // A service found paused on this list starts the blinking time here, as a Paused
            // broadcast would.
            if (Audio112063.this.audioService != null && Audio112063.this.isPlayingThisPlaylist()
                    && Audio112063.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio112063.this.startTimeBlink();
            }
            if (Audio112063.this.playlist != null && Audio112063.this.audioService != null) {
                Playlist servicePlaylist = Audio112063.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    // When the service already holds this same playlist, its instance replaces the
                    // local one, so both sides share one current index and player state, and the
                    // adapter is pointed at that instance.
                    if (Audio112063.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio112063.this.playlist = servicePlaylist;
                        // startPosition 0 and setAutoStart(false) keep the service from starting
                        // playback just because it received or kept a playlist. Playback starts
                        // only through playTrack or the play button.
                        Audio112063.this.audioService.startPosition = 0;
                        Audio112063.this.audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) Audio112063.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given the local playlist
                    // without starting playback.
                    Audio112063.this.audioService.setPlaylist(Audio112063.this.playlist);
                    Audio112063.this.audioService.startPosition = 0;
                    Audio112063.this.audioService.setAutoStart(false);
                }
                // A pending AutoPlayTrack wins over pendingAutoRefresh, and whichever runs clears
                // both so neither plays twice. Example: AutoPlayTrack 4 with pendingAutoRefresh
                // true plays track 4, not track 0.
                if (Audio112063.this.autoPlayTrack >= 0) {
                    Audio112063.this.playTrack(Audio112063.this.autoPlayTrack);
                    Audio112063.this.autoPlayTrack = -1;
                    Audio112063.this.pendingAutoRefresh = false;
                } else if (Audio112063.this.pendingAutoRefresh) {
                    Audio112063.this.playTrack(0);
                    Audio112063.this.pendingAutoRefresh = false;
                }
            }
            // The indicators are drawn from the saved preferences, not from the service, so they
            // match the marks the options menu shows.
            Audio112063.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. onStop reads it together with serviceBindRequested to
            // decide whether to unbind.
            Audio112063.this.serviceConnected = false;
        }
    };

    /**
     * Connection to the cache service, bound in onStart. A CacheSyncTask starts as soon as it
     * connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio112063.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio112063.this.cacheBound = true;
            // importCache and openCache both return before the sync task is created, so the pass
            // works on the cache state they leave.
            Audio112063.this.cacheService.importCache("audio_cache.dat");
            Audio112063.this.cacheService.openCache("Audio112063_cache.dat");
            // With the cache files in place, each track's cache state is brought in step.
            Audio112063.this.cacheTask = new CacheSyncTask();
            Audio112063.this.cacheTask.host = Audio112063.this;
            Audio112063.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio112063.this.cacheBound = false;
            // A disconnect clears cacheBound, so the next onStart binds again.
            Audio112063.this.cacheClient = null;
        }
    };

    // Toggles the current-time view on and off while playback is paused
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the view between VISIBLE and INVISIBLE. INVISIBLE keeps the view's
            // space, so the layout does not shift while it blinks. timeHidden records which of the
            // two was set last.
            if (Audio112063.this.currentTimeView != null) {
                if (Audio112063.this.timeHidden) {
                    Audio112063.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio112063.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio112063.this.timeHidden = !Audio112063.this.timeHidden;
            }
        }
    });

    /**
     * Progress loop. Each run sets the seek bar and current time from the service and posts itself
     * again after 1000 ms only while the service is playing, so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio112063.this.audioService != null) {
                if (Audio112063.this.seekBar != null) {
                    int position = Audio112063.this.audioService.getCurrentPosition();
                    // A position of -1 means the service reports none. The bar still receives -1,
                    // and the text reads "0:00".
                    if (position != -1) {
                        Audio112063.this.seekBar.setProgress(position);
                        Audio112063.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio112063.this.seekBar.setProgress(position);
                        Audio112063.this.setCurrentTimeText("0:00");
                    }
                    if (Audio112063.this.audioService.isPlaying()) {
                        Audio112063.this.seekBar.postDelayed(Audio112063.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        // Both analytics overrides feed the superclass; this one supplies the screen title string.
        return getString(R.string.Audio112063_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for one track. With a title, the album, artist and year are joined in
     * brackets, and for a remote item the uri follows after a space. Example: title "T", album
     * "A", year "Y", no artist, local item gives "T (A, Y)". The result always passes through
     * R.string.listening_to, even when the text is empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Missing parts are skipped without leaving empty commas, so artist and year alone
                // give "(artist, year)" and a year alone gives "(year)".
                if (hasAlbum || hasArtist || hasYear) {
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }

                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else {
                // Without a title, the uri is used as it is, with no bracketed details, whether or
                // not the item is remote. A null or empty uri leaves the text empty.
                String uri = item.uri;
                text = "";
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, new Object[]{text});
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Tints the transport controls and time texts with accentColor, and the shuffle and repeat
     * indicators with the dimmer secondaryColor. A color of -1 asks for the toolbar theme's title
     * color, and when the theme attribute is missing, accentColor keeps its previous value.
     * Example: onCreate passes -1, and a later swatch with a real text color passes that color
     * directly.
     */
    private void applyThemeColors(int color) {
        int themeId;
        if (color == -1) {
            themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, themeId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }

        // secondaryColor starts equal to accentColor. It becomes the theme's inactive variant of
        // that color only when the toolbar theme is found.
        this.secondaryColor = this.accentColor;
        themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.accentColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }

        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.accentColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }

    }

    /**
     * Called with the toolbar's palette colors. A swatch of -1 leaves the control bar's background
     * alone. The text color is always passed on, where -1 again means the theme's title color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    /**
     * requestCode is the context-menu group (1 ringtone, 2 notification, 3 alarm) and itemIndex is
     * the track index. Both are stored first, so the rationale dialog, onRequestPermissionsResult
     * and onActivityResult can resume the same request. A -1 in either field means nothing is
     * pending. Group 3 maps to RingtoneManager.TYPE_ALARM, whose value is 4.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = itemIndex;
        // When the storage permission is already held, the sound is set at once and the pending
        // pair is cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    this.setRingtoneOfType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneOfType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneOfType(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        } else {
            // Android returns true here after the user has denied the permission once without
            // asking not to be asked again. Only in that case does the explanation dialog come
            // first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button keeps the pending pair, because
                        // onRequestPermissionsResult reads pendingTrackIndex when the answer
                        // arrives.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio112063.this.pendingRequestCode = -1;
                                Audio112063.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode doubles as the permission request code, so
                                // onRequestPermissionsResult can switch on the context-menu group.
                                ActivityCompat.requestPermissions(Audio112063.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio112063.this.pendingRequestCode);
                                return;
                            default:
                                Audio112063.this.pendingRequestCode = -1;
                                Audio112063.this.pendingTrackIndex = -1;

                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio112063.this.pendingRequestCode = -1;
                        Audio112063.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // With no rationale to show, the request goes out directly. The pending pair stays
                // until onRequestPermissionsResult clears it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode
                );
            }

        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when showPause is true and the
     * service plays this list, so on any other list the play button shows even while the service
     * is playing. Both buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean playing = showPause && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for any non-null url that differs from lastBadHtml. A null url gives false.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays. The
     * playlist is handed over through the static setCurrentPlaylist before startService, so it is in
     * place when the intent arrives. The answer comes back as PLAYLIST_EXPANDED or ERROR on
     * PlaylistManagerReceiver. The playlist id must stay equal to the one built in onCreate.
     */
    private void expandPlaylist() {
        // The intent uses the application context. The shuffle and repeat fields come from the
        // saved preferences, so an expanded list keeps the user's choices.
        Intent intent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112063.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio112063_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistId = "Audio112063/" + "playlist_563895_341420_112063";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = this.getSavedShuffleMode();
        builder.repeatMode = this.getSavedRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio112063_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource array ids travel as extras, so the manager reads file names, titles,
        // descriptions and track types from the same arrays onCreate uses.
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.FILES_RES_ID", R.array.Audio112063_track_files);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio112063_track_titles);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio112063_track_descriptions);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio112063_track_types);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.FILENAME", "Audio112063" + "_playlist.json");
        // Saving after expanding writes the JSON file that loadPlaylist reads the next time.
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        this.startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMillis as its age limit.
     * Callers use DateUtils.DAY_IN_MILLIS or 0. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Uses the same JSON file name that expandPlaylist and savePlaylist write.
        Intent intent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112063.PlaylistManager.action.LOAD", null, this, Audio112063_PlaylistManager.class);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.FILENAME", "Audio112063" + "_playlist.json");
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The steps of a track-info lookup (TrackMetadataResultListener, TrackInfoLoadedListener,
     * TrackInfoFallbackRunnable) reach the screen through these. resetTrackInfo ends the finished
     * lookup, as showTrackInfo does, so a later onSaveInstanceState does not store it again.
     */
    static void resetTrackInfo(Audio112063 audio) {
        audio.infoTask = null;
        audio.pendingItem = null;
    }

    /**
     * The info dialog opens scrolled to the top for a new track.
     */
    static void prepareTrackInfoDialog(Audio112063 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Lets the lookup helpers refill the open dialog after their results arrive.
     */
    static void updateTrackInfoViews(Audio112063 audio) {
        audio.updateTrackInfoViews();
    }

    static void showTrackInfo(Audio112063 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Clears the lookup fields at once on the calling thread, then posts the dialog work to the
     * handler, so background task callbacks can call it. The progress dialog is removed before the
     * info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio112063.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText;
                    // Null metadata and the shared empty instance both mean there is no stream
                    // data. Only the track title is then shown, and the stream section stays
                    // empty. The check against TrackMetadata.empty() compares references.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A song title from the stream goes under the track title after a blank
                        // line, using the platform line separator. Example: "Radio" and "Song"
                        // become "Radio", two separators, then "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            Audio112063.this.trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            Audio112063.this.trackInfoTitle = item.title;
                        }

                        // Five stream lines follow, one per separator: online state, current and
                        // unique listeners, peak, maximum and bitrate. Each line is formatted from
                        // its own string resource.
                        shoutcastText = Audio112063.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator + Audio112063.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)})
                                + separator + Audio112063.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)})
                                + separator + Audio112063.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)})
                                + separator + Audio112063.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                    } else {
                        Audio112063.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Audio112063.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are always emptied here, so their sections hide. Only
                    // the title, the stream data and the item's description can show.
                    Audio112063.this.trackInfoArtist = "";
                    Audio112063.this.trackInfoAlbum = "";
                    Audio112063.this.trackInfoYear = "";
                    Audio112063.this.trackInfoDescription = item.description;
                    Audio112063.this.trackInfoScrollY = 0;
                    // The flag is set before showDialog because onPrepareDialog fills the views
                    // only while it is true.
                    Audio112063.this.showingTrackInfo = true;
                    Audio112063.this.showDialog(DIALOG_TRACK_INFO);
                    Audio112063.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * SHUFFLE keeps the current drawable and uses the accent tint. Every other mode resets the
     * shuffle drawable and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * saved preference, in that order. The service's copy is shuffled only when it is a different
     * instance, so a shared playlist is not shuffled twice. Example: after onServiceConnected
     * adopted the service's instance, only the local call shuffles.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isSameInstance(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        // The mode is stored as the enum's name under "PLAYLIST_MODE". commit writes
        // synchronously, so a following getSavedShuffleMode already reads the new value.
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options-menu choices pass null and show no toast; the indicator button passes a
        // message.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * When the preference file is available, this always returns the stored mode or OFF. The
     * fallbacks to the playlist, the service default and OFF apply only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored text names no constant.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup as getSavedRepeatMode, for "PLAYLIST_MODE". With the preferences available it
     * returns the stored mode or SEQUENTIAL. The playlist and service fallbacks apply only when
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode;
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
     * drawable and differ only in tint: inactive for OFF, accent for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * Sets the mode on the service first, then on the local playlist, the indicator and the
     * "REPEAT_MODE" preference. A null service or playlist is skipped, so the preference and
     * indicator still change before anything is bound.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * With the refresh item present, its action view is expanded and no later spin is owed.
     * Without the item, refreshSpinning is set so onCreateOptionsMenu starts the spin when the
     * menu is built.
     */
    private void startRefreshSpinner() {
        boolean spinning;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            spinning = false;
        } else {
            spinning = true;
        }

        this.refreshSpinning = spinning;
    }

    /**
     * Collapses the action view when the item exists, and always clears the owed spin.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value. A back press or
     * an outside tap reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False when either the service or the local playlist is null. Otherwise isSamePlaylist
     * decides whether the service's list is this one.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Rebuilds the player bar from the service. When nothing from this list plays, it resets to
     * zero and "no track", and the list redraws. Otherwise the bar takes the service's duration
     * and position, and the progress loop starts while playing. The seek bar is looked up again on
     * each call because onStop clears it.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status is known,
                    // or the status is the placeholder. An error text set by AudioServiceReceiver
                    // therefore survives a refresh, and playTrack clears trackTitleView to force
                    // the replacement.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    String timeText;
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTimeText(timeText);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Starts the progress loop. While the service is not playing, no loop
                        // starts and the bar keeps the position just set.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, because programmatic setProgress calls from the
                        // loop report fromUser as false. The service seeks only while it still
                        // plays this list, but the time text follows the thumb either way.
                        if (fromUser && Audio112063.this.audioService != null) {
                            if (Audio112063.this.isPlayingThisPlaylist()) {
                                Audio112063.this.audioService.seekTo(progress);
                            }

                            Audio112063.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }

        }
    }

    /**
     * statusText is stored before the view lookup, so the text is kept even when the layout has no
     * title view.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Found once and cached. The blinker toggles the same field.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void startTimeBlink() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    /**
     * Stops the blinker and forces the time visible. It does nothing before the time view has been
     * found.
     */
    private void resetTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Used when playback stops. The progress and current time go back to zero while the total time
     * stays.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Both indicators are redrawn from the saved preferences.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getSavedShuffleMode());
        this.updateRepeatIndicator(this.getSavedRepeatMode());
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and the file the service's
     * getCachePath gives for it exists on disk.
     */
    private boolean isCachedFileOnDisk(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachePath(path)).exists();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's place
     * in it. If the service plays a different playlist, it is left alone. Otherwise the current
     * index comes from the service's list when its item matches the service's current item, or
     * else is looked up in the new list by item and then by uri. The service's player state is
     * copied onto the new list. With no service playlist, the new one is handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.verify();
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's list points at index 3, but the service plays the
                    // item now at index 5 of the new list. The lookup by item finds 5, and the new
                    // list's current index becomes 5. An index of -1, or one outside the new list,
                    // leaves its current index unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state copy also runs when the playlists compare equal, so the new instance
                // always carries the service's state.
                newPlaylist.playerState = this.audioService.getState();
            }
            // startPosition is reset to 0 on every hand-over to the service, as in the other
            // setPlaylist calls in this class.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Same cached lookup as the current-time view.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Accepts only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(nameId);
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for the ringtone type only, that the device has a phone. Each
     * failure shows a long toast. Otherwise SetRingtoneService receives the item, the playlist's
     * asset folder and the type, and it answers by broadcast to SetRingtoneReceiver. Notification
     * and alarm sounds are allowed on devices without a phone.
     */
    private void setRingtoneOfType(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else {
                        if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            this.playTrack(index);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Creates the adapter on the first call; later calls only swap its playlist. The scroll
     * position comes from the activity's own preferences (getPreferences), not from the file
     * that holds the play modes.
     */
    private void refreshTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio112063));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                // A pending AutoPlayTrack is consumed here whether or not it plays. It plays when
                // the service isStopped(), or when the service is paused on a different list.
                // Example: service paused on this same list, so nothing plays and the paused track
                // stays.
                if (this.autoPlayTrack >= 0) {
                    boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // Without an AutoPlayTrack the method ends here unless pendingAutoRefresh is
                    // set. In that case track 0 plays under the same rule: the service is stopped,
                    // or paused on another list.
                    if (!this.pendingAutoRefresh) {
                        return;
                    }

                    boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                        this.playTrack(0);
                    }
                }

                // Clearing the flag after both branches makes the auto-start a one-time action,
                // even when nothing played.
                this.pendingAutoRefresh = false;
            }

        }
    }

    /**
     * Plays one track of the local list. The cursor moves first, then the item is read through the
     * adapter. Only when both an item and a service exist is the playlist handed over with auto
     * start off and a play intent carrying the index sent. An index with no item in the adapter
     * does nothing beyond moving the cursor.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes the next refreshPlayerUi take the service's
            // now-playing text.
            this.trackTitleView = null;
            // Without a connection, the activity binds with the play intent and onServiceConnected
            // later refreshes the bar. When already connected, the bar is refreshed at once.
            if (!this.serviceConnected) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlayerUi();
            }
        }

    }

    /**
     * Preference file that holds the "PLAYLIST_MODE" and "REPEAT_MODE" entries. It is separate
     * from the activity-private preferences that hold the scroll row.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Builds the long-press menu. Each entry uses the track index as its item id and the action as
     * its group id: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid index leaves
     * the menu empty, and the ringtone entry also needs a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed) {
                if (this.hasPhoneService()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar's buttons. Play, pause and stop need a bound service and otherwise do
     * nothing. Previous and next go to the service only while it plays this list. Otherwise they
     * move the local cursor and redraw the list, or show a toast when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService == null) {
                    return;
                }

                // Play hands over the local playlist, even a null one, and asks for its current
                // index, or 0 when there is no playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex;
                if (this.playlist != null) {
                    trackIndex = this.playlist.getCurrentIndex();
                } else {
                    trackIndex = 0;
                }

                intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            } else if (id == R.id.pause) {
                if (this.audioService == null) {
                    return;
                }

                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            } else if (id == R.id.stop) {
                if (this.audioService == null) {
                    return;
                }

                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the
                // saved mode rather than the playlist's.
                Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Stores the first completely visible row under "listIndex" in the activity-private
     * preferences, and refreshTrackList scrolls back to it. The layout manager returns -1 when no
     * row is fully visible, and that is stored as 0. The playlist's player state and current index
     * are stored alongside.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * The playlist travels through the manager's static holder, not the intent, so it must be set
     * before startService. The manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112063.PlaylistManager.action.SAVE", null, this, Audio112063_PlaylistManager.class);
        intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.FILENAME", "Audio112063" + "_playlist.json");
        Audio112063_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE reports no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks for the system write-settings permission that the sound assignment checks for. The
     * pending pair is stored first. OK opens the system settings page for this package with
     * request code 50, and onActivityResult resumes from there. Cancel, dismissal and any other
     * button clear the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio112063.this.pendingRequestCode = -1;
                                Audio112063.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM"));
                                Audio112063.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                Audio112063.this.pendingRequestCode = -1;
                                Audio112063.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio112063.this.pendingRequestCode = -1;
                        Audio112063.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Below API 23 the check always passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * One Toast instance is reused, so repeated taps replace the text instead of queueing toasts.
     */
    private void showToast(String message) {
        // A null or empty message shows nothing.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only request code 50, the write-settings screen, is handled here. If writing is now allowed
     * and a request is pending, the flow resumes at the storage-permission step; otherwise the
     * pair is cleared. Example: group 2 for track 5 goes to the settings page, returns, and
     * continues as setRingtoneWithPermission(2, 5).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the screen. It inflates the control bar, wires the buttons and the list, restores
     * saved state, reads AutoPlayTrack, and then gets the playlist. When the manager is idle, an
     * expandable list is loaded asynchronously and a plain list is built at once from the resource
     * arrays. When the manager is busy, its result arrives through the receiver registered in
     * onStart. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio112063_activity_title);
        // Inflates the controls layout into the stub. An inflated id of View.NO_ID leaves the
        // root with the id from its own layout.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation returns nothing, the stub is hidden so the layout leaves no gap.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Fixed size lets the list skip re-measuring itself when rows change. The same layout
        // manager later saves and restores the scroll row.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved only once; the fallback text is needed only when a share label is empty.
        if (this.fallbackTextResId == -1) {
            this.fallbackTextResId = ThemeResolver.getFallbackTextRes(this);
        }

        boolean restoringTrackInfo;
        if (savedState != null) {
            // A restored lookup counts as showing info even when the dialog was not yet open,
            // which later chooses a zero age limit for the playlist load.
            restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The bundle keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // The spin flag is restored, so a refresh that was running before recreation spins
            // again once the menu exists.
            this.refreshSpinning = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoRefresh = false;
        // Nothing new is started while the manager is already loading or expanding.
        if (!Audio112063_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio112063_track_types, R.array.Audio112063_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: a fresh start accepts the saved playlist only if it is under a day old,
                // through DateUtils.DAY_IN_MILLIS. While info is shown or being fetched, 0 is
                // passed instead.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistId = "Audio112063" + "/" + "playlist_563895_341420_112063";
                // A list that does not need expanding is built synchronously here and shown at
                // once. Its id matches the one expandPlaylist builds.
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio112063_track_files, R.array.Audio112063_track_titles, R.array.Audio112063_track_descriptions, R.array.Audio112063_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getSavedShuffleMode();
                resourceBuilder.repeatMode = this.getSavedRepeatMode();
                resourceBuilder.activityClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshTrackList();
            }
        } else {
            // While the manager is busy, a fresh start recomputes both flags from the arrays, and
            // a restart from saved state keeps the restored ones. The spinner runs only for an
            // expansion, not for a load.
            if (savedState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio112063_track_types, R.array.Audio112063_track_files);
            }

            if (Audio112063_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the toolbar theme's title color.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 inflates the info view kept in trackInfoView, and its OK and cancel paths both
     * clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling it stops
     * the running lookup and drops the pending item, so neither is saved with the instance state.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio112063.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio112063.this.showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Nothing is done when no lookup is running.
                        if (Audio112063.this.infoTask != null) {
                            Audio112063.this.infoTask.cancel(true);
                            Audio112063.this.infoTask = null;
                            Audio112063.this.pendingItem = null;
                            Audio112063.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * A running lookup is cancelled with interruption, and the pending item and the service
     * reference are dropped before the superclass runs.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Dispatches context items by group, with the item id as the track index; an id of -1 goes to
     * the superclass. Groups 1 to 3 first need the write-settings permission and then the storage
     * permission. Items of a handled group that are not acted on still return true through the
     * break below the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // The lookup itself starts in onPrepareDialog for dialog 3, which reads pendingItem, so
        // the field must be set before showDialog.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    this.pendingItem = selected;
                    this.showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        switch (groupId) {
            case 1:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }

                    return true;
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }

                    return true;
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }

                    return true;
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            String label = this.buildTrackLabel(selected);
                            // An empty label falls back to the listening text built with the
                            // theme's fallback text.
                            String shareText = label.length() == 0
                                    ? this.getString(R.string.listening_to, new Object[]{ThemeResolver.getFallbackText(this, this.fallbackTextResId)})
                                    : label;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Group 11 downloads a cacheable, non-live track and plays it when the download is
            // done. The bound cache service takes the play intent directly. Without the service, a
            // DOWNLOAD intent starts AudioCacheService with autoplay on and the same pending play
            // intent.
            case 11: {
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        // Two separate request codes from RequestCodeGenerator keep the play and
                        // load PendingIntents apart. The play intent carries the track index,
                        // playlist id, manager prefix, title and a pending load intent for this
                        // playlist.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYLIST_MANAGER_PREFIX", Audio112063_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio112063_PlaylistManager.createLoadIntent(this, "Audio112063" + "_playlist.json");
                        playIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (this.cacheService != null) {
                            this.cacheService.download(selected.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            // Group 12 downloads without playing, through the bound service when present or
            // otherwise a DOWNLOAD intent with autoplay off.
            case 12: {
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(selected.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            // Group 13 cancels a download and needs the bound cache service; without it nothing
            // happens.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        this.cacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the track.
            case 14:
            case 15:
                this.playTrack(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop from the menu act only when the service is on this playlist and
                // the index is its current track.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            // Stop follows the same rule as pause: this list and its current track only.
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            // On this playlist the service seeks to 0. In either path, with the cache bound, that
            // uri's stored cache position is set to 0. The list is redrawn only when something was done.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean handled = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setPosition(this.playlist.getTrackUri(itemId), 0);
                        }
                        handled = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setPosition(this.playlist.getTrackUri(itemId), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, through the bound service or else a DELETE intent
            // to AudioCacheService.
            case 19: {
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (this.cacheService != null) {
                            this.cacheService.delete(selected.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI", selected.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The share item is pinned to the action bar. The refresh item
     * exists only when needRefreshAction is set. A spin requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareInActionBar) {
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

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles the options menu. Refresh saves the scroll state and then re-expands the playlist.
     * The repeat items need a playlist. The shuffle items change the mode but leave handled false,
     * so the superclass also receives them. Stop is always handled, even without a service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Uses the service's title and current remote uri first, then the local cursor. An
            // empty label is replaced by R.string.listening_to with the fallback text from
            // ThemeResolver.
            case R.id.share:
                String label = "";
                // The service is used only once it has prepared a track, and its placeholder title
                // is never put into the label.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        label = this.getString(R.string.listening_to, new Object[]{trackTitle});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (label.length() > 0) {
                            label = label + " ";
                        }

                        label = label + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    label = this.buildTrackLabel(this.playlist.getCurrentItem());
                }

                String shareText = label;
                if (label.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{ThemeResolver.getFallbackText(this, this.fallbackTextResId)});
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The scroll row is saved every time the screen is left, so refreshTrackList can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the trackInfo fields each time it is shown, but only while
        // showingTrackInfo is true and the view exists.
        if (id == DIALOG_TRACK_INFO) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            this.updateTrackInfoViews();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the metadata lookup for pendingItem. Live streams are queried only when
            // isNewHtml allows; otherwise the dialog opens at once with empty metadata. Files use
            // AssetInfoTask for assets and LocalInfoTask for other uris, whose tags arrive in
            // TrackInfoLoadedListener. An asset that cannot be opened shows the title and
            // description through TrackInfoFallbackRunnable. With no pending item, the progress
            // dialog is removed and TrackInfoErrorRunnable shows a toast.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask liveTask = new StreamInfoTask(new TrackMetadataResultListener(this, item));
                        this.infoTask = liveTask;
                        liveTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoLoadedListener fileCallback = new TrackInfoLoadedListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                        this.infoTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folder = this.playlist.assetFolder;
                            // Asset path example: folder "audio" and uri "a.mp3" open
                            // "audio/a.mp3". A null or empty folder opens the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            // A failed open clears the lookup, and the fallback runnable shows the
                            // title and description.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        LocalInfoTask localTask = new LocalInfoTask(fileCallback);
                        this.infoTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }

    }

    /**
     * Fills the info dialog's views from the trackInfo* fields, hiding the empty sections. It does
     * nothing before dialog 2 has inflated its view.
     */
    private void updateTrackInfoViews() {
        if (this.trackInfoView != null) {
            TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String title;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    title = this.trackInfoTitle;
                } else {
                    title = this.getString(R.string.track_has_no_title);
                }

                titleView.setText(title);
            }

            // The artist, album, year, stream and description sections each show their heading,
            // divider and text together, or hide all three.
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout, when the new text's height is
                    // known.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio112063.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Sets the submenu check marks from the saved modes each time the menu opens. Repeat falls
     * back to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the context-menu groups, and 3 sets type 4; a
     * denial does nothing. The pending pair is cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track index comes from the pending pair stored before the request.
                    this.setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Stores the lookup item, the dialog state and texts, the refresh flags and the title for
     * onCreate to read back. The dialog's scroll is read from its view only while it shows;
     * otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only an expandable playlist is refreshed here. An EXPANDED status re-expands it, a SAVED
     * status reloads it with the one-day age limit, and any other status starts nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdBannerLoader.reset();
            PlaylistStatus status = Audio112063_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    /**
     * Binds both services and registers the receivers, each only when not already done, then
     * refreshes the player bar. The player service is bound with a START intent.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceConnected && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache menu items and the cache sync call the bound cache service.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field back to null, so start and stop stay paired.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.STATE_CHANGED");
            filter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.POSITION_CHANGED");
            filter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.TRACK_CHANGED");
            filter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112063.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112063.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112063.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Runs before the bind completes, so it works from whatever audioService currently holds.
        // onServiceConnected refreshes again once connected.
        this.refreshPlayerUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio112063_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A bind still under way, or a disconnected service, is unbound too.
        if (this.serviceConnected || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceConnected = false;
            this.serviceBindRequested = false;
        }

        // The cache service is unbound when a bind was requested or a service reference remains.
        if (this.cacheBound || this.cacheService != null) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cleared views are looked up again by refreshPlayerUi and the setters after the next
        // start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Background pass that reconciles each track's cache state with the files on disk, the isWifi
     * and canDownload checks, and what the service is playing. host must be set before
     * execute, because doInBackground reads it without a null check. The loops stop early on
     * cancel, and the result is a Boolean saying whether any state changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio112063 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist hostPlaylist = this.host.playlist;
            boolean changed = false;
            if (hostPlaylist != null && this.host.cacheService != null) {
                // Both checks are read once per pass, so a change in connectivity during the loop
                // is seen only by the next pass.
                boolean wifi = ConnectivityHelper.isWifi();
                boolean downloadEnabled = ConnectivityHelper.canDownload();
                if (this.host.audioService != null) {
                    boolean sameList = this.host.playlist.isSamePlaylist(this.host.audioService.getPlaylist());
                    // With the service on another list, sameList is false. Every check that reads
                    // isCurrent also requires sameList, so the item compared against does not
                    // change any outcome.
                    AudioItem currentItem = sameList ? this.host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.host.playlist.getCount();

                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.host.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.host.cacheService.contains(uri)) {
                                CacheItem cached = this.host.cacheService.getItem(uri);
                                // A pinned entry keeps its cached mark only when isWifi() is true
                                // and its file is on disk. A downloaded, unpinned entry is kept
                                // under the same conditions and reset to NONE otherwise.
                                if (cached.cached) {
                                    if (!(wifi && this.host.isCachedFileOnDisk(cached.filename))) {
                                        this.host.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.status == CacheItem.Status.DOWNLOADED) {
                                    if (wifi && this.host.isCachedFileOnDisk(cached.filename)) {
                                        this.host.cacheService.setCached(uri, true);
                                    } else {
                                        this.host.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                // state comes from the snapshot read before the updates above. An
                                // entry just reset from DOWNLOADED to NONE therefore still reads
                                // DOWNLOADED here.
                                CacheItem.Status state = cached.status;
                                // A queued entry is downloaded again only when downloads are
                                // allowed and the track is cacheable and not live.
                                if (downloadEnabled && state == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.host.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!sameList || !isCurrent)) {
                                    this.host.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track of this list gets its live state: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. Stopped playback
                            // leaves it unchanged.
                            if (sameList && isCurrent) {
                                if (this.host.audioService.isPlaying()) {
                                    if (this.host.audioService.isStreaming()) {
                                        this.host.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        this.host.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }

                                    changed = true;
                                } else if (this.host.audioService.isPaused()) {
                                    this.host.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the cached and downloaded reconciliation runs;
                    // queued and playing states are left as they are.
                    int count = this.host.playlist.getCount();

                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.host.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.host.cacheService.contains(uri)) {
                                CacheItem cached = this.host.cacheService.getItem(uri);
                                if (cached.cached) {
                                    if (wifi && this.host.isCachedFileOnDisk(cached.filename)) {
                                        continue;
                                    }

                                    this.host.cacheService.setCached(uri, false);
                                } else {
                                    if (cached.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    if (wifi && this.host.isCachedFileOnDisk(cached.filename)) {
                                        this.host.cacheService.setCached(uri, true);
                                    } else {
                                        this.host.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }

                                // Reaching this point means the entry's cached mark or status was
                                // just rewritten.
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list redraws only when the pass was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.host.recyclerView != null) {
                RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the manager's answers. LOADED and EXPANDED install the returned playlist with the
     * saved modes, sync it to the service, rebuild the list and redraw the indicators. LOADED also
     * saves the list back and refreshes the player bar. NOT_LOADED falls back to expanding, and
     * among the errors only ERROR_EXPANDING has an effect, which is to stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachToService = true;
                // Decided before the playlist field is replaced, so it compares against the old
                // list. The playlist is attached only when a service exists and its playlist is
                // null or the same playlist.
                if (Audio112063.this.audioService == null
                        || Audio112063.this.audioService.getPlaylist() != null && !Audio112063.this.audioService.getPlaylist().isSamePlaylist(Audio112063.this.playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = Audio112063.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio112063.this.getSavedShuffleMode();
                Playlist loaded = Audio112063_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The modes from the preferences override whatever the loaded file held.
                    Audio112063.this.playlist = loaded;
                    Audio112063.this.playlist.repeatMode = repeatMode;
                    Audio112063.this.playlist.shuffleMode = shuffleMode;
                    Audio112063.this.syncServicePlaylist(Audio112063.this.playlist);
                    Audio112063.this.refreshTrackList();
                    Audio112063.this.updateModeIndicators();
                    Audio112063.this.savePlaylist();
                    if (attachToService) {
                        Audio112063.this.audioService.setPlaylist(Audio112063.this.playlist);
                        Audio112063.this.audioService.startPosition = 0;
                    }

                    Audio112063.this.refreshPlayerUi();
                    if (Audio112063.this.audioService != null && Audio112063.this.isPlayingThisPlaylist()
                            && Audio112063.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio112063.this.startTimeBlink();
                    }
                }
            } else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist is loaded, the list is expanded from the arrays, and that
                // expansion saves a new file.
                Audio112063.this.expandPlaylist();
            } else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                if (Audio112063.this.audioService == null
                        || Audio112063.this.audioService.getPlaylist() != null && !Audio112063.this.audioService.getPlaylist().isSamePlaylist(Audio112063.this.playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = Audio112063.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio112063.this.getSavedShuffleMode();
                Playlist expanded = Audio112063_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio112063.this.playlist = expanded;
                    Audio112063.this.playlist.repeatMode = repeatMode;
                    Audio112063.this.playlist.shuffleMode = shuffleMode;
                    Audio112063.this.syncServicePlaylist(Audio112063.this.playlist);
                    Audio112063.this.refreshTrackList();
                    Audio112063.this.updateModeIndicators();
                    if (attachToService) {
                        Audio112063.this.audioService.setPlaylist(Audio112063.this.playlist);
                        Audio112063.this.audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                Audio112063.this.stopRefreshSpinner();
            } else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112063.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio112063.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Applies the service's broadcasts to the player bar, but only while the service plays this
     * list; broadcasts for another list are dropped. STATE_CHANGED updates the buttons, the blink
     * and the title for each state and then redraws the list. Position, now-playing text and error
     * messages update the bar directly, and TRACK_CHANGED changes nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio112063.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.STATE");
                intent.getIntExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio112063.this.audioService != null) {
                            Audio112063.this.setTrackTitle(Audio112063.this.audioService.getNowPlayingText());
                        }

                        // Preparing shows pause at once and zeroes the position for the new track.
                        Audio112063.this.updatePlayPauseButtons(true);
                        Audio112063.this.resetTimeBlink();
                        if (Audio112063.this.seekBar != null) {
                            Audio112063.this.seekBar.setProgress(0);
                        }

                        Audio112063.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio112063.this.resetSeekBar();
                        Audio112063.this.updatePlayPauseButtons(false);
                        Audio112063.this.resetTimeBlink();
                        // On stop the title is blanked unless it is already the placeholder.
                        if (Audio112063.this.statusText != null
                                && !Audio112063.this.statusText.equals(Audio112063.this.getString(R.string.no_track))) {
                            Audio112063.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing re-reads everything from the service, which also starts the
                        // progress loop.
                        Audio112063.this.refreshPlayerUi();
                        Audio112063.this.updatePlayPauseButtons(true);
                        Audio112063.this.resetTimeBlink();
                        break;
                    case Paused:
                        Audio112063.this.updatePlayPauseButtons(false);
                        Audio112063.this.startTimeBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio112063.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio112063.this.seekBar != null) {
                    int position = intent.getIntExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.SEEK_POSITION", 0);
                    Audio112063.this.seekBar.setProgress(position);
                    Audio112063.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // Example: the text "Track" arriving while the service is Stopped and the
                    // title is not the placeholder gives an empty title. Empty or missing text
                    // always becomes the placeholder.
                    if (Audio112063.this.audioService != null && Audio112063.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio112063.this.statusText != null
                            && !Audio112063.this.statusText.equals(Audio112063.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio112063.this.getString(R.string.no_track);
                }

                Audio112063.this.setTrackTitle(nowPlaying);
            } else if (!"com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.TRACK_CHANGED".equals(action)
                    && "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title. statusText stores it, so a later
                // refreshPlayerUi keeps it while the title view stays cached.
                String errorMessage = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio112063.this.setTrackTitle(errorMessage);
                }
            }

        }
    }
}
