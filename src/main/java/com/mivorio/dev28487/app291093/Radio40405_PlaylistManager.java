package com.mivorio.dev28487.app291093;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev28487.app291093.Playlist.PlaylistBuilder;
import com.mivorio.dev28487.app291093.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service which loads, expands and saves playlists and reports the results
 * through local broadcasts.
 */
public class Radio40405_PlaylistManager extends IntentService {

	/**
	 * Key prefix is the package, the manager name and a trailing dot, e.g.
	 * "com.mivorio.dev28487.app291093.Radio40405.PlaylistManager.".
	 */
	public static String getPreferencesPrefix() { 
		return "com.mivorio.dev28487.app291093." + PLAYLIST_MANAGER_NAME_GLOBAL + '.'; 
	}
	static final String PLAYLIST_MANAGER_NAME_GLOBAL = "Radio40405.PlaylistManager"; 
	
	/** Name of the shared preferences holding the playlist status */
	private static final String PREFERENCES_NAME = "com.mivorio.dev28487.app291093." + PLAYLIST_MANAGER_NAME_GLOBAL;
	/** Preferences key of the playlist status */
	private static final String STATUS = "STATUS";
	
	// Actions for starting the PlaylistManager
	static final String ACTION_LOAD   = "com.mivorio.dev28487.app291093." + PLAYLIST_MANAGER_NAME_GLOBAL + ".action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev28487.app291093." + PLAYLIST_MANAGER_NAME_GLOBAL + ".action.EXPAND";
	private static final String ACTION_SAVE   = "com.mivorio.dev28487.app291093." + PLAYLIST_MANAGER_NAME_GLOBAL + ".action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev28487.app291093." + PLAYLIST_MANAGER_NAME_GLOBAL + ".action.CANCEL";
	
	// Extras for starting the PlaylistManager
	static final String EXTRA_FILENAME = "com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev28487.app291093.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev28487.app291093.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Information needed for using the PlaylistManager
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev28487.app291093.PlaylistManager.extra.STATUS";

	// Broadcast actions telling activities about the results
	private static final String BROADCAST_ERROR = "com.mivorio.dev28487.app291093." + PLAYLIST_MANAGER_NAME_GLOBAL + ".broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev28487.app291093." + PLAYLIST_MANAGER_NAME_GLOBAL + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev28487.app291093." + PLAYLIST_MANAGER_NAME_GLOBAL + ".broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev28487.app291093." + PLAYLIST_MANAGER_NAME_GLOBAL + ".broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev28487.app291093." + PLAYLIST_MANAGER_NAME_GLOBAL + ".broadcast.PLAYLIST_SAVED";

	/** Broadcast manager for sending actions */
	private LocalBroadcastManager broadcastManager;
    
	/**
	 * In-memory copy of the stored status. It is volatile because onStartCommand and onDestroy run
	 * on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** The latest playlist */
	private static Playlist currentPlaylist;
	
	/**
	 * Set on the worker thread and read on the main thread, so a cancel can reach the job that is
	 * running.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;

	/** If a cancellation request has been received */
	private volatile boolean cancelRequested = false;
	
	/**
	 * Gets the saved playlist status.
	 * @param context the context whose preferences hold the status
	 * @return the playlist status or {@link PlaylistStatus#UNKNOWN} if not saved
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when the preferences or the key are absent.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = 
    			context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if (settings != null && settings.contains(STATUS)) {
    		String status_str  = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
    		// valueOf throws IllegalArgumentException for a string that is not a constant name;
    		// only setStatus writes this key here.
    		status = PlaylistStatus.valueOf(status_str);
    	}
        return status;
	}
	
	/**
	 * Static, so the playlist outlives this service instance; onHandleIntent also replaces it
	 * after a load or an expansion.
	 */
	static void setPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * Gets the current playlist.
	 * @return the playlist which is a reference to an object so should be used with care
	 */
	static Playlist getPlaylist() { return currentPlaylist; }
	
	/**
	 * Is the current playlist being expanded? 
	 * @param context the context whose preferences hold the status
	 * @return {@code true} if the saved status is expanding, 
	 * {@code false} otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);		
	}
	
	/**
	 * Is there a current playlist being loaded or expanded? 
	 * @param context the context whose preferences hold the status
	 * @return {@code true} if the saved status is loading or expanding, 
	 * {@code false} otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Is there a current playlist being expanded or saved? 
	 * @param context the context whose preferences hold the status
	 * @return {@code true} if the saved status is saving or expanding, 
	 * {@code false} otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * IntentService needs a no-argument constructor; the name labels its worker thread.
	 */
	public Radio40405_PlaylistManager() { 
		super("Radio40405_PlaylistManager"); 
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Override super-class methods
	/** 
	 * Called when service starts.
	 */
	@Override public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every result is reported through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Called when service stops.
	 */
	@Override public void onDestroy() {
		// Cancel any running load or expansion
		if (status != PlaylistStatus.SAVING && 
				loader != null && 
				(loader.isPending() || loader.isRunning())) { 
			// Skipped while the status is SAVING, so a save in progress is not marked cancelled.
			loader.state = PlaylistLoader.LoadState.CANCELLED; 
		}
		if (builder != null && 
				(builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the job in
	 * onHandleIntent instead of waiting behind it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// If there is an intent with an 'action cancel'
		// then set the loader or builder to cancel.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onHandleIntent reads this flag after a load and before an expansion.
				cancelRequested = true;
				if (loader != null) { 
					loader.state = PlaylistLoader.LoadState.CANCELLED; 
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Create intents for loading

	/**
	 * Creates an intent to initiate loading of the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Radio40405_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a saved copy of any age is
		// used.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	///////////////////////////////////////////////////////////////////////////
	// Service logic

	/**
	 * Loads the playlist from filename and sets the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		loader = new PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				long currentTimeMilliseconds = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check the saved playlist is recent enough
					long ageMilliseconds = 
							currentTimeMilliseconds - loader.timestamp;
					// The check applies only for a positive max age. A timestamp in the future
					// also counts as stale. Example: max 86,400,000 and saved two days ago gives
					// age 172,800,000, so STALE and null.
					if (maxAgeMilliseconds > 0 &&
							(ageMilliseconds < 0 || 
							 ageMilliseconds > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only after the status is FRESH.
					AudioService.onPlaylistLoaded(playlist);
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// If the loader was cancelled, this returns null and the status stays as the
				// caller set it.
				return playlist;
			} catch (FileNotFoundException e) { 
				// A missing file is reported as NOT_FOUND, apart from read errors.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}
	
	/**
	 * Stores the playlist status.
	 * @param newStatus the new status to set and store
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = 
    			getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    	        editor.putString(STATUS, status.name());
    	        // commit writes synchronously, so readStatus sees the new value as soon as this
    	        // returns.
    	        editor.commit();
    		}
    	}
	}
	
	/**
	 * Sends whatever status was set last, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			statusIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(statusIntent);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean playlistSaved = false;
		PlaylistStatus newStatus = PlaylistStatus.ERROR_SAVING;
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is stored first, so isSavingOrExpanding is true during the write and
			// onDestroy leaves this loader alone.
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				playlistSaved = true;
				newStatus = PlaylistStatus.SAVED;
			} catch (IOException e) { e.printStackTrace(); }
			if (playlistSaved) {
				setStatus(newStatus);
				Intent statusIntent = new Intent();
				statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
				statusIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(statusIntent);
				return;
			}
		}
		setStatus(newStatus);
		broadcastError(filename, null);
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		if (null == intent) { return; }
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before reading, so isLoadingOrExpanding is true during the load.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the default is 24*60*60*1000 = 86,400,000 ms.
			// createLoadIntent always passes 0.
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					24 * 60 * 60 * 1000 /* 1 day */);
			Playlist playlist = null;
			// Load the saved copy of the playlist
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMilliseconds);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}			
			// Checked after the load, so a cancel that arrived meanwhile wins even over a loaded
			// playlist.
			if (cancelRequested || 
					(loader != null    && loader.isCancelled()) || 
					(builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent statusIntent = new Intent();
					statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only when the load succeeds.
					currentPlaylist = playlist;
					statusIntent.putExtra(EXTRA_FILENAME, filename);
					statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(statusIntent);
				}
			} else {
				Intent statusIntent = new Intent();
				statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				statusIntent.putExtra(EXTRA_STATUS, status.name());
				statusIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(statusIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expansion works on the static currentPlaylist. If none is set, ERROR_EXPANDING is
			// broadcast without an id.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				String playlist_id = playlist.id;
				Playlist expanded_playlist = null;
				// All four array ids must be supplied. 0 is not a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				int files_res_id = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_res_id = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int desc_res_id = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_types_res_id = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only a non-empty filename together with a true extra asks for a save. A null
				// filename passes here, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = 
						!("".equals(filename)) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
				// A cancel received before expansion starts means no building is done.
				if (cancelRequested) { 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) { 
					Resources resources = getResources();
					if (resources != null) {
						builder = 
								new PlaylistBuilder(playlist.id, playlist.title);
						if (builder != null) {
							String[] filesArray = resources.getStringArray(files_res_id);
							String[] titlesArray = resources.getStringArray(titles_res_id);
							String[] descArray = resources.getStringArray(desc_res_id);
							String[] trackTypesArray = resources.getStringArray(track_types_res_id);
							builder.description = playlist.description;
							builder.imageUrl = playlist.imageUrl;
							builder.author = playlist.author;
							builder.link = playlist.link;
							// The builder copies the metadata of the current playlist and adds
							// tracks from the four parallel arrays.
							expanded_playlist = builder.
									addTracks(filesArray, titlesArray, descArray, trackTypesArray).
									build();
						}
					}
				}
				// The expansion was cancelled
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
					return;
				}
				if (expanded_playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expanded_playlist != null) {
						Intent statusIntent = new Intent();
						statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers calling getCurrentPlaylist
						// see the expanded copy.
						currentPlaylist = expanded_playlist;
						statusIntent.putExtra(EXTRA_PLAYLIST_ID, 
								expanded_playlist.id);
						broadcastManager.sendBroadcast(statusIntent);
					}
					if (saveAfterExpanding) { 
						// Runs after the EXPANDED broadcast, so listeners get EXPANDED first and
						// then SAVED or an error.
						savePlaylist(expanded_playlist, filename); 
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				} 
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist stores SAVING again. A null currentPlaylist ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// No need to do anything since the cancel 
			// request is handled in onStartCommand(...)
		}
	}
	
}
