/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. A load intent reads
 * a saved playlist and keeps it only if it is young enough. An expand intent fills the current
 * playlist skeleton with tracks from four string-array resources and can then save the result. A
 * save intent writes the current playlist to a file. Each step records a PlaylistStatus in a field
 * and in private shared preferences, which the static isXxx helpers read from other contexts, and
 * reports the outcome through local broadcasts; a static field shares the resulting playlist.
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

public class Radio40406_PlaylistManager extends IntentService {
	public Radio40406_PlaylistManager() {
		super("Radio40406_PlaylistManager");
	}
	
	// Actions
	private static final String ACTION_CANCEL = "com.mivorio.dev28487.app291093.Radio40406.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev28487.app291093.Radio40406.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.mivorio.dev28487.app291093.Radio40406.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev28487.app291093.Radio40406.PlaylistManager.action.SAVE";
	// Broadcasts
	private static final String BROADCAST_ERROR = "com.mivorio.dev28487.app291093.Radio40406.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev28487.app291093.Radio40406.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev28487.app291093.Radio40406.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev28487.app291093.Radio40406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev28487.app291093.Radio40406.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Extras
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Default maximum age of 86,400,000 ms (24 h × 60 min × 60 s × 1000 ms, one day), used when a
	 * load intent carries no max-age extra.
	 */
	private static final long EXTRA_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	private static final String EXTRA_MAX_AGE_MILLISECS_KEY = "com.mivorio.dev28487.app291093.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev28487.app291093.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev28487.app291093.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Shared Preferences
	private static final String PREFERENCES_NAME = "com.mivorio.dev28487.app291093.Radio40406.PlaylistManager";
	private static final String PREFERENCES_KEY_STATUS = "STATUS";
	
	// State
	private static Playlist currentPlaylist;
	/**
	 * Set in onStartCommand on the main thread and read in onHandleIntent on the worker thread,
	 * hence volatile; once true it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Both fields hold the operation in flight so that onStartCommand and onDestroy, on another
	 * thread, can cancel it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	
	static boolean isExpanding(ContextWrapper activity) {
		return readStatus(activity) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the status name that setStatus wrote; returns UNKNOWN when no status has been stored
	 * yet. The stored string must be a PlaylistStatus constant name, or valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper activity) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFERENCES_KEY_STATUS)) {
				result = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Action and broadcast names start with this prefix; the extra keys use a different one.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev28487.app291093.Radio40406.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent buildLoadIntent(Context context, String loadFromFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio40406_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, loadFromFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS_KEY, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio40406_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Carries the current status name so receivers can tell cancellation, a missing file and other
	 * failures apart; filename and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the age check
	 * passes, setting FRESH; otherwise it returns null and leaves STALE, NOT_FOUND, ERROR_LOADING
	 * or, on cancel, LOADING as the reason. Example: with maxAge 86,400,000 and a file saved two
	 * hours earlier, age is 7,200,000, so it is accepted; a timestamp later than now gives a
	 * negative age and counts as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		// read playlist from file and return it if found and not too old.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so a slow read does not add to the measured age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel, status stays LOADING and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAge <= 0 || !(age < 0 || age > maxAge)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException err) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException err) {
				err.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. On success it broadcasts SAVED with the
	 * filename and returns early; bad arguments or an IOException fall through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader in the field; onDestroy checks for SAVING so this save is
			// not cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException err) {
				err.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		/* 
		 * use a shared value so that other UI contexts can track it
		 */
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here because every broadcast path uses it; local broadcasts stay inside the app
		// process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null) {
			// do not interrupt saving 
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the status is.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check so status readers see the work has started.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the intent has no max-age extra.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_KEY, EXTRA_MAX_AGE_MILLISECS);

				// A null or empty filename fails at once, without touching a loader.
				if (filename == null || "".equals(filename)) {	
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Checks the expander as well as the loader, because a cancel intent cancels
					// both at once.
					final boolean loadingCancelled =
							cancelled || ((loader != null && loader.isCancelled())) || ((expander != null && expander.isCancelled()));
					
					// Checked before the result, so a cancel arriving after the file was read
					// still discards the playlist and leaves currentPlaylist unchanged.
					if (loadingCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers that call getCurrentPlaylist see the
							// new playlist.
							Radio40406_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// The status extra (STALE, NOT_FOUND or ERROR_LOADING) tells the receiver
						// why nothing was loaded.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding needs a playlist from an earlier load or setCurrentPlaylist; without
				// one the else branch at the end reports ERROR_EXPANDING with no id.
				final Playlist skeleton = Radio40406_PlaylistManager.getCurrentPlaylist();
				if (skeleton != null) {
					// Ids default to 0, and getStringArray throws Resources.NotFoundException for
					// an unknown id, so callers must supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING after the expansion succeeded.
					final boolean saved = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, skeleton != null ? skeleton.id : null);
						return;
					} else if (skeleton != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before the tracks are added so a cancel can stop
							// the build.
							expander = new Playlist.PlaylistBuilder(skeleton.id, skeleton.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.title = skeleton.title;
								expander.author = skeleton.author;
								expander.description = skeleton.description;
								expander.imageUrl = skeleton.imageUrl;
								
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation during the build wins over a built playlist, which is then
					// dropped.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, skeleton != null ? skeleton.id : null);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(skeleton);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							Radio40406_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// Saving runs after the EXPANDED broadcast, so the persisted status ends
						// as SAVED or ERROR_SAVING rather than EXPANDED.
						if (saved) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, skeleton != null ? skeleton.id : null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever getCurrentPlaylist holds; a null playlist or a missing filename
				// ends in ERROR_SAVING.
				savePlaylist(Radio40406_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if ((ACTION_CANCEL.equals(action))) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((ACTION_CANCEL.equals(intent.getAction()))) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
