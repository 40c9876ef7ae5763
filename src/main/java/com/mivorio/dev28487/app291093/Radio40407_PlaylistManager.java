/*
 * Runs playlist work requests one at a time on the IntentService worker thread: loading a playlist
 * from a file, expanding the loaded playlist with string-array resources, and saving it. Cancel
 * requests are caught in onStartCommand on the main thread, so they can stop a loader or builder
 * that the worker is still running. The current step is kept in the status field and also written
 * to shared preferences, so the static query helpers can read it without a service instance. A
 * successful load or expand stores the playlist in a static field that the next expand or save
 * works on. Results and failures go out as local broadcasts carrying the file name, playlist id or
 * status name.
 */
package com.mivorio.dev28487.app291093;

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
 * IntentService that loads, expands and saves playlists and broadcasts the
 * results. The current status is kept in shared preferences.
 */
public class Radio40407_PlaylistManager extends IntentService {

	// Intents for this service
	private static final String ACTION_LOAD = 
			"com.mivorio.dev28487.app291093.Radio40407.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = 
			"com.mivorio.dev28487.app291093.Radio40407.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = 
			"com.mivorio.dev28487.app291093.Radio40407.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = 
			"com.mivorio.dev28487.app291093.Radio40407.PlaylistManager.action.CANCEL";
	
	// Parameters for the intents
	private static final String PARAM_FILENAME = 
			"com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME";
	private static final String PARAM_FILES_RES_ID = 
			"com.mivorio.dev28487.app291093.PlaylistManager.extra.FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID = 
			"com.mivorio.dev28487.app291093.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID = 
			"com.mivorio.dev28487.app291093.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID = 
			"com.mivorio.dev28487.app291093.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PARAM_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev28487.app291093.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PARAM_MAX_AGE_MILLISECS = 
			"com.mivorio.dev28487.app291093.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PARAM_STATUS = 
			"com.mivorio.dev28487.app291093.PlaylistManager.extra.STATUS";
	private static final String PARAM_PLAYLIST_ID = 
			"com.mivorio.dev28487.app291093.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Broadcast intents
	 */
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev28487.app291093.Radio40407.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev28487.app291093.Radio40407.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev28487.app291093.Radio40407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev28487.app291093.Radio40407.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev28487.app291093.Radio40407.PlaylistManager.broadcast.ERROR";
	
	// Shared preferences (needed to store status) 
	private static final String PREFS_NAME = "com.mivorio.dev28487.app291093.Radio40407.PlaylistManager";	
	/**
	 * The status is stored as the enum constant's name; getStatus turns it back with valueOf.
	 */
	private static final String PREFS_PROPERTY_STATUS = "STATUS";
	
	/** Milliseconds in a day (24h x 60m x 60s x 1000ms). Default max 
	 * age of a playlist before it is deemed stale.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECONDS = 
			24 * 60 * 60 * 1000;
	
	/** Maintain a local reference to the loaded playlist */
	private static Playlist loadedPlaylist;
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	/**
	 * Set on the worker thread and reached from onStartCommand and onDestroy on the main thread,
	 * so a cancel can flag the instance that is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Never set back to false, so once a cancel arrives every later load or expand queued on this
	 * service instance aborts.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/** 
	 * Static helper method that creates an Intent making this service load
	 * the given playlist file.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// The explicit class targets this service; onHandleIntent reads the file name and max age
		// from the extras. Intents built without the max-age extra get the one-day default.
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Radio40407_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, fileName);
		// A max age of 0 disables the staleness check
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** 
	 * Static helper method convenient for retrieving status from persistent storage.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet. setStatus writes constant names,
		// which valueOf can parse.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_PROPERTY_STATUS))
			status = PlaylistStatus.valueOf(
					prefs.getString(
							PREFS_PROPERTY_STATUS, 
							PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/** Returns the common prefix of this service's actions and broadcasts. */
	public static String getPrefix() {
		// Matches the action and broadcast constants, but not the PARAM_ extra keys, which have no
		// "Radio40407." segment.
		return "com.mivorio.dev28487.app291093.Radio40407.PlaylistManager.";
	}
	
	/**
	 * Loads a playlist from the given file.
	 *  
	 * @param fileName Name of the playlist file
	 * @param maxAgeMillis Max age of the file; 0 or less disables the check
	 * @return Playlist if load was a success, NULL otherwise
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		
		// Stays null on every failure path; onHandleIntent reads null as "not loaded" and reports
		// the status set here.
		Playlist playlist = null;
		
		// Kept in the field so that a cancel arriving in onStartCommand can set this loader's
		// state while load is running.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			// The time is taken before loading, so the time spent reading the file does not add to
			// the playlist's age.
			try {
				// Init load time
				long now = System.currentTimeMillis();
				
				// Load playlist from file
        	    loader.load(this, fileName);
        	    
        	    // Check if loading was cancelled or failed
        	    if (loader.isCancelled() || loader.hasFailed()) {
        	    	// A cancelled load keeps the LOADING status here; onHandleIntent then sees the
        	    	// cancelled loader and sets CANCELLED_LOADING.
        	    	if (!loader.isCancelled())
        	    		setStatus(PlaylistStatus.ERROR_LOADING);
        	    	return null;
        	    }
        	    
        	    // Check if playlist file is stale
        	    long playlistAge = now - loader.timestamp;
        	    if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) { 
        	    	setStatus(PlaylistStatus.STALE);
        	    	// playlist is still null here, so a stale file counts as not loaded.
        	    	return playlist;
        	    }
        	    
        	    // Get playlist object from the loader
        	    playlist = loader.getPlaylist(this);
        	    // Let everyone know playlist was loaded successfully
    			setStatus(PlaylistStatus.FRESH);
    			// AudioService is told before onHandleIntent stores the playlist in loadedPlaylist
    			// and sends the LOADED broadcast.
    			AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}		
		
	    return playlist;
	}
	
	/**
	 * The static field is shared by every service instance; expand and save both work on whatever
	 * it holds when they run.
	 */
	static Playlist getPlaylist() {
		return loadedPlaylist;
	}
	
	static void setPlaylist(Playlist playlist) {
		Radio40407_PlaylistManager.loadedPlaylist = playlist;
	}
	
	/**
	 * These checks read the persisted status, so they reflect the last value written even after
	 * the service has stopped.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}
	
    public Radio40407_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio40407_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every result and error is sent through this manager as an in-process local broadcast.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Check if this is a cancel request for the service to stop itself 
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) 
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (builder != null)
					builder.cancel();
				// Stopping the service leads to onDestroy, which also cancels a loader or builder
				// that is still running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is not stopped while a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) 
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// The builder is cancelled whatever the status is, including during a save.
		if (builder != null && (builder.isRunning() || builder.isPending()))
			builder.cancel();
		super.onDestroy();
	}
 
    @Override
    protected void onHandleIntent(Intent intent) {
    	
        if (intent != null) 
        {
            // Intents are handled one at a time, in the order they arrive, on the worker thread.
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	
            	// Set state
            	setStatus(PlaylistStatus.LOADING);
            	Playlist playlist;
            	
                final String playlistFile = intent.getStringExtra(PARAM_FILENAME);
                final long maxPlaylistAge = intent.getLongExtra(
            			PARAM_MAX_AGE_MILLISECS, 
            			MAX_PLAYLIST_AGE_MILLISECONDS);
                
                // Load playlist values
                if (playlistFile != null && !"".equals(playlistFile)) 
                	playlist = loadPlaylist(playlistFile, maxPlaylistAge);
                else {
                	// A null or empty file name sends only an error broadcast, not
                	// PLAYLIST_NOT_LOADED.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(playlistFile, null);
                	return;
                }
                
                // Exit if loading was cancelled
            	if (cancelled || 
            			(loader != null && loader.isCancelled()) || 
            			(builder != null && builder.isCancelled())) {
                	// The cancel check comes after loadPlaylist returns, so even a playlist that
                	// loaded fine is dropped and loadedPlaylist keeps its old value. A builder
                	// left cancelled by an earlier expand in this instance also triggers this
                	// path.
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(playlistFile, null);
            		return;
            	}
            	
    			if (playlist != null) {
    				if (playlist != null) {
	    				Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				
	    				// The static field is set before the broadcast, so receivers that call
	    				// getPlaylist get the new playlist.
	    				loadedPlaylist = playlist;
	    				
	    				broadcastIntent.putExtra(PARAM_FILENAME, playlistFile);
	    				broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
	    				broadcaster.sendBroadcast(broadcastIntent);
    				}       				
    			} else {
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				
    				// The status name tells receivers why loading failed, for example STALE,
    				// NOT_FOUND or ERROR_LOADING.
    				broadcastIntent.putExtra(PARAM_STATUS, status.name());
    				broadcastIntent.putExtra(PARAM_FILENAME, playlistFile);
    				broadcaster.sendBroadcast(broadcastIntent);
    			}
            } else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read once into a local, so later changes to the static field do
                // not affect this expansion.
                Playlist current = loadedPlaylist;
                
                // Nothing to expand without a loaded playlist
                if (current == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                
    			String playlistId = current.id;
    			int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
    			int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
    			int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
    			int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
    			String filename = intent.getStringExtra(PARAM_FILENAME);
    			// An empty file name turns saving off. A null file name keeps the extra's value,
    			// and savePlaylist then reports ERROR_SAVING.
    			boolean saveAfterExpanding = "".equals(filename) 
    					? false 
    					: intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
    			
    			Playlist playlist;
    			// Abort if the service was cancelled
                if (cancelled) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, current.id);
                    return;
                }
                // Expand the loaded playlist with the provided resource arrays
                else if (current != null) {
	                Resources resources = getResources();
	                
	                if (resources != null) {
	                	// The expanded playlist keeps the current id, title, author, album, image
	                	// URL and description. Only the tracks come from the resource arrays.
	                	builder = new Playlist.PlaylistBuilder(current.id, current.title);
	                	if (builder != null) {
		                	String[] files = resources.getStringArray(filesResId); 
		                	String[] titles = resources.getStringArray(titlesResId);
		                	String[] descriptions = resources.getStringArray(descriptionsResId);
		                	String[] trackTypes = resources.getStringArray(trackTypesResId);
		                	builder.author = current.author;
		                	builder.album = current.album; 
		                	builder.imageUrl = current.imageUrl;
		                	builder.description = current.description;
		                	playlist = builder
		                			.addTracks(files, titles, descriptions, trackTypes)
		                			.build();
	                	} else
	                		playlist = null;
	                } else
	                	playlist = null;
                } else
                	playlist = null;
                
                // A builder cancelled from onStartCommand during addTracks or build ends here. Its
                // result is thrown away and loadedPlaylist keeps the unexpanded playlist.
                if (builder != null && builder.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                	return;
                } else if (playlist != null) {
                	setStatus(PlaylistStatus.EXPANDED);                	
                	// AudioService gets the playlist as it was before expansion. loadedPlaylist is
                	// replaced with the expanded one only afterwards.
                	AudioService.onPlaylistExpanded(current);
                	if (playlist != null) {
	    				Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				
	    				loadedPlaylist = playlist;
	    				
	    				broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
	    				broadcaster.sendBroadcast(broadcastIntent);        				
    				}                	
                	// The save runs in the same request, after the EXPANDED broadcast. The status
                	// then moves to SAVING and on to SAVED or ERROR_SAVING.
                	if (saveAfterExpanding)
                		savePlaylist(playlist, filename);
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
    			// The status is set before the file name is read, so isSavingOrExpanding reports
    			// the save as early as possible.
    			setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(PARAM_FILENAME);
            	// Saves whatever the static field holds when this request runs. A null playlist
            	// fails fast with ERROR_SAVING.
            	savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Saves the playlist to the given file. A broadcast is sent when saving
     * is finished; if saving fails, an error broadcast is sent.
     */    
	private void savePlaylist(Playlist playlist, String filename) {

		// fail fast
		if (playlist == null || filename == null || "".equals(filename)) {
	    	// The status is set before broadcastError because the broadcast reads it from the
	    	// field.
	    	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
			return;
		}
		
    	setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for saving. onDestroy leaves it alone while the status is
		// SAVING, but a cancel in onStartCommand still sets its state.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) 
			return;		
		
		try {
			loader.save(this, filename);
	    	setStatus(PlaylistStatus.SAVED);
	    	Intent broadcastIntent = new Intent();
	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	broadcastIntent.putExtra(PARAM_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
			// Returning here skips the shared error reporting below, which only an IOException
			// from save reaches.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
	
	/** 
	 * Set the status of this class and store it as a preference.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first for broadcastError and onDestroy. commit writes synchronously, so
		// getStatus called right after this returns sees the new value.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREFS_PROPERTY_STATUS, status.name());
				edit.commit();
			}				
		}			
	}
	
	/**
	 * The status extra comes from the field, so callers set the status before calling this. The
	 * file name and id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_STATUS, status.name());
		if (filename != null)
			intent.putExtra(PARAM_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(intent);
	}
}
