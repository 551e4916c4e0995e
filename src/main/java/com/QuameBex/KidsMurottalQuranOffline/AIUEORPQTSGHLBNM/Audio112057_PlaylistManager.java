/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. Callers send LOAD, EXPAND, SAVE or CANCEL
 * intents; onStartCommand acts on CANCEL at once on the main thread, while onHandleIntent passes
 * the others to loadPlaylist, expandPlaylist and savePlaylist. Each step records a PlaylistStatus
 * both in a field and in shared preferences, and the broadcasts carry that status, so setStatus
 * must run before the matching broadcast. The static current playlist links the steps: a load or
 * expand makes its result current, and EXPAND and SAVE work on whatever is current at that moment.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio112057_PlaylistManager extends IntentService {
	/**
	 * Created in onCreate; every broadcast method relies on it being set.
	 */
	private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * onHandleIntent works on the worker thread; each load or save replaces storage and each
     * expansion replaces expander.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; the broadcasts read it for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives a single service instance; EXPAND_ACTION and SAVE_ACTION read it, so a
     * load or expand must have set it first, otherwise they report an error.
     */
    private static Playlist currentPlaylist;

    /**
     * Builds a LOAD intent with a maximum age of 0, which turns off the staleness test in
     * loadPlaylist so a saved playlist of any age is read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(LOAD_ACTION, null, context, Audio112057_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAXAGE_MILLI, 0L);
        return loadIntent;
    }

    public Audio112057_PlaylistManager() {
        super("Audio112057_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents and handles them one by one on its worker, so a cancel must
		// act here, where it runs at once, to reach a job already running; super still queues the
		// cancel intent and onHandleIntent then ignores it.
		if (intent != null) {
		    if (CANCEL_ACTION.equals(intent.getAction())) {
				// Request to cancel
                cancelled = true;
				if (storage != null)
					storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED; // may not be saving or loading
				if (expander != null)
					expander.cancel(); // may not be expanding
				stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled here; only a load or expansion that is still pending or
        // running is stopped.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
            storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit is one day; createLoadIntent passes 0 instead.
                final long maxAgeMilli = intent.getLongExtra(EXTRA_MAXAGE_MILLI, DateUtils.DAY_IN_MILLIS);
                Playlist playlist;
                // An empty or absent filename fails at once with ERROR_LOADING and no file is
                // read.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilli);
                    // Cancellation is checked after the read because a cancel can arrive while
                    // loadPlaylist runs; it takes priority over any playlist that was read.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastLoaded(playlist, filename);
                    } else {
                        // A null playlist here carries the status that loadPlaylist set, such as
                        // STALE or NOT_FOUND, in the broadcast.
                        broadcastNotLoaded(filename);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // The id is copied before expanding so the error broadcasts below name the
                    // playlist that was asked to expand.
                    final String playlistId = playlist.id;
                    final int filesRes, titlesRes, descriptionsRes, trackTypesRes;
                    final String filename;
                    boolean saveAfterExpanding;

                    // Absent resource-id extras default to 0.
                    filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesRes = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs both the SAVE_AFTER extra and a filename that is not
                    // empty; savePlaylist still answers a null filename with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVEAFTER, false);
                    Playlist expanded;

                    if (cancelled) {
                        // Cancelled before expansion started
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        expanded = expandPlaylist(playlist, filesRes, titlesRes, descriptionsRes, trackTypesRes);
                    }

                    // A cancel during expansion shows up on the expander and is reported even if
                    // an expanded playlist came back.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        broadcastExpanded(expanded, playlist, filename, saveAfterExpanding);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; with none, or with no filename, savePlaylist
                // broadcasts ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }


	/**
	 * Reads the header first so the saved time can be checked before the full playlist is read,
	 * and returns null unless the playlist counts as fresh. For example, with maxAgeMilli of one
	 * day (86,400,000) and a file saved two days earlier, elapsed is 172,800,000, the status
	 * becomes STALE and null is returned; a saved time later than now gives a negative elapsed and
	 * is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilli) { 
        Playlist playlist = null;
        
    	storage = new Playlist.PlaylistStorage();
    	if (storage != null) {
    		try { 
    			final long startTime = System.currentTimeMillis();
    			
    			storage.readHeader(this, filename);
    			if (storage.isCancelled() || storage.isFailed()) {
    				// Nothing is read after cancelling or failing
    				if (storage.isFailed())
    					setStatus(PlaylistStatus.ERROR_LOADING);
    			} else {
    				// Treat the saved playlist as stale when it is older than the maximum age
    				final long elapsed = startTime - storage.savedTime;
    				if (maxAgeMilli > 0L && (elapsed < 0L || elapsed > maxAgeMilli)) {
    					setStatus(PlaylistStatus.STALE);
    				} else {
    					playlist = storage.readPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist here, before onHandleIntent makes
                        // it current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
    				}
    			}
    			
    		} catch (FileNotFoundException e) {
    			// A missing file is reported as NOT_FOUND rather than as a loading error; it is
    			// caught before the broader IOException.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
    	}

        return playlist;
	}

    /**
     * Builds an expander from the playlist's id and name, copies its descriptive fields across,
     * adds tracks from four string-array resources and returns the expanded result; returns null
     * when there is no playlist or no Resources.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {

        if (playlist == null) {
            return null;
        }
        Resources resources = getResources();
        if (resources == null) {
            return null;
        }

        Playlist expanded = null;
        // Kept in the field so onStartCommand and onDestroy can cancel it while addTracks or
        // expand runs.
        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
        if (expander != null) {
            String[] files, titles, descriptions, trackTypes;
            files = resources.getStringArray(filesRes);
            titles = resources.getStringArray(titlesRes);
            descriptions = resources.getStringArray(descriptionsRes);
            trackTypes = resources.getStringArray(trackTypesRes);
            expander.description = playlist.description;
            expander.activityClassName = playlist.activityClassName;
            expander.album = playlist.album;
            expander.artist = playlist.artist;
            expander.genre = playlist.genre;
            expanded = expander.addTracks(files, titles, descriptions, trackTypes).expand();
        }

        return expanded;
    }

    /**
     * Writes the playlist and broadcasts SAVED, or sets ERROR_SAVING and broadcasts an error when
     * the playlist or filename is missing or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field while writing; onDestroy leaves it alone because the status is
            // SAVING.
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage != null) {
                try {
                    storage.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Stores the status in memory and in the preferences file named by PACKAGE; commit writes
     * synchronously, so getStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences.Editor ed=null;
        SharedPreferences prefs=getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
        if (prefs != null)
            ed=prefs.edit();
        if (ed != null) {
            ed.putString(PREF_STATUS, status.name());
            ed.commit();
        }
    }

    /**
     * Sends the current status with whichever of filename and playlist id are known; receivers
     * learn from the status extra which step failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastLoaded(Playlist newPlaylist, String filename) {
        if (newPlaylist != null) {
            Intent loaded = new Intent();
            loaded.setAction(BROADCAST_LOADED);
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before the broadcast so a receiver calling getCurrentPlaylist gets this
            // playlist.
            setCurrentPlaylist(newPlaylist);
            loaded.putExtra(EXTRA_FILENAME, filename);
            loaded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcaster.sendBroadcast(loaded);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Marks the expansion done, makes the result current and broadcasts it, then saves it when
     * maybeSave is true; that save changes the status again to SAVED or ERROR_SAVING and sends its
     * own broadcast.
     */
    private void broadcastExpanded(Playlist expanded, Playlist original, String filename, boolean maybeSave) {
        // AudioService is told of the expanded playlist before it becomes current.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expanded);
        if (expanded != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(expanded);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcaster.sendBroadcast(broadcast);
        }
        if (maybeSave) {
            savePlaylist(expanded, filename);
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio112057_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return Audio112057_PlaylistManager.currentPlaylist; }

    /**
     * Returns PACKAGE with a trailing dot, the common prefix of every action and broadcast name.
     */
    public static String getPrefix() {
        return PACKAGE + ".";
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus even after the service has
     * stopped; UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs=context.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * PACKAGE prefixes the actions and broadcasts and names the preferences file, while the extras
     * are built on BASE_PACKAGE with a separate PlaylistManager segment, so the two prefixes
     * differ.
     */
    private static final String BASE_PACKAGE =
            "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM";
    public static final String PACKAGE =
			BASE_PACKAGE+".Audio112057.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    public static final String LOAD_ACTION =
    		PACKAGE+".action.LOAD";
    public static final String EXPAND_ACTION =
    		PACKAGE+".action.EXPAND";
    public static final String SAVE_ACTION =
            PACKAGE+".action.SAVE";
    public static final String CANCEL_ACTION =
            PACKAGE+".action.CANCEL";
    public static final String EXTRA_FILENAME =
    		BASE_PACKAGE+".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAXAGE_MILLI =
    		BASE_PACKAGE+".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
    		BASE_PACKAGE+".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
    		BASE_PACKAGE+".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            BASE_PACKAGE+".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACKTYPES_RES_ID =
            BASE_PACKAGE+".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
    		BASE_PACKAGE+".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
    		BASE_PACKAGE+".PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVEAFTER =
    		BASE_PACKAGE+".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_LOADED =
			PACKAGE+".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED =
			PACKAGE+".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED =
			PACKAGE+".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED =
			PACKAGE+".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			PACKAGE+".broadcast.ERROR";

}
