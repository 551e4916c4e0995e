/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. It also writes every status change to shared
 * preferences, so other components can poll it. A load reads a header through
 * Playlist.PlaylistStorage, checks the playlist's age, reads the playlist and keeps it in the
 * static currentPlaylist. Expand and save both start from currentPlaylist, so one of them only has
 * a playlist to work on after a load or a setCurrentPlaylist call. Cancel requests are caught in
 * onStartCommand on the main thread and stop whichever loader or expander the worker thread is
 * using, which is why those fields are volatile.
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

public class Audio112062_PlaylistManager extends IntentService {
  /**
   * Storage object for the load or save in progress; each load or save replaces it, and a cancel
   * or onDestroy marks it CANCELLED.
   */
  private volatile Playlist.PlaylistStorage loader;
  /**
   * Set only during an expand, so that a cancel or onDestroy can stop that expansion.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a cancel request on the main thread and read by the worker thread after a load and
   * before an expansion.
   */
  private volatile boolean cancelled;
  /**
   * Assigned in onCreate; every result goes out through it as a local broadcast, so only receivers
   * in this process get it.
   */
  private LocalBroadcastManager broadcaster;
  
  /**
   * Last status set by setStatus; broadcastError and the not-loaded broadcast send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives a single service instance and is shared with the static accessors
   * below; expand and save both read it.
   */
  private static Playlist currentPlaylist;
  
  public static final String PREFS = "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager";
  public static final String PREF_STATUS = "STATUS";
  
  /**
   * Extra keys on outgoing broadcasts; the status extra carries a PlaylistStatus name.
   */
  public static final String BROADCAST_PARAM_STATUS =
      "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.STATUS";
  public static final String BROADCAST_PARAM_FILENAME =
      "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.FILENAME";
  public static final String BROADCAST_PARAM_PLAYLIST_ID =
      "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.PLAYLIST_ID";
  
  public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
      "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
      "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
      "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
      "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String ACTION_BROADCAST_ERROR =
      "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager.broadcast.ERROR";
  
  /**
   * Request actions handled in onHandleIntent, except cancel, which takes effect in
   * onStartCommand.
   */
  private static final String ACTION_LOAD_PLAYLIST =
      "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND_PLAYLIST =
      "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE_PLAYLIST =
      "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL =
      "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager.action.CANCEL";
  
  private static final String EXTRA_FILENAME =
      "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.FILENAME";

  /**
   * When this extra is missing, a load falls back to one day.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  /**
   * The four resource ids must each name a string-array resource; a missing extra reads as 0.
   */
  private static final String EXTRA_FILES_RES_ID =
      "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.FILES_RES_ID";
  
  private static final String EXTRA_TITLES_RES_ID =
      "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.TITLES_RES_ID";
  
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  /**
   * Builds an explicit intent for this service; the caller still has to start it.
   */
  static Intent loadPlaylist(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio112062_PlaylistManager.class);
    
    intent.putExtra(EXTRA_FILENAME, filename);
    
    // A max age of 0 disables the age check
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * IntentService uses this name for its worker thread.
   */
  public Audio112062_PlaylistManager() {
    super("Audio112062_PlaylistManager");
  }
  
  /**
   * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
   * expander while the worker thread is still busy with an earlier request; the cancel intent is
   * then queued as well and ignored there.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      
      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        // Saved before any work starts, so isLoadingOrExpanding reports true while the file is
        // read.
        setStatus(PlaylistStatus.LOADING);
        
        final String filename =
            intent.getStringExtra(
                EXTRA_FILENAME);
        
        final long maxAgeMilliSecs =
            intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS,
                DateUtils.DAY_IN_MILLIS);
        
        // A null filename leaves the filename extra off the error broadcast.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
        
        // Checked after the load returns, because a cancelled load returns null without setting a
        // status; a cancel is reported here even if a playlist came back.
        if (cancelled || loader != null && loader.isCancelled() ||
            expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Stored before the broadcast is sent, so receivers that call getCurrentPlaylist get
            // the new playlist; loadPlaylist has already set FRESH.
            currentPlaylist = playlist;
            
            broadcastIntent.putExtra(
                BROADCAST_PARAM_FILENAME, filename);
            
            broadcastIntent.putExtra(
                BROADCAST_PARAM_PLAYLIST_ID, playlist.id);
            
            broadcaster.sendBroadcast(broadcastIntent);
          }
        } else {
          // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          
          broadcastIntent.putExtra(
              BROADCAST_PARAM_STATUS, status.name());
          
          broadcastIntent.putExtra(
              BROADCAST_PARAM_FILENAME, filename);
          
          broadcaster.sendBroadcast(broadcastIntent);
        }
      } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        // Taken into a local once, so a setCurrentPlaylist call during the expansion cannot change
        // its source.
        final Playlist source = currentPlaylist;
        if (source != null) {
          final String playlistId = source.id;
          
          final int filesResId =
              intent.getIntExtra(
                  EXTRA_FILES_RES_ID,
                  0);
          
          final int titlesResId =
              intent.getIntExtra(
                  EXTRA_TITLES_RES_ID,
                  0);
          
          final int descriptionsResId =
              intent.getIntExtra(
                  EXTRA_DESCRIPTIONS_RES_ID,
                  0);
          
          final int trackTypesResId =
              intent.getIntExtra(
                  EXTRA_TRACK_TYPES_RES_ID,
                  0);
          
          final String filename =
              intent.getStringExtra(
                  Audio112062_PlaylistManager.EXTRA_FILENAME);
          
          // A null filename passes the empty-string test; if the flag is set, savePlaylist then
          // rejects it and reports ERROR_SAVING.
          final boolean saveAfterExpanding =
              !"".equals(filename) &&
              intent.getBooleanExtra(Audio112062_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
          
          Playlist expandedPlaylist = null;
          
          // A cancel that came in before the expansion starts ends it here, before any resources
          // are read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          } else if (source != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Stored in the field before expansion begins, so a cancel or onDestroy can reach
              // it.
              expander =
                  new Playlist.PlaylistExpander(
                      source.id,
                      source.name);
              if (expander != null) {
                String files[] = resources.getStringArray(filesResId);
                String titles[] = resources.getStringArray(titlesResId);
                String descriptions[] = resources.getStringArray(descriptionsResId);
                String trackTypes[] = resources.getStringArray(trackTypesResId);
                // Carries the source's alternate URLs, activity class and metadata file names over
                // to the expander.
                expander.alternateFilesUrl = source.alternateFilesUrl;
                expander.activityClassName = source.activityClassName;
                expander.alternateTrackMetadataUrl = source.alternateTrackMetadataUrl;
                expander.trackMetadataFilename = source.trackMetadataFilename;
                expander.mp3SizesFilename = source.mp3SizesFilename;
                // addTracks returns the expander for chaining, and expand does the work on this
                // worker thread, where a cancel can cut it short.
                expandedPlaylist =
                    expander
                      .addTracks(files, titles, descriptions, trackTypes)
                      .expand();
              }
            }
          }
          
          // Cancellation is checked first, so a cancelled expansion is reported as cancelled even
          // if it returned a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            
            // AudioService hears about the new playlist before currentPlaylist is replaced and the
            // broadcast goes out.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            
            if (expandedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              
              currentPlaylist = expandedPlaylist;
              
              broadcastIntent.putExtra(
                  BROADCAST_PARAM_PLAYLIST_ID, expandedPlaylist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            
            // The save sets its own statuses, so the stored status ends as SAVED or ERROR_SAVING
            // rather than EXPANDED.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // No current playlist to expand, so the error broadcast carries neither a filename nor
          // an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        
        // Saves whatever currentPlaylist holds at the moment; a null playlist or an empty filename
        // ends in ERROR_SAVING.
        savePlaylist(
            currentPlaylist,
            intent.getStringExtra(
                Audio112062_PlaylistManager.EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }
  
  /**
   * Returns null on cancel, open failure, stale file, missing file or I/O error, and sets the
   * matching status on each path but cancel. The loader is stored in a field so a cancel can reach it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    loader = new Playlist.PlaylistStorage();
    if (loader != null) {
      Playlist playlist = null;
      PlaylistStatus newStatus;
      try {
        // Taken before the header is read, so the read time is not counted in the age.
        long now = System.currentTimeMillis();
        
        loader.readHeader(this, filename);
        
        if (loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if (loader.isCancelled() || loader.isFailed())
          return playlist;
        
        // With the default one-day limit of 86,400,000 ms, a file saved 90,000,000 ms ago is
        // STALE; a negative age, meaning a saved time later than now, is STALE too.
        long lastModified = loader.savedTime;
        long age = now - lastModified;
        if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        
        // FRESH is set only after the whole playlist has been read; an IOException thrown here
        // falls to the catches below.
        playlist = loader.readPlaylist(this);
        
        setStatus(PlaylistStatus.FRESH);
        
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      } catch (FileNotFoundException fnfe) {
        newStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException ioe) {
        ioe.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
      }
      // The playlist is still null here, so every exception path returns null.
      setStatus(newStatus);
      return playlist;
    }
    return null;
  }
  
  /**
   * Writes the playlist to the named file, then sets SAVED and sends PLAYLIST_SAVED. A null
   * playlist, a null or empty filename, or an IOException leads to ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      
      // Replaces the loader field; onDestroy leaves it running while the status is SAVING.
      loader = new Playlist.PlaylistStorage(playlist);
      
      if (loader == null)
        return;
      
      try {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(
            BROADCAST_PARAM_FILENAME, filename);
        
        broadcaster.sendBroadcast(broadcastIntent);
        // Returning here skips the error path below.
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Sets the volatile field, then persists the status name. commit writes synchronously on the
   * worker thread, so getStatus called anywhere right after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    
    SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
    
  }
  
  /**
   * Sends the status name from the field, so callers must call setStatus first; a null filename or
   * id is left off the broadcast.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
    broadcastIntent.putExtra(
        BROADCAST_PARAM_STATUS, status.name());
    
    if (filename != null)
      broadcastIntent.putExtra(
          BROADCAST_PARAM_FILENAME, filename);
    
    if (playlistId != null)
      broadcastIntent.putExtra(
          BROADCAST_PARAM_PLAYLIST_ID, playlistId);
    
    broadcaster.sendBroadcast(broadcastIntent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Reads the status last stored by setStatus, or UNKNOWN if none was ever stored. Being in shared
   * preferences, the value outlives the service.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status =
        PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs =
        context.getSharedPreferences(
            Audio112062_PlaylistManager.PREFS, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(Audio112062_PlaylistManager.PREF_STATUS))
      status =
          PlaylistStatus.valueOf(
              prefs.getString(
                  Audio112062_PlaylistManager.PREF_STATUS,
                  PlaylistStatus.UNKNOWN.name()));
    
    return status;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    
    return
        status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    
    return
        status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Returns the prefix, with a trailing dot, shared by the broadcast and request action strings,
   * but not by the extra keys, which lack the Audio112062 segment.
   */
  public static String getActionPrefix() {
    return
        "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager" +
        ".";
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    // Set before any onHandleIntent call, which every path that broadcasts depends on.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A loader that is pending or running is cancelled unless a save is under way, so a write is
    // not cut off halfway.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
      }
    }
    
    // An expander that is pending or running is always cancelled.
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    
    super.onDestroy();
  }
}
