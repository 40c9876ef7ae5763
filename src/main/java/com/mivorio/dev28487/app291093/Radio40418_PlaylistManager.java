/*
 * Loads a playlist from a file, extends the current playlist with tracks from resource string
 * arrays, and saves playlists, reporting each outcome through local broadcasts. Load, expand and
 * save intents run one at a time on the IntentService worker thread in onHandleIntent. Cancel
 * intents are caught earlier in onStartCommand on the main thread, which sets volatile flags and
 * cancels the active loader or builder. Status lives in a volatile field mirrored to private
 * SharedPreferences so static helpers can read it from any context, and the current playlist is a
 * static field replaced after each successful load or expand.
 */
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

public class Radio40418_PlaylistManager extends IntentService {
	
	// IntentService and broadcast actions
	public static String getActionPrefix() {
		// Every action constant below is this prefix plus a suffix, so senders and receivers must
		// build names the same way.
		return "com.mivorio.dev28487.app291093.Radio40418.PlaylistManager.";
	}
	/**
	 * For example, ACTION_LOAD is the prefix followed by "action.LOAD"; these are the intent
	 * actions the service accepts.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix()  + "action.CANCEL";
    
	/**
	 * Broadcast actions go out through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    // intent parameters
    public static final String EXTRA_FILE_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Resource-id extras are read with a default of 0 when absent.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCS_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev28487.app291093.PlaylistManager.extra.STATUS";
	/**
	 * Only honoured when the filename extra is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev28487.app291093.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less turns the staleness check in loadPlaylist off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev28487.app291093.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * These fields are volatile because the worker thread and the main thread (onStartCommand,
	 * onDestroy) both touch them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Nothing clears this flag, so once set it stays true for the rest of this service instance's
	 * life.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives individual service instances and is shared with the static
	 * getter and setter.
	 */
	private static Playlist currentPlaylist;
		
	private LocalBroadcastManager broadcastManager;

	public Radio40418_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Radio40418_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because the service context is ready only after onCreate; every broadcast
		// method depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here rather than in the queue, because onHandleIntent would reach it
		// only after the running job ended.
		if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if ( loader != null )
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			if ( expander != null )
				expander.cancel();
			// The intent still goes to super below, so it is queued and later reaches the empty
			// cancel branch in onHandleIntent.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86,400,000 ms) when the extra is missing; createLoadIntent
				// passes 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // <= stale after 24 * 60 * 60 * 1000 millisecs = 1 day
				// A null filename is left out of the error broadcast, but an empty one is
				// included.
				if ( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loading so a cancel that arrived mid-load reports
				// CANCELLED_LOADING instead of a result.
				if ( cancelled ||
					 (loader != null && loader.isCancelled()) ||
					 (expander != null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Without a cancel, a null result means loadPlaylist set NOT_FOUND, STALE or
				// ERROR_LOADING, which receivers read from EXTRA_STATUS.
				if ( playlist == null ) {
					final Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
				else {
					broadcastPlaylistLoaded(filename, playlist);
					return;
				}
			}
			else if ( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// This local shadows the static field, so it keeps the pre-expansion playlist
				// after broadcastPlaylistExpanded replaces the field.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if ( currentPlaylist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
		    	final String playlistID = currentPlaylist.id;
		    	
		    	final int filesId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
		    	final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	final int descsId = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
		    	final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// A null filename passes this test; savePlaylist then rejects it with
		    	// ERROR_SAVING.
		    	final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		     	if ( cancelled ) {
		     		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, currentPlaylist.id);
		    		return;
		     	}
		    	else if ( currentPlaylist != null ) {
			    	Resources res = getResources();
			    	if ( res != null ) {
			    		// Kept in a field so onStartCommand and onDestroy can cancel it while
			    		// tracks are being built.
			    		expander = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
			    		if ( expander != null ) {
			    			String[] trackFiles = res.getStringArray(filesId);
			    			final String[] titles = res.getStringArray(titlesId);
			    			final String[] descs = res.getStringArray(descsId);
			    			final String[] trackTypes = res.getStringArray(trackTypesId);
			    			
			    			// carry the current playlist's properties over to the expanded one
			    			expander.description = currentPlaylist.description;
			    			expander.imageUrl = currentPlaylist.imageUrl;
			    			expander.author = currentPlaylist.author;
			    			expander.link = currentPlaylist.link;
			    			
			    			// The new playlist keeps the current playlist's id and title and
			    			// receives the tracks described by the four parallel arrays.
			    			playlist = expander.addTracks(trackFiles, titles, descs, trackTypes).build();
			    		}
			    	}
		    	}
				// Cancellation is checked before success, so a cancelled build reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if ( expander != null && expander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlistID);
		    		return;
				}
				else if ( playlist != null ) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the old playlist held in the local variable, before the
					// broadcast below swaps the static field.
					AudioService.onPlaylistExpanded(currentPlaylist);
					broadcastPlaylistExpanded(playlist);
					if ( saveAfter ) {
						// Saving runs after the expanded broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						savePlaylist(playlist, filename);
					}
					return;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
			}
			else if ( ACTION_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever getCurrentPlaylist holds at this moment.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if ( ACTION_CANCEL.equals(action) ) {
				// nothing to do, cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * A max age of 0 makes the load skip the staleness check, so any readable file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio40418_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// load the playlist
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field so a cancel can mark it CANCELLED while load runs.
		loader = new PlaylistLoader();
		if ( loader != null ) {
			try {
				// The time is taken before loading, so the time spent reading does not count
				// toward the playlist's age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if ( loader.isCancelled() || loader.hasFailed() ) {
					// A cancelled load leaves the status at LOADING; onHandleIntent then sets
					// CANCELLED_LOADING.
					if ( !loader.isCancelled() )
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: a timestamp of 1,000 and a current time of 90,000,000 give an age of
				// 89,999,000, which exceeds the one-day default and marks the playlist STALE; a
				// negative age (timestamp in the future) is stale too.
				long ageMillis = currentTimeMillis - loader.timestamp;
				if ( maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis) ) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
				else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
			    	// AudioService is told before onHandleIntent sends the loaded broadcast.
			    	AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch ( FileNotFoundException fnf ) {
				// Caught before IOException because FileNotFoundException is its subclass, so a
				// missing file reports NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch ( IOException ioe ) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	// save the playlist
	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist == null || filename == null || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy skips cancelling it while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if ( loader == null )
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so getStatus sees the new value once setStatus returns.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev28487.app291093.Radio40418.PlaylistManager", MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws if the stored name
	 * matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev28487.app291093.Radio40418.PlaylistManager", MODE_PRIVATE);
		if ( prefs != null && prefs.contains("STATUS") ) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Callers can use these helpers to ask about the service's state without binding to it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if ( playlist != null ) {
			final Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The static field is set before sending, so receivers that call getCurrentPlaylist
			// get the playlist just loaded.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if ( playlist != null ) {
			final Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the current playlist with the expanded one before receivers are notified.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist id are added only when non-null, so receivers must handle either
		// extra being missing.
		if ( filename != null )
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if ( playlistId != null )
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while any load or build that is still pending or
		// running is cancelled.
		if ( (status != PlaylistStatus.SAVING) && loader != null && (loader.isPending() || loader.isRunning()) )
			loader.state = PlaylistLoader.LoadState.CANCELLED;
		if ( expander != null && (expander.isPending() || expander.isRunning()) )
			expander.cancel();
		super.onDestroy();
	}

}
