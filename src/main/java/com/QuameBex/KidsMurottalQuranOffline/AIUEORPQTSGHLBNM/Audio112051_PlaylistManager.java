/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time. Each phase is recorded with setStatus, which keeps it in memory and in
 * SharedPreferences, so other components can poll it through readStatus and the is...() helpers.
 * Results go out as local broadcasts whose actions start with ACTION_NAMESPACE. The static
 * currentPlaylist ties the actions together: a successful load or expand sets it, expand reads it
 * as its compact source, and save writes it out, so an expand needs an earlier load or
 * setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand, which sets flags that the
 * worker-thread code checks.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * Determines the type of request from the Intent.
 * Sends a broadcast with the status code as a result.
 */
public class Audio112051_PlaylistManager extends IntentService {

  /**
   * Prefix for every request action and every broadcast action. getActionPrefix exposes it so
   * receivers can build filters such as ACTION_NAMESPACE + "broadcast.PLAYLIST_LOADED".
   */
  private static final String ACTION_NAMESPACE = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112051.PlaylistManager.";
  private static final String EXTRA_NAMESPACE = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.";
  private static final String ACTION_LOAD = ACTION_NAMESPACE + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_NAMESPACE + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_NAMESPACE + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_NAMESPACE + "action.CANCEL";
  private static final String EXTRA_FILENAME = EXTRA_NAMESPACE + "FILENAME";
  private static final String EXTRA_MAX_AGE = EXTRA_NAMESPACE + "MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_NAMESPACE + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_NAMESPACE + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAMESPACE + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAMESPACE + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_NAMESPACE + "PLAYLIST_ID";
  private static final String EXTRA_STATUS = EXTRA_NAMESPACE + "STATUS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAMESPACE + "SAVE_AFTER_EXPANDING";

  /**
   * Used only when a LOAD intent has no EXTRA_MAX_AGE: 24 * 60 * 60 * 1000 = 86400000 ms.
   * createLoadIntent always puts 0, so this default applies only to load intents built some other
   * way.
   */
  private static final long DEFAULT_EXPIRATION_MILLISECS = 86400000L; // 24 hours

  /**
   * Assigned in onCreate, which runs before any onHandleIntent call. Every result broadcast goes
   * through it, so results reach only receivers in this application.
   */
  private LocalBroadcastManager broadcaster;

  /**
   * Static, so the static accessors and every service instance share it. Only setCurrentPlaylist
   * assigns it.
   */
  private static Playlist currentPlaylist;

  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
   * Nothing resets it, so once a CANCEL arrives, later LOAD and EXPAND requests handled by the
   * same instance also report as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * The last status set on this instance. broadcastError copies its name into EXTRA_STATUS, so it
   * must be set before each error broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The most recent storage task, for a load or a save. It is kept in a field so onStartCommand
   * and onDestroy can mark it CANCELLED while it runs.
   */
  private volatile Playlist.PlaylistStorage playlistLoader;
  /**
   * The most recent expander, kept so a cancel or onDestroy can stop an expansion in progress.
   */
  private volatile Playlist.PlaylistExpander playlistBuilder;

  /**
   * Builds a LOAD request to pass to startService. The outcome arrives as a PLAYLIST_LOADED,
   * PLAYLIST_NOT_LOADED or ERROR broadcast.
   */
  static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio112051_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A maximum age of 0 disables the staleness check when loading.
      intent.putExtra(EXTRA_MAX_AGE, 0L);
      return intent;
  }
  
  /**
   * The string names the IntentService worker thread.
   */
  public Audio112051_PlaylistManager() {
    super("Audio112051_PlaylistManager");
  }

  /**
   * Returns null if the load is cancelled or fails, if the file is missing or stale, or on an I/O
   * error. Stale, missing, failed and I/O errors set a status; cancel leaves it unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
  {
    Playlist playlist = null;

    playlistLoader = new Playlist.PlaylistStorage();
    
    if (playlistLoader != null) {
      try {
        // The time is taken before the header is read, so the age is measured from the start of
        // the request.
        long now = System.currentTimeMillis();
        // Only the header is read first, so the staleness check can reject the file without
        // reading the whole playlist.
        playlistLoader.readHeader(this, filename);
        // stop if the load was cancelled or failed
        if (playlistLoader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if (playlistLoader.isCancelled() || playlistLoader.isFailed())
          return null;
        
        if (maxAgeMilliSecs > 0) {
          long savedTime = playlistLoader.savedTime;
          // Example with maxAge 86400000: a file saved 1000 ms ago gives elapsed 1000 and passes.
          // A savedTime later than now gives a negative elapsed and is also treated as STALE.
          long elapsed = now - savedTime;
          if ((elapsed < 0) || (elapsed > maxAgeMilliSecs)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
        }

        // FRESH is set and AudioService is told about the playlist before the caller broadcasts
        // PLAYLIST_LOADED.
        playlist = playlistLoader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so this catch has to stay ahead of
        // the general one for NOT_FOUND to be reported.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted status, so callers outside this service can query it without binding. It
   * returns UNKNOWN when no status was ever stored. valueOf relies on the stored string being an
   * enum name, which setStatus always writes.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
        "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112051.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_NAMESPACE;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, gives ERROR_SAVING and an ERROR broadcast.
   * Otherwise the status moves SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING
   * with an ERROR broadcast if the write throws.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null)
        || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    } // end if
    setStatus(PlaylistStatus.SAVING);
    // Keeping the writer in playlistLoader while the status is SAVING makes onDestroy leave this
    // write alone.
    this.playlistLoader = new Playlist.PlaylistStorage(playlist);
    if (playlistLoader == null) 
      return;
    try {
      playlistLoader.write(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent broadcast = new Intent();
      broadcast.setAction(ACTION_NAMESPACE + "broadcast.PLAYLIST_SAVED");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(broadcast);                     
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit() writes synchronously, so a readStatus call that follows sees the new value. The cost
   * is a disk write on the worker thread for every transition.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(
        "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112051.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * EXTRA_STATUS always carries the current status name. The filename and playlist id extras are
   * added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(ACTION_NAMESPACE + "broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      broadcast.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    // Broadcasts the Intent to receivers in this application.
    broadcaster.sendBroadcast(broadcast);                     
  }

  static Playlist getCurrentPlaylist() {
    return Audio112051_PlaylistManager.currentPlaylist;
  }

  /**
   * These helpers report the last persisted status, not whether a request is actually running
   * right now.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
      // Get a handle to the broadcast manager.
      broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * The SAVING check keeps a write from being cut short. The load and expansion flags are only set
   * here; the running code decides when to stop.
   */
  @Override
  public void onDestroy() {
    // Cancel a pending or running load unless a save is in progress
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null)
        && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning()))){
      this.playlistLoader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
    }
    // Cancel expander task if it hasn't finished yet
    if ((this.playlistBuilder != null) && 
        (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
      this.playlistBuilder.cancel();
    }
    super.onDestroy();
  }

  /**
   * @see IntentService#onHandleIntent(Intent)
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent is ignored. An unrecognised action is also ignored.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted before validation, so pollers see the request has started even if
        // the filename turns out to be bad.
        setStatus(PlaylistStatus.LOADING);
        // extract the filename for this load request
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_EXPIRATION_MILLISECS);
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else { // end if
          Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
          // A cancelled loader makes loadPlaylist return null. This check runs before the null
          // test, so a cancel is reported as CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
          if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else { // end if
            if (playlist == null) {
              Intent broadcast = new Intent();
              broadcast.setAction(ACTION_NAMESPACE + "broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The status here is whatever loadPlaylist last set, for example NOT_FOUND, STALE or
              // ERROR_LOADING, so receivers can tell why nothing was loaded.
              broadcast.putExtra(EXTRA_STATUS, this.status.name());
              broadcast.putExtra(EXTRA_FILENAME, filename);
              // Broadcasts the Intent to receivers in this application.
              broadcaster.sendBroadcast(broadcast);                     
            } else { // playlist != null 
              if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_NAMESPACE + "broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is set before the broadcast goes out, so a receiver that
                // calls getCurrentPlaylist gets the new one.
                setCurrentPlaylist(playlist);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                // Broadcasts the Intent to receivers in this application.
                broadcaster.sendBroadcast(broadcast);                     
              } // end if playlist != null 
            } // end if we finished loading
          }
        } // end if 
      } else if (ACTION_EXPAND.equals(action)) {
        // Expansion starts from the compact current playlist. It builds a full playlist from
        // string-array resources given in the intent, makes that the current playlist, and can
        // save it.
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist compact = getCurrentPlaylist();
        if (compact == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
        // The id is kept before expansion so error broadcasts can name the playlist even when
        // expansion produces none.
        String initPlaylistId = compact.id;
        Playlist playlist = null;
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
        // A save needs a filename that is not empty and the flag set. A null filename passes this
        // test, but savePlaylist then rejects it with ERROR_SAVING.
        final boolean saveExpandedPlaylist = (!("".equals(playlistFilename))) 
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        // A cancel that arrived before the work begins stops here, before any resources are read.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, compact.id);
          return;
        } else { // end if
            // Populate the tracks
            final Resources res = getResources();
            if (res != null) {
              this.playlistBuilder = new Playlist.PlaylistExpander(compact.id, compact.name);
              if (playlistBuilder != null)
              {
                // The four arrays come from the resource ids in the intent and are passed to
                // addTracks together.
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] details = res.getStringArray(descResId);
                final String[] types = res.getStringArray(typesResId);
                // Metadata is copied from the compact playlist, so the expanded playlist keeps the
                // same descriptive fields.
                playlistBuilder.description = compact.description;
                playlistBuilder.activityClassName = compact.activityClassName;
                playlistBuilder.language = compact.language;
                playlistBuilder.thumbnail = compact.thumbnail;
                playlistBuilder.category = compact.category;
                playlist = playlistBuilder.addTracks(files, titles, details, types).expand();
              }
              else
                playlist = null;
            } else { 
              playlist = null;
            }
        }
        // Cancellation is checked before the result, so an expansion cut short reports
        // CANCELLED_EXPANDING and not EXPANDED.
        if ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, initPlaylistId);              
        } else {
          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the expanded playlist, which also becomes current below.
            AudioService.onPlaylistExpanded(playlist);
          }

          if (playlist == null) {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, initPlaylistId);              
          } else { // end if 
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(ACTION_NAMESPACE + "broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the compact one as current, so a later SAVE writes
              // the full track list.
              setCurrentPlaylist(playlist);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

              // Broadcasts the Intent to receivers in this application.
              broadcaster.sendBroadcast(broadcast);                     
            } // end if
            // The save runs after the EXPANDED broadcast and reports its own outcome through
            // PLAYLIST_SAVED or ERROR.
            if (saveExpandedPlaylist) {
              savePlaylist(playlist, playlistFilename);
            }
          } // end if 
        } // end if 
        } // end if compact != null
      } else if (ACTION_SAVE.equals(action)) {
          // SAVE writes whichever playlist is current. savePlaylist handles a null playlist or
          // filename.
          setStatus(PlaylistStatus.SAVING);
          final Playlist currentPlaylist = getCurrentPlaylist();
          final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
          savePlaylist(currentPlaylist, playlistFilename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand()
      }
    } // end if 
  }
  
  /**
   * This runs on the main thread as each intent arrives, so a CANCEL takes effect even while the
   * worker thread is busy with an earlier request. The intent is still passed to super and queued,
   * and onHandleIntent ignores it when it comes up.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (  ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (this.playlistLoader != null)
          this.playlistLoader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        if (this.playlistBuilder != null)
          playlistBuilder.cancel();
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
