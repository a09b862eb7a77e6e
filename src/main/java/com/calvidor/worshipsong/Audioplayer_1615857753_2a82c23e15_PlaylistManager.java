package com.calvidor.worshipsong;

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
 * <p>Handles loading, expansion and saving of Playlists in a background
 * thread.</p>
 * <p>The status of the last Playlist operation is stored in shared
 * preferences, and results are reported back with local broadcasts.</p>
 */
public class Audioplayer_1615857753_2a82c23e15_PlaylistManager extends IntentService {

	/* Intent actions */
	static final String ACTION_LOAD   
		= "com.calvidor.worshipsong.Audioplayer_1615857753_2a82c23e15.PlaylistManager.action.LOAD";
	/**
	 * EXPAND, SAVE and CANCEL are private, so only intents built inside this class can use them.
	 * createLoadIntent only covers LOAD.
	 */
	private static final String ACTION_EXPAND 
	= "com.calvidor.worshipsong.Audioplayer_1615857753_2a82c23e15.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE    
	= "com.calvidor.worshipsong.Audioplayer_1615857753_2a82c23e15.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL  
	= "com.calvidor.worshipsong.Audioplayer_1615857753_2a82c23e15.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED   
	= "com.calvidor.worshipsong.Audioplayer_1615857753_2a82c23e15.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED   
	= "com.calvidor.worshipsong.Audioplayer_1615857753_2a82c23e15.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED 
	= "com.calvidor.worshipsong.Audioplayer_1615857753_2a82c23e15.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED    
		= "com.calvidor.worshipsong.Audioplayer_1615857753_2a82c23e15.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR  
	= "com.calvidor.worshipsong.Audioplayer_1615857753_2a82c23e15.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_PLAYLIST_ID   
	= "com.calvidor.worshipsong.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME    
	= "com.calvidor.worshipsong.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID    
	= "com.calvidor.worshipsong.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    
	= "com.calvidor.worshipsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID    
	= "com.calvidor.worshipsong.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID    
	= "com.calvidor.worshipsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING    
		= "com.calvidor.worshipsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS    
	= "com.calvidor.worshipsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS    
	= "com.calvidor.worshipsong.PlaylistManager.extra.STATUS";
	
	/** Name of the shared preferences file holding the status */
	private static final String PREFS_NAME
	= "com.calvidor.worshipsong.Audioplayer_1615857753_2a82c23e15.PlaylistManager";
	
	/** Loading/expanding status */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * This is static, so it is shared by every instance and outlives a destroyed service for as
	 * long as the process lives. EXPAND and SAVE read it, so a successful LOAD or
	 * setCurrentPlaylist must come first.
	 */
	private static Playlist currentPlaylist; 
		
	/** Current status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	/** Playlist loader */
	private volatile Playlist.PlaylistLoader loader;
	
	/** Playlist expander */
	private volatile Playlist.PlaylistExpander expander;

	/** Set once a cancel request has been received. */
	private volatile boolean cancelled;
	
	/** For sending broadcasts back to all receivers */
	private LocalBroadcastManager broadcastManager;
		
	/**
	 * Creates an intent to invoke the playlist manager.
	 */
	static Intent createLoadIntent(Context context, 
			String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, 
				context, Audioplayer_1615857753_2a82c23e15_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 means any age is accepted. The one-day default in onHandleIntent applies only to LOAD
		// intents built without this extra.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Seeds this service with the playlist and creates an intent to expand it with the tracks of
	 * the four string arrays and then save it to the file.
	 */
	static Intent createExpandIntent(Context context, Playlist playlist, String filename,
			int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		currentPlaylist = playlist;
		return new Intent(ACTION_EXPAND, null, context, Audioplayer_1615857753_2a82c23e15_PlaylistManager.class)
				.putExtra(EXTRA_FILENAME, filename)
				.putExtra(EXTRA_FILES_RES_ID, filesResId)
				.putExtra(EXTRA_TITLES_RES_ID, titlesResId)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId)
				.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	/** Creates an IntentService.  Invoked by the Android OS when
	 * this Service is first started.
	 */
	public Audioplayer_1615857753_2a82c23e15_PlaylistManager() {
		// This names the worker thread on which onHandleIntent runs, one intent at a time.
		super("Audioplayer_1615857753_2a82c23e15_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * <p>Stops any loading or expanding operation that is still in
	 * progress when the service is destroyed.</p>
	 */
	@Override
	public void onDestroy() {
		/* Cancel any Loading process, unless the loader is saving. */
		if (this.status!=PlaylistStatus.SAVING && 
				this.loader!=null && 
				(this.loader.isStarted() || this.loader.isRunning())) {
			// During SAVING the loader field holds the store that is writing the file, so it is
			// not marked cancelled.
			this.loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander!=null) {
			if (this.expander.isStarted() ||
					this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * <p>Loads, expands or saves Playlists.</p>
	 * @param intent Determines what to do. Results are reported back
	 * with local broadcasts.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			String callingAction = intent.getAction();
			/* Operations on files */
			if (ACTION_LOAD.equals(callingAction)) {				
				this.setStatus(PlaylistStatus.LOADING);
				/* Parse context information from intent */				
				String resFilename = intent.getStringExtra(EXTRA_FILENAME);											
				long cacheAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				// A null filename gives an error broadcast with no filename extra. An empty one is
				// sent back as "".
				if (resFilename==null || "".equals(resFilename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(resFilename, null);
					return;
				}
				/* Load the playlist file and build the object */
				Playlist playlist = loadPlaylist(resFilename, cacheAgeMilliSecs);				
				// Cancels arrive through onStartCommand while loading runs on the worker thread,
				// so the volatile flags are checked after loading returns. A cancel overrides any
				// loaded playlist.
				if (this.cancelled || 
						this.loader!=null && this.loader.isCancelled() ||
						this.expander!=null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(resFilename, null);							
				} else if (playlist!=null) {
					// broadcast PLAYLIST_LOADED
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist changes only on a fresh, uncancelled load. A stale
					// or failed load keeps the previous one.
					currentPlaylist = playlist;//save to current playlist
					broadcastIntent.putExtra(EXTRA_FILENAME, resFilename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				} else { 
					// broadcast PLAYLIST_NOT_LOADED
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// status is what loadPlaylist left. That is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, resFilename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					
				}
				
			} else if (ACTION_EXPAND.equals(callingAction)) {
				
				this.setStatus(PlaylistStatus.EXPANDING);
				/* Expand the tracks into Audio Items and build the object */
				Playlist playlistFile = getCurrentPlaylist();//get from current playlist in memory
				if (playlistFile==null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				String playlistId=playlistFile.id;
				// All four ids must name string arrays. A missing extra gives 0, and
				// getStringArray throws Resources.NotFoundException for it.
				int resFileFilenamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int resFileTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int resFileDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int resFileTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);//only used to save after expanding
				// A null filename passes this test. Saving then ends in ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistFile.id);
				} else {
					Resources resources = this.getResources();
					if (resources!=null) {
						// The builder is stored in the volatile field before addTracks runs, so a
						// cancel in onStartCommand or onDestroy can reach it mid-build.
						this.expander = new Playlist.PlaylistExpander(playlistFile.id,playlistFile.title);
						/* Convert resources to String arrays */	
						String[] resFileFilenames = resources.getStringArray(resFileFilenamesId);
						String[] resFileTitles = resources.getStringArray(resFileTitlesId);
						String[] resFileDescriptions = resources.getStringArray(resFileDescriptionsId);
						String[] resFileTrackTypes = resources.getStringArray(resFileTrackTypesId);
						this.expander.description 
							= playlistFile.description;
						this.expander.album 
							= playlistFile.album;
						this.expander.artist 
							= playlistFile.artist;
						this.expander.artwork 
							= playlistFile.artwork;
						playlist = this.expander.addTracks(
										resFileFilenames, resFileTitles, resFileDescriptions, resFileTrackTypes)
								.build();
					}
				} 
				
				// A cancel takes precedence over whatever build() returned.
				if (this.status==PlaylistStatus.CANCELLED_EXPANDING) {
					// The cancel found before building has been reported.
				} else if (this.expander!=null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else { 
					/* Expansion has finished successfully or unsuccessfully */
					if (playlist!=null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast PLAYLIST_EXPANDED 
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later SAVE
						// writes the expanded tracks.
						currentPlaylist = playlist;//update the current playlist
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
						if (saveAfterExpanding) {
							// Saving runs after the EXPANDED broadcast. Receivers get EXPANDED
							// first, then SAVED or ERROR.
							this.savePlaylist(playlist, saveFilename);
						}
					} else { // (playlist==null)
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}	
				}				
			} else if (ACTION_SAVE.equals(callingAction)) {
				
				this.setStatus(PlaylistStatus.SAVING);
				/* Save special playlist format to file */
				String resFilename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = getCurrentPlaylist();
				// This saves the in-memory playlist. If none is loaded the result is ERROR_SAVING.
				this.savePlaylist(playlist, resFilename);
				
			} else if (ACTION_CANCEL.equals(callingAction)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * <p>Saves the playlist to a file and broadcasts the result.</p>
	 * @param playlist Possibly null, in which case an error is broadcast.
	 * @param filename Possibly "" or null, in which case an error is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving, which is why onDestroy leaves it alone while
			// SAVING.
			this.loader= new Playlist.PlaylistLoader(playlist);
			try {
				this.loader.save(this, filename);
				
				this.setStatus(PlaylistStatus.SAVED);
				// broadcast PLAYLIST_SAVED
				this.broadcastPlaylistSaved(filename);
				// Reaching the end instead means a null playlist, a null or empty name, or an
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * @param status 
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is kept in memory for broadcasts and persisted for the static checks. Those
		// checks read only the preference, so they see the last status even after the service has
		// stopped.
		this.status = status;
		// Save status for the future
		this.putStatusPref(PREF_STATUS, status);
	}

	
	/**
	 * Broadcasts the PLAYLIST_SAVED action to all in
	 * this application to get info about the successful
	 * playlist saving operation.
	 * @param filename the name of the file that was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null && 
				ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread before the intent is queued. Flagging here
			// reaches a load or expand already running in onHandleIntent. The queued CANCEL intent
			// itself does nothing there.
			this.cancelled = true;
			if (this.loader!=null) {
				this.loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander!=null) {
				this.expander.cancel();
			}
			// stopSelf asks the system to stop the service. onDestroy then cancels anything still
			// started or running.
			this.stopSelf();
		}		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * @param context used to read the shared preferences
	 * @return last stored status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN; 
		SharedPreferences pref = context.getSharedPreferences (
				PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (pref!=null) {
			if (pref.contains(PREF_STATUS)) {
				// A stored name that is not a PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				result = PlaylistStatus.valueOf(pref.getString(
						PREF_STATUS, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * The action and broadcast constants share this prefix. The extras and the preferences file do
	 * not all use it.
	 */
	public static String getActionPrefix() {
		return "com.calvidor.worshipsong.Audioplayer_1615857753_2a82c23e15.PlaylistManager.";
	}
	
	/**
	 * <p> Loads the playlist file, unless it is older than the given age.</p>
	 * @param filename name of file to load
	 * @param maxFileAgeMillisecs maximum age of the file; 0 or less for any age
	 * @return Playlist object, or null if there is an error
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxFileAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		try {
			// Time is taken before loading, so the load's own duration does not count toward
			// the file's age.
			long timeBeforeLoading = System.currentTimeMillis();
			this.loader.load(this, filename);
			// A failure sets ERROR_LOADING. On cancel the status is left as the caller set it,
			// and the caller works out the outcome.
			if (this.loader.hasFailed()) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				return playlist;
			}
			// Example: maxFileAgeMillisecs 86,400,000 (one day) and a file timestamp
			// 90,000,000 ms before timeBeforeLoading. The file is STALE and null is returned.
			long timeMillisecsAgo = timeBeforeLoading - loader.timestamp; 
			// A max age of 0 or less disables the check. A timestamp in the future, giving a
			// negative age, counts as stale.
			if (maxFileAgeMillisecs>0 && 
					(timeMillisecsAgo<0 || timeMillisecsAgo>maxFileAgeMillisecs)) {
				this.setStatus(PlaylistStatus.STALE);
			} else {
				playlist = this.loader.toPlaylist(this); 
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService is told only about fresh loads.
				AudioService.onPlaylistLoaded(playlist);
			}
			
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);	
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Checks for the EXPANDING status
	 * @param context used to read the shared preferences
	 * @return whether it is expanding at this time
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status 
			= Audioplayer_1615857753_2a82c23e15_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks for the LOADING/EXPANDING status
	 * @param context used to read the shared preferences
	 * @return whether it is loading/expanding at this time
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status 
			= Audioplayer_1615857753_2a82c23e15_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks for the SAVING/EXPANDING status
	 * @param context used to read the shared preferences
	 * @return whether it is saving or expanding at this time
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status 
			= Audioplayer_1615857753_2a82c23e15_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * <p>Broadcasts an error message to receivers in order to 
	 * update the UI.</p>
	 * @param resFilename Filename of the file being loaded, saved or expanded
	 * @param playlistId Id of the playlist concerned, possibly null
	 */		
	private void broadcastError(String resFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, because this broadcast carries this.status.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (resFilename!=null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, resFilename);
		}
		if (playlistId!=null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * <p>Saves the current playlist loading/expansion status in a
	 * preference.</p>
	 */
	private void putStatusPref(String prefName, PlaylistStatus value) {
		SharedPreferences pref = this.getSharedPreferences(
				           PREFS_NAME, 
				           Context.MODE_PRIVATE);
		if (pref!=null) {
			SharedPreferences.Editor editor = pref.edit();
		    if (editor!=null) {
		    	editor.putString(prefName, value.name());
		    	// commit() writes synchronously, so getStatus sees the new value once setStatus
		    	// returns.
		    	editor.commit();
		    }
		}
	}
}
