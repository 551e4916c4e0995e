/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time.
 * Each outcome is reported as a local broadcast whose action is getPrefix () plus a suffix. Each
 * status change is held in a volatile field and also committed to private SharedPreferences, so
 * other components can poll it through the static getStatus helpers. The loaded or expanded
 * playlist sits in a static field shared across service instances: expand reads it as its source,
 * and save writes it out. Cancel intents are acted on in onStartCommand on the main thread, which
 * flags the live loader and expander while the worker is still busy.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio112063_PlaylistManager extends IntentService {
    /**
     * Preferences file and key holding the last status name written by setStatus and read back by
     * getStatus.
     */
    private static final String PREFS_NAME = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112063.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Actions matched in onHandleIntent; createLoadIntent is the only builder of one in this
     * class.
     */
    private static final String ACTION_LOAD = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112063.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112063.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112063.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112063.PlaylistManager.action.CANCEL";

    // Appended to getPrefix ()
    private static final String BROADCAST_ERROR = "broadcast.ERROR";
    /**
     * Suffixes that follow getPrefix (), which ends with a dot, to form each broadcast action.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys shared by request intents and outgoing broadcasts; senders and receivers must use
     * these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so a playlist loaded by one service instance is still there for a later expand or
     * save intent.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistStorage loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and not cleared anywhere in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio112063_PlaylistManager() {
        // The name given to the worker thread that runs onHandleIntent.
        super ("Audio112063_PlaylistManager");
    }

    /**
     * Every error broadcast carries the current status name; filename and playlist id are added
     * only when non-null, so receivers must allow them to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent ();
        intent.setAction (getPrefix () + BROADCAST_ERROR);
        intent.addCategory (Intent.CATEGORY_DEFAULT);

        intent.putExtra (EXTRA_STATUS, status.name ());
        if (filename != null) {
            intent.putExtra (EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast (intent);
    }

    /**
     * Reads the stored header first and only reads the tracks when the copy is fresh enough;
     * returns null for stale, missing, failed or cancelled reads, leaving the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistStorage ();
        if (loader != null) {
            try {
                // Taken before the header read, so the time spent reading doesn't count toward the
                // playlist's age.
                long now = System.currentTimeMillis ();
                loader.readHeader (this, filename);

                //
                // Nothing is read after a cancel or a failed header read.
                //
                if (!loader.isCancelled () && !loader.isFailed ()) {
                    //
                    // A stored playlist older than maxAgeMillisecs (if positive) is stale.
                    //
                    long ageMillisecs = now - loader.savedTime;
                    // A max age of zero or less turns the check off. Otherwise, with a max of
                    // 86,400,000 and savedTime 1,000 ms before now, the age is 1,000 and the
                    // playlist loads; a savedTime later than now gives a negative age and counts
                    // as stale.
                    if ((maxAgeMillisecs <= 0) ||
                        ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
                        playlist = loader.readPlaylist (this);
                        setStatus (PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before the caller stores it in
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded (playlist);
                    }
                    else {
                        setStatus (PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
                else if (loader.isFailed ()) {
                    // A cancelled header read reaches neither branch and leaves the status as
                    // LOADING; onHandleIntent then sees the cancel and reports it.
                    setStatus (PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one, since FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace ();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
     * without any write; otherwise a fresh storage object writes the playlist and a saved
     * broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals (filename))) {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
        else {
            setStatus (PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy and a cancel intent now see the saving
            // storage; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistStorage (playlist);
            if (loader != null) {
                try {
                    loader.write (this, filename);
                    setStatus (PlaylistStatus.SAVED);

                    //
                    // Notify listeners that the playlist has been saved.
                    //
                    Intent intent = new Intent ();
                    intent.setAction (getPrefix () + BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory (Intent.CATEGORY_DEFAULT);

                    intent.putExtra (EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast (intent);
                }
                catch (IOException e) {
                    e.printStackTrace ();
                    setStatus (PlaylistStatus.ERROR_SAVING);
                    broadcastError (filename, null);
                }
            }
        }
    }

    /**
     * commit () writes synchronously, which is acceptable here because every caller runs on the
     * worker thread, and it makes the new status visible to getStatus as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        //
        // The status is persisted so that it can be queried through getStatus ().
        //
        SharedPreferences prefs = getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit ();
            if (prefsEd != null) {
                prefsEd.putString (PREF_STATUS, newStatus.name ());
                prefsEd.commit ();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gives UNKNOWN until a status has been stored. valueOf throws IllegalArgumentException for a
     * name that isn't a PlaylistStatus constant, so only setStatus should write this key.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains (PREF_STATUS)) {
                status = PlaylistStatus.valueOf (prefs.getString (PREF_STATUS, PlaylistStatus.UNKNOWN.name ()));
            }
        }

        return status;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any component
     * holding a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus (context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus (context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING counts as busy for both loading and saving, since an expand may end with a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus (context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; the one-day default in
     * onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent (ACTION_LOAD, null /* data */,
                                    context, Audio112063_PlaylistManager.class);
        result.putExtra (EXTRA_FILENAME, filename);
        result.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    public static String getPrefix() {
        return ("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112063.PlaylistManager" + ".");
    }

    /**
     * Plain static write with no locking; the worker thread calls it after a successful load or
     * expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate ();

        // Every broadcast path uses this manager, so it must exist before any intent is handled;
        // the framework calls onCreate first.
        broadcastManager = LocalBroadcastManager.getInstance (this);
    }

    @Override
    public void onDestroy() {
        //
        // Cancel any pending storage work (unless a save is in progress)
        // and any pending expansion.
        //
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            // While SAVING the storage is left untouched so its write can finish; a loader in any
            // other pending or running state is marked cancelled.
            if (loader.isPending () || loader.isRunning ()) {
                loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if ((expander != null) && (expander.isPending () || expander.isRunning ())) {
            expander.cancel();
        }

        super.onDestroy ();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction ();
            if (ACTION_LOAD.equals (action)) {
                // LOADING is stored before any reading, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus (PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra (EXTRA_FILENAME);
                final long MILLISECS_IN_DAY = 24 * 60 * 60 * 1000;    // 24 hours
                // The day constant, 86,400,000, is computed in int arithmetic and fits below the
                // int limit before being widened to long.
                long maxAgeMillisecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
                if ((filename != null) && !"".equals (filename)) {
                    Playlist playlist = loadPlaylist (filename, maxAgeMillisecs);
                    // A cancel from the flag, the loader or an expander left over from an earlier
                    // expand intent wins, even after loadPlaylist has already passed a playlist to
                    // AudioService.
                    if (cancelled || ((loader != null) && loader.isCancelled ()) ||
                        ((expander != null) && expander.isCancelled ())) {
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                    }
                    else if (playlist != null) {
                        //
                        // Notify that the playlist has been loaded and is now available.
                        //
                        if (playlist != null) {
                            Intent loadedIntent = new Intent ();
                            loadedIntent.setAction (getPrefix () + BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory (Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast, so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            Audio112063_PlaylistManager.setCurrentPlaylist (playlist);

                            loadedIntent.putExtra (EXTRA_FILENAME, filename);
                            loadedIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast (loadedIntent);
                        }
                    }
                    else {
                        //
                        // Notify that the playlist could not be loaded.
                        //
                        Intent notLoadedIntent = new Intent ();
                        notLoadedIntent.setAction (getPrefix () + BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);

                        // The status carries the reason loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra (EXTRA_STATUS, status.name ());
                        notLoadedIntent.putExtra (EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast (notLoadedIntent);
                    }
                }
                else {
                    // Reached for a null or empty filename; no file access is attempted.
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }
            }
            else if (ACTION_EXPAND.equals (action)) {
                setStatus (PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already loaded; without one the result is
                // ERROR_EXPANDING with neither filename nor id.
                Playlist source = getCurrentPlaylist();
                if (source != null) {
                    final String playlistId = source.id;
                    // Each id defaults to 0 when absent, and each must name a string array
                    // resource, because getStringArray throws Resources.NotFoundException for an
                    // id it can't resolve.
                    final int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra (EXTRA_FILENAME);
                    // Only an empty filename forces no save. A null filename with the flag set
                    // still goes on to savePlaylist, which reports ERROR_SAVING.
                    final boolean save = ("".equals (filename)) ? false : intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A cancel that arrived before this point skips all resource work; the return
                    // bypasses the result handling below.
                    if (cancelled) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, source.id);
                        return;
                    }
                    else if (source != null) {
                        Resources res = getResources ();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander (source.id, source.name);
                            if (expander != null) {
                                String[] files = res.getStringArray (filesResId);
                                String[] titles = res.getStringArray (titlesResId);
                                String[] descriptions = res.getStringArray (descriptionsResId);
                                String[] trackTypes = res.getStringArray (trackTypesResId);

                                // The expander takes over the source playlist's properties.
                                expander.description = source.description;
                                expander.activityClassName = source.activityClassName;
                                expander.language = source.language;
                                expander.category = source.category;
                                expander.version = source.version;
                                // addTracks returns the expander, so expand () runs on the same
                                // object with the four arrays added.
                                playlist = expander.addTracks (files, titles, descriptions, trackTypes).expand ();
                            }
                        }
                    }

                    // A cancel made while expand () ran, from onStartCommand or onDestroy, is
                    // reported even if a playlist came back.
                    if ((expander != null) && expander.isCancelled ()) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus (PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and the expanded
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);

                        //
                        // Notify that the playlist has been expanded and is now available.
                        //
                        if (playlist != null) {
                            Intent expandedIntent = new Intent ();
                            expandedIntent.setAction (getPrefix () + BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory (Intent.CATEGORY_DEFAULT);

                            Audio112063_PlaylistManager.setCurrentPlaylist (playlist);

                            expandedIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast (expandedIntent);
                        }

                        // Saving after the broadcast means any saved or save-error broadcast
                        // follows the expanded one.
                        if (save) {
                            savePlaylist (playlist, filename);
                        }
                    }
                    else {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                }
                else {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }
            }
            else if (ACTION_SAVE.equals (action)) {
                // SAVING is stored first; savePlaylist sets it again, or sets ERROR_SAVING when no
                // playlist is loaded or the filename is null or empty.
                setStatus (PlaylistStatus.SAVING);
                savePlaylist (getCurrentPlaylist(), intent.getStringExtra (EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals (action)) {
                // Cancelling is handled in onStartCommand ().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, so a cancel can reach the loader
        // and expander while the worker is still inside onHandleIntent.
        if ((intent != null) && ACTION_CANCEL.equals (intent.getAction ())) {
            cancelled = true;

            //
            // Tell any loader or expander that is still running to cancel what it's doing.
            //
            if (loader != null) {
                // The loader is marked cancelled whatever the status is, unlike onDestroy, which
                // spares a save in progress.
                loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel ();
            }

            //
            // Also stop the service.
            //
            stopSelf ();
        }

        // The cancel intent is still passed on to the superclass; onHandleIntent does nothing with
        // it.
        return (super.onStartCommand (intent, flags, startId));
    }
}
