/*
 * Shows a playlist of audio tracks with play, pause, stop, previous, next, seek, shuffle and
 * repeat controls, plus a per-track context menu for track info, sharing, setting a ringtone and
 * managing cached downloads. onStart binds the playback and cache services and registers three
 * local broadcast receivers, and onStop undoes all of it, so service calls are made only while the
 * reference fields are non-null. The playlist is either built at once from resource arrays or,
 * when it can be expanded, loaded or rebuilt by the playlist manager and delivered by broadcast,
 * after which it is handed to the playback service. Shuffle and repeat modes live in a private
 * preferences file and are read back on each query, so they survive restarts and override the
 * modes stored in a loaded list.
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

import com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioService.PlaybackState;
import com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Playlist.AdvanceReason;
import com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Playlist.ExpansionMode;
import com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Playlist.RepeatMode;
import com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio112062 
	extends AndromoActivity 
	implements 

		View.OnClickListener,
		TrackListAdapter.OnTrackClickListener,
		TrackListAdapter.OnTrackContextMenuListener
{
	static private boolean enabledByDefault = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached, passing "material".
	 */
	static private ParentChecker helper = new ParentChecker();

	/**
	 * Managed dialog ids: the progress dialog starts the metadata lookup in onPrepareDialog, and
	 * showTrackInfo replaces it with the info dialog once the lookup ends.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Resource id of the text shared when a track has no description; -1 until onCreate resolves
	 * it from the theme.
	 */
	int fallbackTextResId = -1;
	/**
	 * Last toolbar background reported by onToolbarSwatchReady, also painted behind the music
	 * controls.
	 */
	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string to decide when the title may be
	 * replaced.
	 */
	private String statusText;
	
	/**
	 * Set in playbackConnection when the bind completes and cleared in onDestroy; each service
	 * call checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * serviceBound becomes true only once the connection arrives, while serviceStarted is set as
	 * soon as a bind is requested; onStart binds only when both are false, so a bind under way is
	 * not repeated.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * When set, track 0 plays as soon as both the playlist and the service are available; onCreate
	 * clears it.
	 */
	private boolean playOnLoad;
	/**
	 * Index from the launching intent's "AutoPlayTrack" extra, -1 for none; played once the
	 * service connects or the list is refreshed, then reset to -1.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Bound cache service, null until cacheConnection connects and again after onStop; cache
	 * actions fall back to starting the service with an intent while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	
	/**
	 * Each receiver is non-null exactly while registered with broadcastManager: created in
	 * onStart, unregistered and cleared in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * These flags gate both the context-menu entries added in onCreateTrackContextMenu and their
	 * handling in onContextItemSelected; shareInMenu decides whether the options menu keeps its
	 * share action.
	 */
	private boolean alarmEnabled = true;
	private boolean notificationEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
		
	// track info dialog variables
	TrackInfoTask metadataTask;
	/**
	 * Inflated once in onCreateDialog and filled on each onPrepareDialog; onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Texts shown in the info dialog, saved and restored with the instance state so a recreated
	 * dialog shows the same values; trackInfoScrollY restores the description's scroll offset.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoTitle;
	String trackInfoYear;
	int trackInfoScrollY;

	/**
	 * True while the info dialog is open; the OK button and cancelling clear it, and
	 * onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being looked up; saved as a parcelable under "GettingTrackInfo" so a
	 * lookup cut off by recreation can start again.
	 */
	AudioItem pendingItem;
	
	/**
	 * The list on screen; it may be swapped for the service's own instance on connect or for the
	 * manager's list when a load or expansion broadcast arrives.
	 */
	private Playlist playlist;
	/**
	 * Compared with a live stream's uri by isDifferentFromLast; when they match, no stream lookup
	 * runs and the dialog shows without stream metadata. Saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	
	/**
	 * Whether the resource arrays describe a list the playlist manager must build; this decides
	 * between loading through the manager and building in place, and whether onStop saves.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * View references are looked up lazily by the setters; onStop clears trackTitleView and
	 * seekBar so they are found again after a restart.
	 */
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Full-strength icon and text color, and the dimmed tint used for inactive mode indicators;
	 * applyThemeColors replaces both defaults.
	 */
	private int iconColor = 0xdfffffff;
	private int iconTintColor = 0xdfffffff;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Ringtone request waiting on a permission: the action code (1 ringtone, 2 notification, 3
	 * alarm) and the track index, both -1 when nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Cache reconciliation task started when the cache service connects; cancelled in onStop.
	 */
	private PlaylistCacheTask cacheTask;
	/**
	 * Local broadcasts only; obtained in onCreate, before onStart registers the receivers with it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * A single Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing after it.
	 */
	private Toast toast = null;
	/**
	 * refreshItem is the menu entry whose action view shows progress; refreshPending remembers a
	 * progress request made before the menu existed; needRefresh keeps the refresh entry in the
	 * menu at all.
	 */
	private MenuItem refreshItem;
	private boolean refreshPending;
	private boolean needRefresh;

	/**
	 * Set while the blinker has the current-time label hidden.
	 */
	private boolean timeHidden = false;

	// cache list
	private MediaLoader cacheLoader;
	/**
	 * Display rotation read in onCreate, -1 when no display was available.
	 */
	private int rotation = -1;

	// toggles the current time label while playback is paused
	private BlinkController timeBlinker = new BlinkController( new Runnable()
	{
		@Override
		public final void run()
		{
			// The label flips each tick; resetTimeBlink leaves it visible.
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility( timeHidden ? View.VISIBLE : View.INVISIBLE );
				timeHidden = !timeHidden;
			}
		}
	});

	// updates the seek bar once a second while playing
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reschedules itself every 1000 ms only while the service reports playing, so the
			// updates stop on their own after a pause or stop; a position of -1 means the service
			// has none, and the label then shows 0:00.
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int position = audioService.getCurrentPosition();

					if ( position != -1 )
					{
						seekBar.setProgress( position );
						setTimeCurrent( TimeFormatter.format( position ) );
					}
					else
					{
						seekBar.setProgress( position );
						setTimeCurrent( "0:00" );
					}

					if ( audioService.isPlaying() )
						seekBar.postDelayed( progressRunnable, 1000L );
				}
			}
		}
	};

	// helpers
	final private Handler handler = new Handler();

	/**
	 * Builds the share text for one track from its title and tags, then formats it with the
	 * listening_to string. Tags in brackets follow the title in album, artist, year order,
	 * separated by commas: title "T", artist "R", no album or year gives "T (R)". A remote item
	 * also gets its uri after a space. With no title the uri alone is used, and a null item or one
	 * with neither gives an empty description, which is still passed to the format string.
	 */
	private String describeItem( AudioItem item )
	{
		String itemDescription = "";
		
        if ( item != null )
        {
            String title = item.title;
            
            if ( title != null && title.length() > 0 )
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                
                if ( hasAlbum || hasArtist || hasYear )
                {
                    String em = title + " (";
                    
                    if ( hasAlbum )
                    {
                        em += album;
                        if ( hasArtist )
                            em += ", " + artist;
                        if ( hasYear )
                            em += ", " + year;
                    }
                    else if ( !hasArtist )
                    {
                        if ( hasYear )
                            em +=  year;
                    }
                    else
                    {
                        em += artist;
                        if ( hasYear )
                            em += ", " + year;
                    }
                    
                    em += ")";
                    title = em;
                }

                if ( item.isRemote() )
                {
                    // append the source text
                    if ( title.length() > 0 )
                        title += " ";
                    title += item.uri;
                }
				
                itemDescription = title;
            }
            else if ( item.uri != null && item.uri.length() > 0 )
            {
                itemDescription = item.uri;
            }
        }

        return getString( R.string.listening_to, itemDescription);
	}

	// overrides
	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of this screen's parent activities, taken from a resource array.
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio112062_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return (helper.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// return from the write settings screen
		if ( requestCode == 50 )
		{
			// Request code 50 is the one requestWriteSettingsPermission starts the settings screen
			// with. If the permission is now held and a ringtone request is pending, it resumes
			// with the stored action code and track; otherwise the pending request is dropped.
			if (canWriteSettings())
			{
				if ( permissionRequestCode != -1 && pendingTrackIndex != -1 )
				{
					setRingtoneWithPermission( permissionRequestCode, pendingTrackIndex );
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles taps on the transport buttons and the two mode indicators. Play, pause and stop are
	 * sent to the playback service as start intents carrying its action strings, so nothing
	 * happens while it is not bound. Previous and next go to the service only when it holds this
	 * list; otherwise they just move this list's current index and redraw the rows so the
	 * highlight follows.
	 */
	@Override
	public void onClick( View v )
	{
		if (v != null)
		{
			int id = v.getId();
			
			if ( id == R.id.play )
			{
				if ( audioService != null )
				{
					// The service is given this list before the intent so the play action works on
					// it, starting from position 0 at the list's current index (0 when there is no
					// list).
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;

					Intent playAudioIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					
					int trackIndex = 0;
					
					if ( playlist != null )
						trackIndex = playlist.getCurrentIndex();

					playAudioIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TRACK_INDEX", trackIndex );
					playAudioIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYER_TYPE", 0 );
					startService( playAudioIntent );

					String analyticsEventName = analyticsEventName();
					String analyticsEventScreenName = getActivityTitleForAnalytics();
				}
			}
			else if ( id == R.id.pause )
			{
				if ( audioService != null )
				{
					Intent pauseAudioIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ); 
					startService( pauseAudioIntent );
				}
			}
			else if ( id == R.id.stop )
			{
				if ( audioService != null )
				{
					Intent stopAudioIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() ); 
					startService( stopAudioIntent );
				}
			}
			else if ( id == R.id.prev )
			{
				if ( isPlayingCurrentPlaylist() )
				{
					Intent prevAudioIntent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ); 
					startService( prevAudioIntent );
				}
				else
				{
					if ( playlist != null )
					{
						playlist.previous();
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
			else if ( id == R.id.next )
			{
				if ( isPlayingCurrentPlaylist() )
				{
					Intent nextAudioIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() ); 
					startService( nextAudioIntent );
				}
				else
				{
					if ( playlist != null )
					{
						playlist.next( AdvanceReason.MANUAL );
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
			else if ( id == R.id.indicator_shuffle)
			{
				if ( getShuffleMode() == ShuffleMode.SEQUENTIAL )
					setShuffleMode( ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				else
					setShuffleMode( ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
			else if ( id == R.id.indicator_repeat)
			{
				// Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF, with a toast naming the new mode.
				RepeatMode mode = getRepeatMode();
				
				switch (mode)
				{
					case OFF:
						setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					
					case ONE_TRACK:
						setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
	
					case ALL_TRACKS:
						setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
					
					default:
		    			break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// Context items carry the track index as their id and the action as their group id, as
		// added in onCreateTrackContextMenu; an id of -1 belongs to no track and goes to the
		// superclass.
		int trackIndex = item.getItemId();

		if ( trackIndex == -1 )
		{
			return super.onContextItemSelected( item );
		}

		// The group id selects the action. Groups 1 to 3 set a ringtone, notification sound or
		// alarm sound: with write-settings access they go on to the storage-permission check,
		// otherwise the user is first sent to the system settings screen; the group id doubles as
		// the permission request code that onRequestPermissionsResult maps back to a
		// RingtoneManager type.
		switch ( item.getGroupId() )
		{
			case 1:
				if ( ringtoneEnabled )
				{
					if ( canWriteSettings() )
					{
						setRingtoneWithPermission( 1, trackIndex );
					}
					else
					{
						requestWriteSettingsPermission( 1, trackIndex );
					}
				}
				break;

			case 2:
				if ( notificationEnabled )
				{
					if ( canWriteSettings() )
					{
						setRingtoneWithPermission( 2, trackIndex );
					}
					else
					{
						requestWriteSettingsPermission( 2, trackIndex );
					}
				}
				break;

			case 3:
				if ( alarmEnabled )
				{
					if ( canWriteSettings() )
					{
						setRingtoneWithPermission( 3, trackIndex );
					}
					else
					{
						requestWriteSettingsPermission( 3, trackIndex );
					}
				}
				break;

			// Shares the track's description as an ACTION_SEND plain-text intent; a missing list
			// or item only shows an error toast.
			case 4:
				if ( shareEnabled )
				{
					Intent intent = null;

					if ( playlist != null )
					{
						AudioItem actualItem = playlist.getItem( trackIndex );

						if ( actualItem != null )
						{
							String description = describeItem( actualItem );

							if ( description.length() == 0 )
								description = getString( R.string.listening_to, ThemeResolver.getFallbackText( this, fallbackTextResId ) );

							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, description );
						}
						else
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();				
					}
					else
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

					if ( intent != null )
					{
						startActivity( intent );
					}
				}
				break;
												
			// Stores the item and opens the progress dialog; the lookup itself starts in
			// onPrepareDialog, which reads pendingItem.
			case 6:
				if ( playlist != null )
				{
					AudioItem actualItem = playlist.getItem( trackIndex );
					
					if ( actualItem != null )
					{
					    boolean isLive = actualItem.type.isLiveStream();

						// pendingItem must be stored before showDialog, because onPrepareDialog
						// reads it to start the metadata fetch.
						pendingItem = actualItem;
						showDialog( DIALOG_GETTING_TRACK_INFO );
					}
				}
				break;

			// Downloads a cacheable, non-live track and plays it when done. The play intent, with
			// the track index, playlist id, manager prefix and optional title, is wrapped in a
			// PendingIntent for the service and handed to the cache service as the action to fire
			// on success; a second PendingIntent that reloads the saved list rides along inside
			// it. Each PendingIntent gets a fresh request code from RequestCodeGenerator so one
			// track's intent does not replace another's extras.
			case 11:
            {
                if ( playlist != null )
                {
                    AudioItem actualItem = playlist.getItem( trackIndex );
                    
                    if ( actualItem != null && actualItem.isCacheable() && !actualItem.type.isLiveStream() )
                    {
                        int onDemandIntentCode = RequestCodeGenerator.next();
                        Playlist playlist = this.playlist;
                        String itemTitle = actualItem.title;
                        Intent onDemandIntent = new Intent( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.audio.action.PLAY", null, this, AudioService.class );
                        
                        onDemandIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TRACK_INDEX", trackIndex );
                        onDemandIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYER_TYPE", 0 );

                        if ( playlist != null )
                            onDemandIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYLIST_ID", playlist.id );
                        
                        onDemandIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYLIST_MANAGER_PREFIX", Audio112062_PlaylistManager.getActionPrefix() );
                        
                        if ( itemTitle != null && !itemTitle.isEmpty() )
                        {
                            onDemandIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TITLE", itemTitle );
                        }

                        Intent loadIntent = Audio112062_PlaylistManager.loadPlaylist( this, "Audio112062_playlist.json" );
                        PendingIntent playlistLoadPendingIntent = 
                            PendingIntent.getService( this, RequestCodeGenerator.next(), loadIntent, 0 );
                        
                        onDemandIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent );
                        PendingIntent downloadSucceededPendingIntent = 
                            PendingIntent.getService( this, onDemandIntentCode, onDemandIntent, 0 );
                        
                        // A bound cache service is called directly; otherwise the cache service is
                        // started with a DOWNLOAD intent carrying the same uri, autoplay flag and
                        // success intent.
                        if ( downloadSucceededPendingIntent != null )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.download( actualItem.uri, false, true, downloadSucceededPendingIntent );
                            }
                            else
                            {
                                Intent cacheIntent = new Intent( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.action.DOWNLOAD", 
                                    null,
                                    getApplicationContext(), AudioCacheService.class );
                                
                                cacheIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI", actualItem.uri );
                                cacheIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUTOPLAY", true );
                                cacheIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUTOPLAY_INTENT", downloadSucceededPendingIntent );
                                startService( cacheIntent );
                            }
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                            return true;
                        }
                        
                        String analyticsEventName = analyticsEventName();
                        String analyticsEventScreenName = getActivityTitleForAnalytics();
                        
                        return true;
                    }
                }
            }
            break;
            
			// Same checks as group 11 but downloads without playing afterwards, through the bound
			// service or a DOWNLOAD intent with AUTOPLAY false.
			case 12:
            {
                if ( playlist != null )
                {
                    AudioItem actualItem = playlist.getItem( trackIndex );
                    
                    if ( actualItem != null && actualItem.isCacheable() && !actualItem.type.isLiveStream() )
                    {
                        if ( cacheService != null )
                        {
                            cacheService.download( actualItem.uri );
                        }
                        else
                        {
    						Intent cacheIntent = new Intent( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.action.DOWNLOAD", 
    								null,
    								getApplicationContext(), AudioCacheService.class );
    						
    						cacheIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI", actualItem.uri );
    						cacheIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.AUTOPLAY", false );
    						startService( cacheIntent );
                        }

                        return true;
                    }
                }
            }
            break;
            
			// Cancelling needs the bound service; without it the item falls through to the final
			// return true.
			case 13:
            {
                if ( playlist != null && cacheService != null )
                {
                    AudioItem actualItem = playlist.getItem( trackIndex );
                    
                    if ( actualItem != null )
                    {
                        cacheService.cancelDownload( actualItem.uri );
                        return true;
                    }
                }
            }
            break;
            
			// Groups 14 and 15 both play the track at once and always count as handled.
			case 14:
			case 15:
			{
				playTrack( trackIndex );

				String analyticsEventName = analyticsEventName();
				String analyticsEventScreenName = getActivityTitleForAnalytics();
			}
			return true;

			case 16:
            {
                if ( audioService != null && playlist != null )
                {
                    // Pause and stop act only when the service holds this same list and the index
                    // is its current track; both also turn off auto-play.
                    boolean isSameList = playlist.isSamePlaylist( audioService.getPlaylist() );
 
                    if ( isSameList && playlist.isCurrentIndex( trackIndex ) )
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart( false );
                        Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                        startService( intent );
                        return true;
                    }
                }
            }
            break;
            
            case 17:
            {
                if ( audioService != null && playlist != null )
                {
                    boolean isSameList = playlist.isSamePlaylist( audioService.getPlaylist() );

                    if ( isSameList && playlist.isCurrentIndex( trackIndex ) )
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart( false );
                        Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                        startService( intent );
                        return true;
                    }
                }
            }
            break;
            
            case 18:
            {
                if ( audioService != null && playlist != null )
                {
                    // count records whether anything was rewound or had its stored position
                    // reset; the rows are redrawn only then.
                    int count = 0;
                    boolean isSameList = playlist.isSamePlaylist( audioService.getPlaylist() );
 
                    if ( isSameList && playlist.isCurrentIndex( trackIndex ) )
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart( false );
                        // For this list the service seeks to the start and the item's stored
                        // cache position is set to 0.
                        audioService.seekTo( 0 );
                        
                        if ( cacheService != null )
                            cacheService.setPosition( playlist.getTrackUri( trackIndex ), 0 );

                        count++;
                    }
                    else if ( cacheService != null )
                    {
                        cacheService.setPosition( playlist.getTrackUri( trackIndex ), 0 );
                        count++;
                    }
                    
                    if ( count > 0 )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
							
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;

            // Asks the cache service to delete the track's uri, directly when bound or by starting
            // it with a DELETE intent.
            case 19:
            {
                if ( playlist != null )
                {
                    AudioItem actualItem = playlist.getItem( trackIndex );
                    
                    if ( actualItem != null )
                    {
                        if ( cacheService != null)
                        {
                            cacheService.delete( actualItem.uri );
                        }
                        else
                        {
    						Intent cacheIntent = new Intent( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioCache.action.DELETE", 
    								null,
    								getApplicationContext(), AudioCacheService.class );
    						
    						cacheIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.FROM_URI", actualItem.uri );
    						startService( cacheIntent );
                        }

                        return true;
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected( item );
		}

		// Each group that breaks, including those whose checks failed and did nothing, reports the
		// item as handled; only ids of -1 and unknown groups reach the superclass.
		return true;
	}

	/**
	 * Inflates the music controls, wires the buttons, restores saved dialog and refresh state,
	 * reads the auto-play extra, then picks how the playlist is obtained: an expandable list goes
	 * through the playlist manager and arrives later by broadcast, a fixed list is built from the
	 * resource arrays at once. The layout must contain the recycler view, which is used without a
	 * null check; the other views are optional.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio112062_activity_title );

		// inflate the music controls into the stub
		ViewStub progressStub = (ViewStub)findViewById( R.id.music_controls );
		
		if ( progressStub != null )
		{
			progressStub.setLayoutResource( R.layout.music_controls );
			// With View.NO_ID the inflated root keeps the id from its own layout.
			progressStub.setInflatedId( View.NO_ID );
			View progressView = progressStub.inflate();
			
			if ( progressView == null )
			{
				// inflation failed, hide the stub
				progressStub.setVisibility( View.GONE );
			}
		}

		if ( playButton == null )
			playButton = (ImageButton)findViewById( R.id.play );
		
		if ( playButton != null )
			playButton.setOnClickListener( this );
		
		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById( R.id.pause );
		
		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );
		
		ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
		
		if ( prevButton != null )
			prevButton.setOnClickListener( this );

		ImageButton nextButton = (ImageButton)findViewById( R.id.next );
		
		if ( nextButton != null )
			nextButton.setOnClickListener( this );

		ImageButton shuffleIndicator = (ImageButton)findViewById( R.id.indicator_shuffle );
		
		if ( shuffleIndicator != null )
			shuffleIndicator.setOnClickListener( this );

		ImageButton repeatIndicator = (ImageButton)findViewById( R.id.indicator_repeat );
		
		if ( repeatIndicator != null )
			repeatIndicator.setOnClickListener( this );

		recyclerView = (RecyclerView)findViewById( R.id.recycler );

        recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );
                
        // -1 marks the fallback text resource as not yet resolved.
        if ( fallbackTextResId == -1 )
			fallbackTextResId = ThemeResolver.getFallbackTextRes( this );

		boolean gettingTrackInfo;

		// are we restoring?
		if ( savedInstanceState != null )
		{
			// Keys here must match those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			AudioItem savedPendingItem = savedInstanceState.getParcelable( "GettingTrackInfo");
			
			// A saved pending item means a lookup was under way; it is kept so the restored
			// progress dialog can start it again, and it also lifts the load age limit below.
			if ( savedPendingItem != null )
			{
				pendingItem = savedPendingItem;
				gettingTrackInfo = true;
			}
			else
				gettingTrackInfo = false;

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			
			// A restored status line is shown at once rather than waiting for the service.
			if ( statusText != null )
				setTrackTitle( statusText );
			
			refreshPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		else
		{
			gettingTrackInfo = false;
		}

		Intent callIntent = getIntent();

		if ( callIntent != null )
        {
			// Track to play once the service and list are ready; -1 when the extra is absent.
			autoPlayTrack = callIntent.getIntExtra( "AutoPlayTrack", -1 );
			boolean fromNotification = callIntent.getBooleanExtra( "fromNotification", false );
        }

		playOnLoad = false;
		
		// only build or load the playlist when the manager is not busy with it
		if ( !Audio112062_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			// An expandable list needs the manager; needRefresh also keeps the refresh menu entry
			// for it.
			playlistExpandable = Playlist.isExpandable( this, 
					R.array.Audio112062_track_types,
					R.array.Audio112062_track_files );

			if ( playlistExpandable )
			{
				needRefresh = true;

				// load asynchronously; ignore the age limit while track info is shown or being fetched
				loadPlaylist( 
						( !showingTrackInfo && !gettingTrackInfo ) ? DateUtils.DAY_IN_MILLIS : 0L );
			}
			else
			{
				// A fixed list is built synchronously from the four resource arrays with the
				// stored modes, then shown by refreshList, which may also start auto-play if the
				// service is already bound.
				Playlist.Builder builder = new Playlist.Builder( this );
				// expandPlaylist uses the same playlist id and activity class, so both builders
				// describe the same list.
				builder.playlistId = "Audio112062/playlist_563895_341420_112062";
				Playlist.Builder resourceBuilder = builder
					.fromResources( this,
							R.array.Audio112062_track_files,
							R.array.Audio112062_track_titles,
							R.array.Audio112062_track_descriptions,
							R.array.Audio112062_track_types );
				resourceBuilder.expansionMode = ExpansionMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();
				
				refreshList();
			}
		}
		else
		{
			// the playlist manager is busy with our playlist; it will be delivered by broadcast
			if ( savedInstanceState == null )
				needRefresh = playlistExpandable = Playlist.isExpandable( this, 
					R.array.Audio112062_track_types,
					R.array.Audio112062_track_files );

			// An expansion already under way shows progress; if the menu is not built yet,
			// refreshPending defers it.
			if ( Audio112062_PlaylistManager.isExpanding( this ) )
			{
				updateRefreshProgress();
			}
		}

		// Volume keys then change the music stream on this screen.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
		AdBannerLoader.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

		Display display = ((WindowManager)getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
		
		if ( display != null )
			rotation = display.getRotation();
		
		// -1 asks applyThemeColors to take the icon color from the toolbar theme rather than from
		// a swatch.
		applyThemeColors( -1 );
	}

	/**
	 * The info dialog is a plain alert around the inflated track-info view, filled in
	 * onPrepareDialog; both ways of closing it clear showingTrackInfo. The progress dialog is
	 * indeterminate and, when cancelled during a lookup, cancels the task, drops the item and
	 * removes the dialog so the next showDialog builds and prepares a new one.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch ( id )
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from( this );
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder( this )
					.setCancelable( true )
					.setView( trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick( DialogInterface dialog, int which )
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
		 					@Override
							public void onCancel( DialogInterface dialog )
		 					{
		 						showingTrackInfo = false;
							}
		 			})
					.create();

            case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog( this );
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() 
					{
		 					@Override
							public void onCancel( DialogInterface arg0 )
		 					{
		 						if ( metadataTask != null)
		 						{
		 							metadataTask.cancel( true );
			 						metadataTask = null;
			 						pendingItem = null;
									removeDialog( DIALOG_GETTING_TRACK_INFO );
		 						}
							}
					});
            	return progressDialog;
		}

		return super.onCreateDialog( id );
	}

	/**
	 * Keeps the share entry as an always-shown action with its icon when shareInMenu is set and
	 * removes it otherwise. The refresh entry stays only when needRefresh is set; a progress
	 * request made before the menu existed is applied now that refreshItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		if ( shareInMenu )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

			    if ( shareItem != null )
			    {
			        shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				    shareItem.setIcon( R.drawable.ic_share_black_24dp );
			    }
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}
		
		if ( needRefresh )
		{
			refreshItem = menu.findItem( R.id.refresh );
			
			if ( refreshPending )
			{
				updateRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdBannerLoader.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
	}

	/**
	 * Cancels any lookup and drops the service reference; the binding itself is released in
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel( true );
			metadataTask = null;
		}
		
		pendingItem = null;
		
		audioService = null;

		super.onDestroy();
	}

	@Override
    public boolean onOptionsItemSelected( MenuItem item )
	{
		// Items not handled here, and the shuffle items, which set ret to false after acting, are
		// also passed to the superclass. Refresh stores the list state and asks the manager to
		// rebuild the list; repeat items need a list and otherwise go to the superclass.
		boolean ret = true;
		
		// Handle item selection
		switch ( item.getItemId() )
		{
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
	            break;

			case R.id.refresh:
			{
				// ask the playlist manager to rebuild the playlist
				savePlaylistState();
				expandPlaylist();

				String analyticsEventName = analyticsEventName();
				String analyticsEventScreenName = getActivityTitleForAnalytics();
			}
            break;
            
			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					setRepeatMode( RepeatMode.ALL_TRACKS, null );
				}
				else
					ret = false;
				break;
				
			case R.id.repeat_mode_off:
				if ( playlist != null )
				{
					setRepeatMode( RepeatMode.OFF, null );
				}
				else
					ret = false;
				break;
				
			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					setRepeatMode( RepeatMode.ONE_TRACK, null );
				}
				else
					ret = false;
				break;
				
			case R.id.share:
			{
				// The share text comes from the service when it has a prepared track, unless its
				// now-playing text is empty or the no_track placeholder; a remote track adds its
				// uri, so "T" with uri "u" gives the listening_to text for "T" followed by " u".
				// Without a prepared track the list's current item is described, and an empty
				// result falls back to the theme's text.
				String description = "";
				
				if ( audioService != null && audioService.isPrepared() )
				{
					String title = audioService.getNowPlayingText();

					if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
						description = getString( R.string.listening_to, title );

					AudioItem currentItem = audioService.getCurrentItem();
					
					if ( currentItem != null && currentItem.isRemote() )
					{
						if ( description.length() > 0 )
							description += " ";
						description += currentItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					description = describeItem( playlist.getCurrentItem() );
				}
				
				if ( description.length() == 0 )
					description = getString( R.string.listening_to, ThemeResolver.getFallbackText( this, fallbackTextResId ) );
	
	            Intent intent = new Intent( Intent.ACTION_SEND );
	            intent.setType( "text/plain" );
	            intent.putExtra( Intent.EXTRA_TEXT, description );
	            startActivity( intent );
			}
            break;

			case R.id.shuffle_mode_off:
				setShuffleMode( ShuffleMode.SEQUENTIAL, null );
				ret = false;
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode( ShuffleMode.SHUFFLE, null );
				ret = false;
				break;
			
			case R.id.stop:
				if ( audioService != null )
				{
					Intent stopAudioIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() ); 
					startService( stopAudioIntent );
				}
                break;
				
			default:
				ret = false;
        }
		
		if ( !ret )
			ret = super.onOptionsItemSelected( item );

        return ret;
    }

	/**
	 * Stores scroll position and current track each time the activity leaves the foreground, so
	 * refreshList can scroll back later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		savePlaylistState();
		
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog d )
	{
		// Fills the info dialog from the trackInfo fields, and for the progress dialog starts the
		// lookup for pendingItem. Artist, album, year, stream status and description each show
		// their heading, divider line and text only when the text is non-empty, and hide all three
		// otherwise; the title always shows, with the track_has_no_title string standing in for an
		// empty one.
		super.onPrepareDialog( id, d );
		
		TextView tv;

		switch ( id )
		{
			case DIALOG_TRACK_INFO:
				if ( showingTrackInfo && trackInfoView != null )
				{
					tv = (TextView)trackInfoView.findViewById( R.id.title_text );
					
					if ( tv != null )
						tv.setText( ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) ?
										trackInfoTitle : getString( R.string.track_has_no_title ) );

					View heading = trackInfoView.findViewById( R.id.artist_heading );
					View line = trackInfoView.findViewById( R.id.artist_line );
					tv = (TextView)trackInfoView.findViewById( R.id.artist_text );

					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
					{
						if ( heading != null )
							heading.setVisibility( View.VISIBLE );
						
						if ( line != null )
							line.setVisibility( View.VISIBLE );

						if ( tv != null)
						{
							tv.setText( trackInfoArtist );
							tv.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( heading != null )
							heading.setVisibility( View.GONE );

						if ( line != null )
							line.setVisibility( View.GONE );

						if ( tv != null )
							tv.setVisibility( View.GONE );
					}
					
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);

					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
					{
						if ( heading != null )
							heading.setVisibility( View.VISIBLE );
						
						if ( line != null )
							line.setVisibility( View.VISIBLE );

						if ( tv != null )
						{
							tv.setText( trackInfoAlbum );
							tv.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( heading != null )
							heading.setVisibility( View.GONE );

						if ( line != null )
							line.setVisibility( View.GONE );

						if ( tv != null )
							tv.setVisibility( View.GONE );
					}
					
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);

					if ( trackInfoYear != null && trackInfoYear.length() > 0 )
					{
						if ( heading != null )
							heading.setVisibility( View.VISIBLE );
						
						if ( line != null )
							line.setVisibility( View.VISIBLE );

						if ( tv != null )
						{
							tv.setText( trackInfoYear );
							tv.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( heading != null )
							heading.setVisibility( View.GONE );

						if ( line != null )
							line.setVisibility( View.GONE );

						if ( tv != null )
							tv.setVisibility( View.GONE );
					}
					
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
					{
						if ( heading != null )
							heading.setVisibility( View.VISIBLE );
						
						if ( line != null )
							line.setVisibility( View.VISIBLE );

						if ( tv != null )
						{
							tv.setText( trackInfoShoutcast );
							tv.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( heading != null )
							heading.setVisibility( View.GONE );

						if ( line != null )
							line.setVisibility( View.GONE );

						if ( tv != null )
							tv.setVisibility( View.GONE );
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);

					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
					{
						if ( heading != null )
							heading.setVisibility( View.VISIBLE );
						
						if ( line != null )
							line.setVisibility( View.VISIBLE );

						if ( tv != null )
						{
							tv.setText( trackInfoDescription );
							tv.setVisibility( View.VISIBLE );

							// The scroll is posted so it runs after the dialog has laid out the
							// description text.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
							
							if ( scrollView != null )
								scrollView.post( new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								});
						}
					}
					else
					{
						if ( heading != null )
							heading.setVisibility( View.GONE );

						if ( line != null )
							line.setVisibility( View.GONE );

						if ( tv != null )
							tv.setVisibility( View.GONE );
					}
				}
			break;
				
			// Picks the lookup by item type. A live stream runs StreamInfoTask on its uri unless
			// the uri matches lastBadHtml, in which case the info shows at once with empty
			// metadata. An asset runs AssetInfoTask on a descriptor opened from the asset folder,
			// and any other item runs LocalInfoTask on its uri. The chosen task is stored in
			// metadataTask so cancelling the dialog can stop it.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingItem;
				
				if ( item != null)
				{
					if ( item.type.isLiveStream() )
					{
						if ( isDifferentFromLast( item.uri ) )
						{
							pendingItem = item;

							StreamInfoTask task = new StreamInfoTask( new Audio112062_MediaListener( this, item ) );

							metadataTask = task;
							task.execute( item.uri );
						}
						else
							showTrackInfo( item, TrackMetadata.empty() );
					}
					else
					{
						pendingItem = item;
		
						if ( item.isAsset() )
						{
							AssetInfoTask task = new AssetInfoTask( new Audio112062_TrackInfoLoadListener( this, item ) );
			
							metadataTask = task;
							
							try
							{
								// With an asset folder "audio" and uri "a.mp3" the path opened is
								// "audio/a.mp3"; a null or empty folder leaves the uri as is.
								String path = item.uri;
								String folder = playlist.assetFolder;

								if ( folder != null && !"".equals( folder ) )
									path = folder + "/" + path;

								// openFd throws for an asset it cannot open as a descriptor, which
								// the catch below handles.
								task.execute( getAssets().openFd( path ) );
							}
							catch ( IOException e )
							{
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								
								// On an unreadable asset, removing the dialog and showing the info
								// are posted to run after this prepare call returns; the fallback
								// shows only the title and description.
								if ( handler != null)
								{
									handler.post( new Audio112062_TrackInfoFallback( this, item ) );
								}
							}
						}
						else
						{
							LocalInfoTask task = new LocalInfoTask( new Audio112062_TrackInfoLoadListener( this, item ) );
			
							metadataTask = task;
							task.execute( item.uri );
						}
					}
				}
				else
				{
					// With no pending item, as after a restore, the progress dialog is closed on
					// the next loop pass and the failure is reported.
					if ( handler != null )
					{
						handler.post( new Audio112062_ToastRunnable( this ) );
					}
				}
			break;
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * is about to show; any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// mark the checked shuffle and repeat entries
		MenuItem mi = menu.findItem( R.id.shuffle_mode );

		if ( mi != null )
		{
			SubMenu sm = mi.getSubMenu();
			
			if ( sm != null )
			{
				ShuffleMode mode = getShuffleMode();
				mi = sm.findItem( mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );

				if ( mi != null )
				{
					mi.setChecked( true );
				}
			}
		}
		
		mi = menu.findItem( R.id.repeat_mode );

		if ( mi != null )
		{
			SubMenu sm = mi.getSubMenu();
			
			if ( sm != null )
			{
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				
				switch ( mode )
				{
					case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

					case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
					
					default:
					break;
				}

				mi = sm.findItem( id );

				if ( mi != null )
				{
					mi.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults )
    {
        int saveTrackIndex;
        
        switch ( requestCode )
        {
            // Request codes 1, 2 and 3 come from setRingtoneWithPermission and stand for ringtone,
            // notification sound and alarm, which map to the RingtoneManager types.
            case 1:
                // an empty result array means the request was cancelled
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    // pendingTrackIndex still holds the track stored by setRingtoneWithPermission
                    // before it asked.
                    saveTrackIndex = pendingTrackIndex;
                    setRingtoneFromItem( saveTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }

                break;

            case 2:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    saveTrackIndex = pendingTrackIndex;
                    setRingtoneFromItem( saveTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }

                break;

            case 3:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    saveTrackIndex = pendingTrackIndex;
                    setRingtoneFromItem( saveTrackIndex, RingtoneManager.TYPE_ALARM );
                }

                break;

            default:
            	super.onRequestPermissionsResult( requestCode, permissions, grantResults );

            	break;
        }

        // The pending request is cleared after every result, granted or not, and after codes
        // passed to the superclass.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to the screen an expandable list is refreshed according to the manager's
		// status: EXPANDED starts a new expansion, SAVED loads the saved copy with a one-day age
		// limit, and any other status leaves it alone.
		if ( playlistExpandable )
		{
			AdBannerLoader.reset();
			
			PlaylistStatus status = Audio112062_PlaylistManager.getStatus( this );
			
			if ( status == PlaylistStatus.EXPANDED )
			// start update process
				expandPlaylist();
			else if ( status == PlaylistStatus.SAVED )
				loadPlaylist( DateUtils.DAY_IN_MILLIS );
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is under way; onPause clears the mark.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		// Writes the keys onCreate reads back. The description scroll offset is read from the live
		// dialog and saved only while the info dialog is open; otherwise onCreate falls back to 0.
		super.onSaveInstanceState( savedInstanceState );

		if ( pendingItem != null )
		{
			savedInstanceState.putParcelable( "GettingTrackInfo", pendingItem );
		}

		savedInstanceState.putString( "LastBad7Html", lastBadHtml );
		savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		
		if ( showingTrackInfo && trackInfoView != null )
		{
			View v = trackInfoView.findViewById( R.id.scrollview );
			
			if ( v != null )
			{
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
		savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
		savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
		savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
		savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );
		savedInstanceState.putBoolean( "StartProgressWhenActionReady", refreshPending );
		savedInstanceState.putBoolean( "NeedRefreshAction", needRefresh );
		savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		
		savedInstanceState.putString( "StatusText", statusText );
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Reads the player type, then binds the playback service with its START action unless a
		// bind exists or is under way, binds the cache service, registers the playback, ringtone
		// and playlist-manager receivers, and brings the seek bar in line with the service. All of
		// these are undone in onStop, so each visible period holds one bind and one registration
		// of each.
		streamType = PodcastPreferences.getPlayerType( this );
		
		if ( !serviceBound && !serviceStarted )
		{
			serviceStarted = true;
			Intent intent = new Intent( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYER_TYPE", 0 );
			bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
		}

		// The cache menu items call the cache service; it is unbound in onStop.
		if ( !cacheBound )
			cacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );

		if ( audioServiceReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.STATE_CHANGED" );

			intentFilter.addAction( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			audioServiceReceiver = new AudioServiceReceiver();
		
			if ( audioServiceReceiver != null )
			{
				broadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
			}
		}
		
		if ( ringtoneReceiver == null )
		{
			IntentFilter ringtoneIntentFilter = new IntentFilter( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.RINGTONE_SET" );

			ringtoneIntentFilter.addAction( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.ERROR" );
			ringtoneIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			ringtoneReceiver = new SetRingtoneReceiver();
		
			if ( ringtoneReceiver != null )
			{
				broadcastManager.registerReceiver( ringtoneReceiver, ringtoneIntentFilter );
			}
		}

		if ( playlistReceiver == null )
		{
			IntentFilter playlistIntentFilter = new IntentFilter( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager.broadcast.PLAYLIST_LOADED" );

			playlistIntentFilter.addAction( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			playlistIntentFilter.addAction( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			playlistIntentFilter.addAction( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			playlistIntentFilter.addAction( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager.broadcast.ERROR" );
			
			playlistIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistReceiver = new PlaylistManagerReceiver();
		
			if ( playlistReceiver != null )
			{
				broadcastManager.registerReceiver( playlistReceiver, playlistIntentFilter );
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		// Saves an expandable list unless the manager is already saving or expanding it, cancels
		// the cache task, releases both bindings and all three receivers, drops the cached title
		// and seek bar views, and stops the refresh progress.
		super.onStop();

		// save unless the playlist manager is already saving or expanding
		if ( playlistExpandable && !Audio112062_PlaylistManager.isSavingOrExpanding( this ) )
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel( true );
			cacheTask = null;
		}
		
		// Clearing serviceStarted too lets the next onStart bind again. A bind still under way, or
		// a disconnected service, is unbound too.
		if ( serviceBound || serviceStarted )
		{
			unbindService( playbackConnection );
			serviceBound = false;
			serviceStarted = false;
		}

		if ( cacheBound || cacheService != null )
		{
			unbindService( cacheConnection );
			cacheBound = false;
			cacheService = null;
		}
		
		if ( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( ringtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		
		if ( playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
			
		// setTrackTitle and updateSeekBar look these views up again when they are null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady( int background, int foreground )
	{
		// A background of -1 leaves the controls' color unchanged; the foreground goes to
		// applyThemeColors, where -1 means take the color from the toolbar theme.
		if ( background != -1 )
		{
			toolbarColor = background;
			
			LinearLayout musicControls = (LinearLayout)findViewById( R.id.music_controls );
			
			if ( musicControls != null )
				musicControls.setBackgroundColor( toolbarColor );
		}

		applyThemeColors( foreground );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// The audio_main layout holds the music_controls stub, the recycler and the ad area looked
		// up in onCreate.
		setContentView( R.layout.audio_main );
	}

	// properties
	private SharedPreferences getPlayerPreferences()
	{
		// One private preferences file holds REPEAT_MODE and PLAYLIST_MODE for every screen that
		// opens it by this name, so the modes carry over between sessions.
		return getSharedPreferences( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.AudioActivity", MODE_PRIVATE );
	}

	private RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences preferences = getPlayerPreferences();
		
		if ( preferences != null )
			mode = RepeatMode.valueOf( preferences.getString( "REPEAT_MODE", RepeatMode.OFF.name() ) );
		
		if (mode == null)
		{
			if ( playlist != null )
			{
				mode = playlist.repeatMode;
			}
			else if ( audioService != null )
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}
		
		return mode;
	}

	private ShuffleMode getShuffleMode()
	{
		ShuffleMode mode = null;
		SharedPreferences preferences = getPlayerPreferences();
		
		if ( preferences != null )
			mode = ShuffleMode.valueOf( preferences.getString( "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name() ) );
		
		if (mode == null)
		{
			if ( playlist != null )
			{
				mode = playlist.shuffleMode;
			}
			else if ( audioService != null )
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	private boolean canWriteSettings()
	{
		boolean result = true;
		
		// Write-settings access is a runtime grant only from Android M on; earlier versions always
		// report true.
		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M )
		{
			result = Settings.System.canWrite( this );
		}
		
		return result;
	}

	private static String analyticsEventName()
	{
		// Always gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void expandPlaylist()
	{
		// Registers a list built with the same id, modes and activity class as in onCreate as the
		// manager's current playlist, then starts the EXPAND action with the ids of the four
		// resource arrays and the save filename, asking the manager to save once done. The refresh
		// progress shown here ends on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		Intent startIntent = new Intent( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio112062_PlaylistManager.class );
		Playlist.Builder builder = new Playlist.Builder( this );

		builder.playlistId = "Audio112062/playlist_563895_341420_112062";
		builder.expansionMode = ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();

		Audio112062_PlaylistManager.setCurrentPlaylist( builder.build() );

		startIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.FILES_RES_ID", R.array.Audio112062_track_files );
		startIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio112062_track_titles );
		startIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio112062_track_descriptions );
		startIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio112062_track_types );
		startIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.FILENAME", "Audio112062_playlist.json" );
		startIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( startIntent );
		updateRefreshProgress();
	}

	/**
	 * Types are the RingtoneManager ringtone, notification and alarm types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName( int type )
	{
		int id;
		
		switch ( type )
		{
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
				
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}

		return getString( id );
	}

	private boolean isDifferentFromLast( String uri )
	{
		// A null uri never counts as different; any other uri does unless it equals lastBadHtml,
		// so with lastBadHtml null every non-null uri is different.
		boolean different = false;
	
		if ( uri != null)
		{
			if ( !uri.equals( lastBadHtml ) )
				different = true;
		}

		return different;
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True whenever the service holds a list that isSamePlaylist matches with this one,
		// whether it is playing, paused or stopped.
		return ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) );
	}

	private boolean isTelephonyAvailable()
	{
		TelephonyManager phone = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as available; only a device reporting PHONE_TYPE_NONE
		// is treated as lacking telephony.
		boolean available = ( phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );

		return available;
	}

	private boolean isCachedFileAvailable( String path )
	{
		// Needs the bound cache service to map the path to its cache location, and checks that a
		// file exists there; a null or empty path gives false.
		return cacheService != null && path != null && path.length() > 0 && new File( cacheService.getCachePath( path ) ).exists();
	}

	private void loadPlaylist( long ageLimit )
	{
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which the receiver
		// starts an expansion instead; ageLimit travels as the maximum age in milliseconds.
		Intent startIntent = new Intent( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager.action.LOAD", null, this, Audio112062_PlaylistManager.class );

		startIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.FILENAME", "Audio112062_playlist.json" );
		startIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit );
		startService( startIntent );
	}

	private void requestWriteSettingsPermission( final int requestCode, final int trackIndex )
	{
		// Stores the pending ringtone request, then asks whether to open the system write-settings
		// screen for this package. OK starts it with request code 50, which onActivityResult
		// reads; Cancel or dismissing drops the pending request.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog( getString( R.string.write_settings_permission_request ),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialogInterface, int buttonId )
					{
						switch ( buttonId )
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent settingsIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
								settingsIntent.setData( Uri.parse("package:com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM") );
								startActivityForResult( settingsIntent, 50 );
							}
							break;

							default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},

				new DialogInterface.OnCancelListener() 
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
			);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}   	
	}

	/**
	 * Brings each track's cache record in line with the files on disk and, when the playback
	 * service is bound, with what it is playing, on a background thread; onPostExecute redraws the
	 * rows only if a record changed and the task was not cancelled. owner must be set before
	 * execute, since both steps read the activity's fields through it.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Object, Object>
	{
		Audio112062 owner;
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute( Object result )
		{
			Boolean changed = (Boolean)result;
			
			if ( !isCancelled() && changed )
			{
				if ( owner.recyclerView != null )
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground( Object... parms )
		{
			Playlist ownerPlaylist = owner.playlist;
			boolean changed = false;
			
			if ( ownerPlaylist != null && owner.cacheService != null )
			{
				// Both are read once per run: a cached file counts as available only on wifi, and
				// queued downloads restart only when downloading is possible.
				boolean wifi = ConnectivityHelper.isWifi();
				boolean online = ConnectivityHelper.canDownload();

				if ( owner.audioService != null )
				{
					boolean isSame = owner.playlist.isSamePlaylist( owner.audioService.getPlaylist() );
					// When the service holds another list each comparison is made against an empty
					// item, and isSame also blocks the status updates further down.
					AudioItem currentItem = isSame ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.getCount(); 
					
					changed = false;
					
					for ( int i = 0; i < count && !isCancelled(); i++ )
					{
						AudioItem item = owner.playlist.getItem( i );
						
						if ( item == null )
							continue;
						
						String uri = item.uri;
						boolean isSameItem = item.isSameAs( currentItem );
						
						if ( owner.cacheService.contains( uri ) )
						{
							CacheItem cacheItem = owner.cacheService.getItem( uri );
							
							// A track flagged as cached keeps the flag only while on wifi with its
							// file present; otherwise the flag is cleared. A DOWNLOADED track not
							// yet flagged is flagged on wifi with its file, or set back to NONE,
							// and either way counts as a change.
							if ( cacheItem.cached )
							{
								if ( !( wifi && owner.isCachedFileAvailable( cacheItem.filename ) ) )
								{
									owner.cacheService.setCached( uri, false );
									changed = true;
								}
							}
							else if ( cacheItem.status == CacheItem.Status.DOWNLOADED )
							{
								if ( wifi && owner.isCachedFileAvailable( cacheItem.filename ) )
								{
									owner.cacheService.setCached( uri, true );
								}
								else
								{
									owner.cacheService.setStatus( uri, CacheItem.Status.NONE);
								}
	
								changed = true;
							}
						
							// A QUEUED track is downloaded again when online and cacheable; a
							// PLAYING or STREAMING mark on any track other than the service's
							// current one in this list becomes STOPPED.
							CacheItem.Status state = cacheItem.status;
							
							if ( online && state == CacheItem.Status.QUEUED )
							{
								if ( item.isCacheable() && !item.type.isLiveStream() )
								{
									owner.cacheService.download( item.uri );
								}
							}
							else if ( state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING )
							{
								if ( !isSame || !isSameItem )
								{
									owner.cacheService.setStatus( uri, CacheItem.Status.STOPPED );
									changed = true;
								}
							}
						}
						
						// The service's current track takes its status from the player: STREAMING
						// or PLAYING while playing, PAUSED while paused, unchanged otherwise.
						if ( isSame && isSameItem )
						{
							if ( owner.audioService.isPlaying() )
							{
								owner.cacheService.setStatus( uri, owner.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING );
								changed = true;
							}
							else if ( owner.audioService.isPaused() )
							{
								owner.cacheService.setStatus( uri, CacheItem.Status.PAUSED );
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the playback service only the cache flags are reconciled, by the
					// same wifi and file rules; a track flagged cached on wifi with its file, or
					// unflagged and not DOWNLOADED, is skipped without counting as a change.
					int count = owner.playlist.getCount(); 
					
					changed = false;
					
					for ( int i = 0; i < count && !isCancelled(); i++ )
					{
						AudioItem item = owner.playlist.getItem( i );
						
						if ( item == null )
							continue;

						String uri = item.uri;
						
						if ( owner.cacheService.contains( uri ) )
						{
							CacheItem cacheItem = owner.cacheService.getItem( uri );

							if ( cacheItem.cached )
							{
								if ( wifi && owner.isCachedFileAvailable( cacheItem.filename ) )
									continue;

								owner.cacheService.setCached( uri, false );
							}
							else
							{
								if ( cacheItem.status != CacheItem.Status.DOWNLOADED )
									continue;

								if ( wifi && owner.isCachedFileAvailable( cacheItem.filename ) )
								{
									owner.cacheService.setCached( uri, true );
								}
								else
								{
									owner.cacheService.setStatus( uri, CacheItem.Status.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}
			else
			{
				if ( owner.playlist != null )
				{
					AudioCacheService service = owner.cacheService;
				}
			}
			
			return new Boolean( changed );
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Updates the controls from playback broadcasts, and ignores each broadcast while the
			// service holds another list or none. A state change updates title, buttons, seek bar
			// and blink per state and then redraws the rows; position changes move the seek bar;
			// now-playing text and error messages go to the title line.
			String action = intent.getAction();

			if ( !isPlayingCurrentPlaylist() )
				return;
		
			if ( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.STATE_CHANGED".equals( action ) )
			{
				String state = intent.getStringExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.STATE" );
				int playerType = intent.getIntExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.PLAYER_TYPE", 0 );

				// valueOf throws for a missing or unknown state name.
				PlaybackState playerState = PlaybackState.valueOf(state);
			
				switch ( playerState )
				{
					case Preparing:
						if ( audioService != null)
						{
							setTrackTitle( audioService.getNowPlayingText() );
						}
						
						updatePlayPauseButtons( true );
						resetTimeBlink();

						if (seekBar != null)
							seekBar.setProgress(0);
						
						setTimeCurrent( "0:00" );
						break;
	
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons( true );
		    	    	resetTimeBlink();
		    	    	break;
	
					// While paused the current time blinks until a Preparing, Playing or Stopped
					// state calls resetTimeBlink.
					case Paused:
						updatePlayPauseButtons( false );

						if ( timeBlinker != null )
							timeBlinker.start();
						break;
						
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons( false );
						resetTimeBlink();

						if ( statusText != null && !statusText.equals( getString( R.string.no_track) ) )
							setTrackTitle( "" );
						break;
					
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if ( adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.POSITION_CHANGED".equals( action) )
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setTimeCurrent( TimeFormatter.format(position));
				}
			}
	    	else if ( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
	    	{
	    		String nowPlaying = intent.getStringExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.NOW_PLAYING_TEXT" );
	    		
				// An empty or missing text shows the no_track placeholder. A real text is blanked
				// while the service is stopped and the title already shows something other than
				// the placeholder, matching what the Stopped state does.
				if ( nowPlaying == null || nowPlaying.length() == 0 )
					nowPlaying = getString( R.string.no_track );
				
				else if ( audioService != null && audioService.getState() == PlaybackState.Stopped
						&& statusText != null && !statusText.equals( getString( R.string.no_track) ) )
	    			nowPlaying = "";
				
	    		setTrackTitle(nowPlaying);
	    	}
	    	else if ( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.TRACK_CHANGED".equals( action ) )
	    	{
			}
	    	else if ( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.broadcast.ERROR".equals( action ) )
	    	{
				String errorMessage = intent.getStringExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.ERROR_MESSAGE" );

				if ( errorMessage != null)
					setTrackTitle( errorMessage );
	    	}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{

		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// After a load or expansion the manager's current playlist replaces this one, the
			// stored shuffle and repeat modes are applied to it, and it is matched against the
			// service's list and shown; after a load it is also saved back. PLAYLIST_NOT_LOADED
			// starts an expansion, and an ERROR with ERROR_EXPANDING status ends the refresh
			// progress.
			String action = intent.getAction();
			boolean attachToService = true;

			if ( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// The list is attached only when the service is bound and holds no list or the
				// same one; this is computed before playlist is replaced below, so it compares the
				// service's list with the previous one.
				if ( audioService == null || ( audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) ) )
				{
					attachToService = false;
				}
				
				// The stored modes override those saved in the loaded list.
				RepeatMode loopMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist tempPlaylist = Audio112062_PlaylistManager.getCurrentPlaylist();
				
				if ( tempPlaylist != null )
				{
					playlist = tempPlaylist;
					playlist.repeatMode = loopMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );
					refreshList();
					updateModeIndicators();
					// Hands the adopted list back to the manager to be saved.
					savePlaylist();

					if ( attachToService )
					{
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}

					updateSeekBar();

					if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused )
					{
						if ( timeBlinker != null )
							timeBlinker.start();
					}
				}
			}
			else if ( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				expandPlaylist();
			}
			else if ( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				if ( audioService == null || ( audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) ) )
				{
					attachToService = false;
				}
				
				RepeatMode loopMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist tempPlaylist = Audio112062_PlaylistManager.getCurrentPlaylist();
				
				if ( tempPlaylist != null )
				{
					playlist = tempPlaylist;
					playlist.repeatMode = loopMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );
					refreshList();
					updateModeIndicators();

					if ( attachToService )
					{
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
				}

				stopRefreshProgress();
			}
			else if ( !"com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
					&& "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String status = intent.getStringExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.STATUS" );

				if ( status != null )
				{
					switch ( PlaylistStatus.valueOf( status ) )
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}	
	}

	// hands the new playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		// When the service already holds a different version of the same playlist, its current
		// track is looked up in the new list so the position in the list carries over; a list with
		// another id makes the method return without handing anything over.
		if ( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if ( servicePlaylist != null )
			{
				Playlist.verify();

				// isEqualTo is checked against the field playlist, which both callers have already
				// set to newPlaylist. The service's own index is kept when the item there is still
				// its current item; otherwise the current item is found in the new list by item,
				// then by uri. Example: service index 3 holding its current item gives 3; a
				// current item found at 5 in the new list gives 5; no match leaves the new list's
				// index as it was.
				if ( !servicePlaylist.isEqualTo( playlist ) )
				{
					if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
						return;

					int matchingIndex = servicePlaylist.getCurrentIndex();
					
					if ( matchingIndex == -1 || !AudioItem.areSame( servicePlaylist.getItem( matchingIndex ), audioService.getCurrentItem() ) )
					{
						AudioItem newItem = audioService.getCurrentItem();
						
						if ( newItem != null )
						{
							matchingIndex = newPlaylist.indexOf( newItem );
							
							if ( matchingIndex == -1 )
								matchingIndex = newPlaylist.indexOfUri( newItem.uri );
						}
						else
							matchingIndex = -1;
					}
					
					if ( newPlaylist.isValidIndex( matchingIndex ) )
					{
						newPlaylist.setCurrentIndex( matchingIndex );
					}
				}
				
				// The new list takes over the player's state, which savePlaylistState later
				// stores.
				newPlaylist.playerState = audioService.getState();
			}
			
			// Reached both when the service had no list and after matching; startPosition is reset
			// to 0 each time a list is handed over, as elsewhere in this class.
			audioService.setPlaylist( newPlaylist );
			audioService.startPosition = 0;
		}
	}
	
	private void savePlaylistState()
	{
		// Stores the first fully visible row, 0 when none is, under "listIndex" for refreshList to
		// scroll back to, plus the list's player state and current track; commit writes
		// synchronously before returning.
		if ( layoutManager != null )
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if ( pos == -1 )
				pos = 0;
			
			SharedPreferences ps = getPreferences( MODE_PRIVATE );
			
			if ( ps != null )
			{
				SharedPreferences.Editor ed = ps.edit();
				
				if ( ed != null )
				{
					ed.putInt( "listIndex", pos );

					if ( playlist != null )
					{
						ed.putString( "playerState", playlist.playerState.name() );
						ed.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					ed.commit();
				}
			}
		}
	}	

	private void savePlaylist()
	{
		// The manager reads the list to save from its static current playlist, so that is set
		// before the SAVE intent is started.
		Intent saveIntent = new Intent( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.Audio112062.PlaylistManager.action.SAVE", null, this, Audio112062_PlaylistManager.class );
		saveIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.PlaylistManager.extra.FILENAME", "Audio112062_playlist.json" );
		Audio112062_PlaylistManager.setCurrentPlaylist( playlist );
		startService( saveIntent );
		
	}

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		// On connect the seek bar and blink are updated, a service with no list or an empty one
		// gets this list, and a service already holding the same playlist lends its own instance
		// to this screen and the adapter so both see one index and state. A pending auto-play
		// track, or else playOnLoad, then plays. On disconnect only serviceBound is cleared.
		@Override
		public final void onServiceConnected( ComponentName name, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// blink the current time if the current playlist is paused
			if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused )
			{
				if ( timeBlinker != null )
					timeBlinker.start();
			}

			if ( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if ( servicePlaylist == null || servicePlaylist.getCount() == 0 )
				{
					// the service does not have a playlist at all, give it ours
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;
					audioService.setAutoStart( false );
				}
				else
				{
					if ( playlist.isSamePlaylist( servicePlaylist ) )
					{
						// use the service list instead
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart( false );
						
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						
						if ( adapter != null )
							adapter.setPlaylist( servicePlaylist );
					}
				}

				if ( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					playOnLoad = false;
				}
				else if ( playOnLoad )
				{
					playTrack( 0 );
					playOnLoad = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// On connect the cache service imports the shared cache file and opens this screen's own,
		// then the reconciliation task starts with this activity as owner. On disconnect
		// cacheService is kept, so onStop still unbinds.
		@Override
		public final void onServiceConnected( ComponentName name, IBinder binder )
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.importCache( "audio_cache.dat" );
			cacheService.openCache( "Audio112062_cache.dat" );
			// With the cache files in place, each track's cache state is brought in step.
			cacheTask = new PlaylistCacheTask();
			cacheTask.owner = Audio112062.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			cacheBound = false;
			cacheLoader = null;
		}
	};

	private void playTrack( int index )
	{
		// Sets the list's current index first, then looks the item up through the adapter and
		// stops if there is none. The service gets this list, starting at position 0 without
		// auto-start, and a play intent with the index; trackTitleView is dropped so the next
		// title update finds the view again. While serviceBound is false the same intent is also
		// used to bind, and the seek bar updates once the connection arrives.
		if ( playlist != null )
			playlist.setCurrentIndex( index );
		
		TrackListAdapter ar = (TrackListAdapter)recyclerView.getAdapter();

		AudioItem item = ( ar != null ) ? (AudioItem)ar.getItem( index ) : null;

		if ( item == null )
			return;

		if ( audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.startPosition = 0;
			audioService.setAutoStart( false );
			
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			
			intent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.extra.TRACK_INDEX", index );

			startService( intent );
			
			trackTitleView = null;
			
			if ( !serviceBound )
			{
				serviceStarted = true;
				bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
			}
			else
				updateSeekBar();
		}
	}

	private void refreshList()
	{
		// Creates the adapter on first use and afterwards only swaps its list, then scrolls to the
		// row saved by savePlaylistState. With both list and service present a pending auto-play
		// track, or else playOnLoad, is handled below; with neither pending the method returns
		// before clearing playOnLoad.
		if (recyclerView == null)
			return;

		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new TrackListAdapter( this, this, this, playlist, R.layout.audio_list_row_audio112062 ) );
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		
			if ( adapter != null)
				adapter.setPlaylist( playlist );
		}
		
		SharedPreferences ps = getPreferences( MODE_PRIVATE );
		
		if ( ps != null )
		{
			int listIndex = ps.getInt( "listIndex", 0 );
		
			if ( layoutManager != null)
				layoutManager.scrollToPosition( listIndex );
		}

		if ( playlist != null && audioService != null )
		{
			if ( autoPlayTrack >= 0 )
			{
				boolean sameList = playlist.isSamePlaylist( audioService.getPlaylist() );

				// A pending auto-play track plays only while the service is stopped or paused on
				// another list, and is cleared either way; playOnLoad follows the same conditions
				// and is cleared only when it was set.
				if ( audioService.isStopped() || (audioService.isPaused() && !sameList) )
					playTrack( autoPlayTrack );

				autoPlayTrack = -1;
			}
			else if ( playOnLoad )
			{
				boolean sameList = playlist.isSamePlaylist( audioService.getPlaylist() );

				if ( audioService.isStopped() || (audioService.isPaused() && !sameList) )
					playTrack( 0 );
			}
			else
				return;
			
			playOnLoad = false;
		}
	}

	private void resetTimeBlink()
	{
		// Stops the blinker and shows the label; does nothing while the label view has not been
		// found.
		if ( timeBlinker != null && timeCurrentView != null )
		{
			timeBlinker.stop();
			timeCurrentView.setVisibility( View.VISIBLE );
		}
	}

	private void resetSeekBar()
	{
		// Finds the seek bar if needed, rewinds it to 0 and shows 0:00.
		if ( seekBar == null )
			seekBar = (SeekBar)findViewById( R.id.seekbar );

		if ( seekBar != null )
			seekBar.setProgress( 0 );

		setTimeCurrent( "0:00" );
	}

	private void setRingtoneFromItem( int trackIndex, int type )
	{
		// Checks, in order, that external storage is mounted, that the index is valid, that the
		// track is not a live stream and, for a ringtone, that the device has telephony; each
		// failure shows a toast naming the sound type. Otherwise SetRingtoneService receives the
		// item, the list's asset folder and the RingtoneManager type; SetRingtoneReceiver listens
		// for its RINGTONE_SET and ERROR broadcasts.
		String storageStatus = Environment.getExternalStorageState();
		
		if ( !Environment.MEDIA_MOUNTED.equals( storageStatus ) )
		{
			Toast.makeText( this, 
					getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) ),
					Toast.LENGTH_LONG ).show();
		}
		else
		{
			if ( playlist != null )
			{
				AudioItem item = null;
				
				if ( playlist.isValidIndex( trackIndex ) )
					item = playlist.getItem( trackIndex );
				
				if ( item != null )
				{
					if ( item.type.isLiveStream() )
					{
						Toast.makeText( this, 
								getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ),
								Toast.LENGTH_LONG ).show();
					}
					else
					{
						if ( !isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE )
						{
							Toast.makeText( this, 
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						}
						else
						{
							Intent setRingtoneIntent = new Intent( this, SetRingtoneService.class );
								
							setRingtoneIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.AUDIO_ITEM", item );
							setRingtoneIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder );
							setRingtoneIntent.putExtra( "com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.SetRingtoneService.RINGTONE_TYPE", type );
							startService( setRingtoneIntent );
						}
					}
				}
				else
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Stores the request before asking, so the permission callbacks and the write-settings return
	 * can finish it. Codes 1, 2 and 3 become the RingtoneManager ringtone, notification and alarm
	 * types; any other code sets nothing and only clears the pending state.
	 */
	private void setRingtoneWithPermission( final int requestCode, final int trackIndex )
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Writing the sound needs storage permission first. When the system suggests an
		// explanation, the confirm dialog requests it on OK with the stored code, and Cancel or
		// dismissing drops the request; otherwise it is requested at once.
		// onRequestPermissionsResult finishes either path.
		if ( ContextCompat.checkSelfPermission( this, 
			Manifest.permission.WRITE_EXTERNAL_STORAGE ) 
			!= PackageManager.PERMISSION_GRANTED )
		{
			// the permission is not granted; explain first if the system suggests it
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE )) 
			{
				showConfirmDialog( getString( R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialogInterface, int buttonId )
						{
							switch ( buttonId )
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions( Audio112062.this, 
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
										permissionRequestCode );
								}
								break;

								default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},

					new DialogInterface.OnCancelListener() 
					{
						@Override
						public void onCancel( DialogInterface dialog )
						{
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} 
			else 
			{
				ActivityCompat.requestPermissions( this, 
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
					requestCode );
			}
		}
		else
		{

			// the permission is granted
			switch ( requestCode )
			{
				case 1:
				setRingtoneFromItem( trackIndex, RingtoneManager.TYPE_RINGTONE );
				break;
				
				case 2:
				setRingtoneFromItem( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;
				
				case 3:
				setRingtoneFromItem( trackIndex, RingtoneManager.TYPE_ALARM );
				break;
			}

			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Set the shuffle mode and show an optional toast.
	 */
	private void setShuffleMode( ShuffleMode mode, String toast )
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = mode;

			if ( mode == ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}
		
		// The service's list is shuffled separately only when it is a different instance, so one
		// shared instance is not shuffled twice; the mode is then stored so getShuffleMode returns
		// it.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = mode;
			
			if ( mode == ShuffleMode.SHUFFLE && ( playlist == null || !servicePlaylist.isSameInstance( playlist ) ) )
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator( mode );

		SharedPreferences preferences = getPlayerPreferences();
		
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}
		
		if ( toast != null && toast.length() > 0 )
		{
			showToast( toast );
		}
	}

	private void updateShuffleIndicator( ShuffleMode mode )
	{
		// SEQUENTIAL shows the shuffle icon in the dimmed tint; SHUFFLE keeps the current drawable
		// in the full icon color.
		ImageButton img = (ImageButton)findViewById( R.id.indicator_shuffle );
		
		if ( img != null )
		{
			int color;
			
			switch ( mode )
			{
				case SEQUENTIAL:
					img.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					color = iconTintColor;
					break;

				case SHUFFLE:
					color = iconColor;
					break;

				default:
					img.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					img.setColorFilter( iconTintColor, PorterDuff.Mode.SRC_IN );
					return;
			}

			img.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	private void setRepeatMode( RepeatMode mode, String toast )
	{
		// Applies the mode to the service and the list, updates the indicator and stores the mode
		// so getRepeatMode returns it; a null or empty toast text shows nothing.
		if ( audioService != null )
		{
			audioService.setRepeatMode( mode );
		}

		if ( playlist != null )
			playlist.repeatMode = mode;

		updateRepeatIndicator( mode );
		
		SharedPreferences preferences = getPlayerPreferences();
		
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}
		
		if ( toast != null && toast.length() > 0 )
		{
			showToast( toast );
		}
	}

	private void updateRepeatIndicator( RepeatMode mode )
	{
		// OFF shows the repeat icon dimmed; ONE_TRACK shows the repeat-one icon and ALL_TRACKS the
		// repeat icon, both in full color, which the final setColorFilter applies.
		ImageView img = (ImageView)findViewById( R.id.indicator_repeat );
		
		if ( img != null )
		{
			int color;
			
			switch ( mode )
			{
				case OFF:
				img.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				color = iconTintColor;
				break;		

				case ONE_TRACK:
				img.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
				color = iconColor;
				break;

				case ALL_TRACKS:
				img.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				img.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
				color = iconColor;
				break;

				default:
				img.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				img.setColorFilter( iconTintColor, PorterDuff.Mode.SRC_IN );
				return;
			}

			img.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	private void updateModeIndicators()
	{
		// Both indicators are set from the stored modes, so they match what the menus and the next
		// playlist build will use.
		updateShuffleIndicator( getShuffleMode() );
		updateRepeatIndicator( getRepeatMode() );
	}

	private void setTimeCurrent( String s )
	{
		// The label is looked up once and nothing is shown while it cannot be found; setTimeTotal
		// works the same way.
		if (timeCurrentView == null)
			 timeCurrentView = (TextView)findViewById( R.id.time_current );
		
		if (timeCurrentView != null)
			timeCurrentView.setText(s);
	}

	private void setTimeTotal( String s )
	{
		if (timeTotalView == null)
		 	timeTotalView = (TextView)findViewById( R.id.time_total );
	
		if (timeTotalView != null)
			timeTotalView.setText(s);
	}

	private void setTrackTitle( String s )
	{
		// statusText is updated even when no title view exists, so saved state and the placeholder
		// checks still see the latest text.
		statusText = s;
		
		if ( trackTitleView == null )
			trackTitleView = (TextView)findViewById( R.id.track_title );
		
		if ( trackTitleView != null )
			trackTitleView.setText( s );
	}

	private void showConfirmDialog( String text, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener )
	{
		// OK and Cancel share one click listener, which tells them apart by the button id;
		// dismissing goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder( this )
			.setMessage( text )
			.setPositiveButton( android.R.string.ok, onClickListener )
			.setNegativeButton( android.R.string.cancel, onClickListener )
			.setOnCancelListener( onCancelListener )
			.create()
				.show();
	}		

	private void applyThemeColors( int color )
	{
		// A color of -1 takes the title color of the toolbar theme when the theme attribute is
		// set, and keeps the current iconColor otherwise. The dimmed tint is derived from that
		// color through the same theme. Transport buttons, title and times get the full color, the
		// two mode indicators the tint.
		if (color == -1)
		{
			int themeResId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
			
			if ( themeResId != 0 )
			{
				iconColor = ThemeUtils.getTitleColor( ThemeUtils.getThemedContext( this, themeResId ) );
			}
		}
		else
		{
			iconColor = color;
		}

		iconTintColor = iconColor;
		
		int themeResId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
		
		if ( themeResId != 0 )
		{
			iconTintColor = ThemeUtils.getInactiveColor( ThemeUtils.getThemedContext( this, themeResId ), iconColor );
		}
			
		ImageView img = (ImageView)findViewById( R.id.play );
		
		if ( img != null )
			img.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );

		img = (ImageView)findViewById( R.id.pause );
		
		if ( img != null )
			img.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );

		TextView tv = (TextView)findViewById( R.id.track_title );
		
		if ( tv != null )
			tv.setTextColor( iconColor );

		tv = (TextView)findViewById( R.id.time_current );
		
		if ( tv != null )
			tv.setTextColor( iconColor );

		img = (ImageView)findViewById( R.id.prev );
		
		if ( img != null )
			img.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );

		img = (ImageView)findViewById( R.id.next );
		
		if ( img != null )
			img.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
		
		img = (ImageView)findViewById( R.id.indicator_shuffle );
		
		if ( img != null )
			img.setColorFilter( iconTintColor, PorterDuff.Mode.SRC_IN );

		img = (ImageView)findViewById( R.id.indicator_repeat );
		
		if ( img != null )
			img.setColorFilter( iconTintColor, PorterDuff.Mode.SRC_IN );

		tv = (TextView)findViewById( R.id.time_total );
		
		if ( tv != null )
			tv.setTextColor( iconColor );

	}

	private void showToast( String text )
	{
		// Ignores null or empty text.
		if ( text != null && text.length() > 0 )
		{
			if (toast == null)
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

			if ( toast != null )
			{
				toast.setText( text );
				toast.show();
			}
		}
	}

	/**
	 * Ends the current track-info lookup: the task and its item are dropped.
	 */
	void disableInfoLoader()
	{
		metadataTask = null;
		pendingItem = null;
	}

	/**
	 * The info dialog opens scrolled to the top for a new track.
	 */
	void resetTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Tags read from a file may be missing or padded; the dialog shows each field trimmed, or
	 * hides it when it is empty.
	 */
	void formatTrackInfoDisplayStrings()
	{
		trackInfoTitle = trimmed( trackInfoTitle );
		trackInfoArtist = trimmed( trackInfoArtist );
		trackInfoAlbum = trimmed( trackInfoAlbum );
		trackInfoYear = trimmed( trackInfoYear );
		trackInfoShoutcast = trimmed( trackInfoShoutcast );
		trackInfoDescription = trimmed( trackInfoDescription );
	}

	private static String trimmed( String s )
	{
		// Null becomes an empty string so the dialog's length checks hide the field.
		return s != null ? s.trim() : "";
	}

	void showTrackInfo( final AudioItem item, final TrackMetadata metadata )
	{
		// Called with the lookup result. It ends the lookup at once, then posts the dialog swap:
		// the progress dialog is removed and the info dialog shown. Metadata other than the empty
		// instance, compared by reference, adds the song title under the track title and a stream
		// status block of online state, current and unique listeners, peak and maximum listeners,
		// and bitrate. Artist, album and year are always cleared, and the description comes from
		// the item.
		disableInfoLoader();

		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				public final void run()
				{
 					removeDialog( DIALOG_GETTING_TRACK_INFO );

					if ( metadata != null && metadata != TrackMetadata.empty() )
					{
						String eol = System.getProperty( "line.separator" );
						// A track "Station" whose metadata names the song "Tune" gets "Station",
						// two line separators, then "Tune"; an empty song title leaves just
						// "Station".
						trackInfoTitle = ( metadata.getSongTitle().length() > 0 ) ?
								item.title + eol + eol + metadata.getSongTitle() :
								item.title;
						
						trackInfoShoutcast = getString( 
								metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline )
								+ eol +
								getString( R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners ) +
								eol + 
								getString( R.string.metadata_peak_listeners, metadata.peakListeners ) +
								eol +
								getString( R.string.metadata_max_listeners, metadata.maxListeners ) +
								eol +
								getString( R.string.metadata_bitrate, metadata.bitrate );
					}
					else
					{
	 					trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
 					showDialog( DIALOG_TRACK_INFO );

					isDifferentFromLast( item.uri );
				}
			});
		}
	}	

	private void stopRefreshProgress()
	{
		// Collapses the progress action view if the menu exists and drops any deferred request.
		if ( refreshItem != null )
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );

		refreshPending = false;
	}

	private void updatePlayPauseButtons( boolean isPlaying )
	{
		// A playing flag counts only when the service holds this list, so another list's playback
		// shows the play button here; when both buttons are found exactly one of them ends up
		// visible.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		
		if ( playButton == null )
			playButton = (ImageButton)findViewById( R.id.play );
		
		if ( playButton != null )
		{
			if ( isPlaying )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
	    		// show the play button
				playButton.setVisibility( View.VISIBLE );
			}
		}
		
		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById( R.id.pause );
		
		if ( pauseButton != null )
		{
			if ( isPlaying )
			{
	    		// show the pause button
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	private void updateRefreshProgress()
	{
		// Before the menu exists the request is remembered in refreshPending and applied by
		// onCreateOptionsMenu.
		refreshPending = ( refreshItem == null );

		if ( refreshItem != null )
			android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
	}

	private void updateSeekBar()
	{
		// Looks the seek bar up on every call. While the service holds this list the bar is
		// enabled; for a prepared track its maximum becomes the duration in the units the service
		// reports, position and total time are shown, and the once-a-second tick is scheduled
		// while playing. Otherwise the bar is disabled and reset, the title shows no_track, and
		// the rows are redrawn.
		seekBar = (SeekBar)findViewById( R.id.seekbar );

		if ( seekBar == null )
			return;

		if ( audioService != null && isPlayingCurrentPlaylist() )
		{
	       	// Position the media bar to the current position
			// and let the user set the position with the bar
			seekBar.setEnabled(true);
			
			if ( audioService.isPrepared() )
			{
				seekBar.setMax(audioService.getDuration());
	        	
				// The service's now-playing text replaces the title only when no title view is
				// cached yet, no text has been set, or the placeholder is showing, so a message
				// set earlier is not overwritten.
				if ( trackTitleView == null || statusText == null || 
						statusText.equals( getString( R.string.no_track ) ) )
				{
					setTrackTitle( audioService.getNowPlayingText() );
				}

				int seekPosition = audioService.getCurrentPosition();

				if ( seekPosition != -1 )
				{
					seekBar.setProgress( seekPosition );
					 setTimeCurrent( TimeFormatter.format(seekPosition));
				}
				else
				{
					seekBar.setProgress( 0 );
					setTimeCurrent( "0:00" );
				}

				int duration= audioService.getDuration();

				setTimeTotal( duration != -1 ? TimeFormatter.format( duration ) : "0:00" );

				if ( audioService.isPlaying() )
					seekBar.postDelayed( progressRunnable, 1000L );
			}
			else
			{
				seekBar.setProgress(0);
			}

			// Set again on each call. Only drags by the user seek, and only while the service
			// still holds this list; the time label follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
				{
					if ( fromUser && audioService != null )
					{
						if ( isPlayingCurrentPlaylist() )
						{
							audioService.seekTo( progress );
						}

						setTimeCurrent(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch( SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch( SeekBar seekBar )
				{
				}
			});

			updatePlayPauseButtons( audioService.isPlaying() );
		}
		else
		{
			seekBar.setEnabled( false );
			seekBar.setProgress( 0 );
			updatePlayPauseButtons( false );
			setTimeCurrent( "0:00" );
			setTimeTotal( "0:00" );
			setTrackTitle( getString( R.string.no_track ) );
			
			resetTimeBlink();
			
			RecyclerView.Adapter ar = recyclerView.getAdapter();
			
			if ( ar != null)
				ar.notifyDataSetChanged();
		}
	}

	// implement interface
	@Override
	public void onTrackSelected( int position )
	{
		// Negative positions are ignored; any other goes to playTrack, which checks it through the
		// adapter.
		if ( position < 0 )
			return;

		playTrack( position );

		String analyticsEventName = analyticsEventName();
		String analyticsEventScreenName = getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu( ContextMenu menu, int trackIndex )
	{
		// do we have a playlist?
		if ( playlist != null && playlist.isValidIndex( trackIndex ) )
		{
			// Each entry uses the action as its group id and the track index as its item id, the
			// pair onContextItemSelected reads back. The info entry needs an item, the ringtone
			// entry also needs telephony, and an invalid index or missing list adds no entries.
			AudioItem item = playlist.getItem( trackIndex );
			
			if ( item != null )
			{
				menu.setHeaderTitle( item.title );
				menu.add( 6, trackIndex, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title ); 
			}

			if ( ringtoneEnabled )
			{
				if ( isTelephonyAvailable() )
				{
					menu.add( 1, trackIndex, 0, R.string.audio_context_menu_ringtone );
				}
			}
			
			if ( notificationEnabled )
				menu.add( 2, trackIndex, 0, R.string.audio_context_menu_notification_sound );
			
			if ( alarmEnabled )
				menu.add( 3, trackIndex, 0, R.string.audio_context_menu_alarm_sound );
			
			if ( shareEnabled )
				menu.add( 4, trackIndex, 0, R.string.audio_context_menu_share );
		}
	}
}
