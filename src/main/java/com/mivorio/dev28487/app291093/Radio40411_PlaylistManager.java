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

/** Playlist file load/save management
 */
public class Radio40411_PlaylistManager extends IntentService {
	
	/** Intent action for loading a playlist from an XML file.
	 *  Use with createLoadIntent()
	 */
	private static final String ACTION_LOAD_PLAYLIST = getPrefix() + "action.LOAD";
	/** Intent action for expanding the last playlist from string-array resources
	 */
	private static final String ACTION_EXPAND_PLAYLIST = getPrefix() + "action.EXPAND";
	/** Intent action for saving the last playlist to the specified XML file
	 */
	private static final String ACTION_SAVE_PLAYLIST = getPrefix() + "action.SAVE";
	/** Intent action for cancelling any current operation
	 */
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	/** Name of the shared preferences in which the last status is stored.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev28487.app291093.Radio40411.PlaylistManager";
	
	/** File name extra that identifies the file to load/save when starting a
	 *  load or save request through an Intent. 
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME";
	/** Status extra sent from a PlaylistManager to broadcast receivers.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev28487.app291093.PlaylistManager.extra.STATUS";
	/** Playlist ID extra sent from a PlaylistManager to broadcast receivers.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.PLAYLIST_ID";

	/** Extra used when starting a load request for the maximum age of the
	 *  playlist file; 0 or a negative value disables the age check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev28487.app291093.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Extra used when starting an expand request for the resource ID
	 *  of the string array of audio file names.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.FILES_RES_ID";
	
	/** Extra used when starting an expand request for the resource ID
	 *  of the string array of audio file titles (short names).
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.TITLES_RES_ID";

	/** Extra used when starting an expand request for the resource ID
	 *  of the string array of audio file descriptions (long names).
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Extra used when starting an expand request for the resource ID
	 *  of the string array of track types (ints represented as strings)
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Extra used when starting an expand request to save after expanding
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev28487.app291093.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Broadcast Intent action to indicate the successful loading of a 
	 *  playlist using ACTION_LOAD. An Intent with this action will be
	 *  broadcast with the result of loading the playlist
	 */
	private static final String BCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

	/** Intent action to indicate when the requested playlist file could not
		be loaded.
	*/
	private static final String BCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast Intent action to indicate the successful expanding of a 
	 *  playlist using ACTION_EXPAND. An Intent with this action will be
	 *  broadcast with the result of expanding the playlist
	 */
	private static final String BCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/** Broadcast Intent action to indicate the successful saving of a 
	 *  playlist to an XML file.
	 */
	private static final String BCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

	/** Broadcast Intent action to indicate the failure or cancellation of
	 *  an operation. An Intent with this action is broadcast with the
	 *  enum of the last status. 
	 */
	private static final String BCAST_ERROR = getPrefix() + "broadcast.ERROR";

	/** Returns the common prefix that is used for the actions and
	 *  broadcasts of this class.
	 */
	public static String getPrefix() {
		// Every action and broadcast name is built from this prefix. The static finals above call
		// it during class initialization, so changing it renames all of them at once.
		return "com.mivorio.dev28487.app291093.Radio40411.PlaylistManager.";
	}

	private LocalBroadcastManager broadcaster;
	
	/**
	 * Written by onHandleIntent on the IntentService worker thread and read from the main thread
	 * in onDestroy, so it must stay volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the last playlist outlives this service instance, which stops once its queue is
	 * empty. Expand and save requests both start from it.
	 */
	private static Playlist lastPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by the cancel action and never cleared in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;

	public Radio40411_PlaylistManager() {
		super("Radio40411_PlaylistManager");
	}

	/** Creates an Intent for loading a playlist from an XML file,
	 *  without checking the age of the file.
	 *  @param context The context that starts the service.
	 *  @param filename The name of the XML file to load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio40411_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check. An Intent without this extra gets the one-day default in
		// onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Loads an XML-based playlist from the specified file
	 *  @param filename The name of the XML file from which the playlist is loaded
	 *  @param maxAgeMillis The age of the file, after which the file is treated
	 *  as stale. Specify 0 or a negative value to skip the age check
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				// The time is taken before loading, so a slow read does not add to the file's
				// measured age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel the status stays LOADING, as set by onHandleIntent, and null is
				// returned.
				if (loader.isCancelled() || loader.hasFailed()) {
				    // Leave status unchanged when cancelled
				    if (!loader.isCancelled()) {
				        updateStatus(PlaylistStatus.ERROR_LOADING);
				    }
				} else {
					// Example: with maxAgeMillis 86,400,000 (one day), a file modified 25 hours
					// ago gives age 90,000,000, so it is STALE and null is returned. A
					// modification time in the future gives a negative age and is also treated as
					// stale.
					long age = now - loader.timestamp;
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(pl);
					}
				}	
				
			}
		} catch (FileNotFoundException ex) {
			// This catch must stay before the IOException one, because FileNotFoundException is a
			// subclass of IOException.
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}
	
	/** Saves the playlist to an XML file for caching.
	 *  @param pl The playlist to save
	 *  @param filename The name of the XML file to which the playlist is saved
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with
		// an error broadcast.
		if ((pl != null) && (filename != null) && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
					// Returning here skips the error status and error broadcast below.
					return ;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status is persisted so readStatus can see it from other components and later instances.
	 * commit() writes synchronously, so the stored value is current before any broadcast that
	 * follows.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor prefEditor = preferences.edit();
			if (prefEditor != null) {
				prefEditor.putString("STATUS", status.name());
				prefEditor.commit();
			}
		}
	}
	
	/** Broadcasts the error status of the last requested operation.
	 *  Status description is stored in the EXTRA_STATUS extra.
	 *  Optionally, the extra filename describing the required
	 *  operation is followed by the PLAYLIST_ID describing the "current"
	 *  playlist being manipulated.
	 *  @param filename The filename associated with the operation that
	 *  causes this error. Will be null if not available.
	 *  @param playlistId The ID of the "current" (also the last loaded)
	 *  playlist. Will be null if not available.  
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status field, so callers must call updateStatus before
		// broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/** Reads the last operation status from persistent storage.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, 0);
		if ((preferences != null) && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant, so renaming a constant affects statuses already stored.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** Returns the current working playlist 
	 *  @return Either the last loaded playlist or the last expanded playlist,
	 *  as long as the latest request was successfully processed. 
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/** Returns true if the status indicates that the current playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the persisted status, not the live field, so the value may have been
		// left by an earlier service instance.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/** Returns true if the status indicates that the current playlist is being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving, because an expand may end with a save.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/** Returns true if the status indicates that the current playlist is being saved or expanded.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish; only loads are marked cancelled here.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/** Handles a load, expand or save request.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60L*60L*24L); // 1 day
				if ((filename != null) && !"".equals(filename)) {
					Playlist pl = this.loadPlaylist(filename, maxAgeMillis);
					// Cancellation from any source turns the result into CANCELLED_LOADING, even
					// when a playlist was loaded.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (pl != null) {
							if (pl != null) {
								Intent bcast = new Intent();
								bcast.setAction(BCAST_PLAYLIST_LOADED);
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								// lastPlaylist is replaced only after a successful load.
								lastPlaylist = pl;
								bcast.putExtra(EXTRA_FILENAME, filename);
								bcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								broadcaster.sendBroadcast(bcast);
							}
						} else {
							Intent bcast = new Intent();
							bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
							// when the loader reported an error.
							bcast.putExtra(EXTRA_STATUS, status.name());
							bcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(bcast);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the last loaded playlist; without one it ends in
				// ERROR_EXPANDING with no IDs in the broadcast.
				Playlist cur = Radio40411_PlaylistManager.lastPlaylist;
				if (cur != null) {
					String curId = cur.id;
					Playlist exp = null;
					
					// All four resource IDs are required. 0 is not a valid resource ID, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savedFilaname = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs the flag and a non-empty filename. A null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(savedFilaname) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cur.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(cur.id, cur.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The header fields are copied so the expanded playlist keeps the
								// metadata of the playlist it replaces.
								expander.description = cur.description;
								expander.author = cur.author;
								expander.link = cur.link;
								expander.imageUrl = cur.imageUrl;
								exp = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if ((expander != null) && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, curId);
					} else if (exp != null) {
						updateStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(cur);
						
						if (exp != null) {
							Intent bcast = new Intent();
							bcast.setAction(BCAST_PLAYLIST_EXPANDED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = exp;
							bcast.putExtra(EXTRA_PLAYLIST_ID, exp.id);
							broadcaster.sendBroadcast(bcast);
						}
						// Save to cache 
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so receivers see the
							// expansion before the save result.
							savePlaylist(exp, savedFilaname);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, curId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				Playlist cur = Radio40411_PlaylistManager.lastPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no last playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(cur, filename);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because queued intents reach
			// onHandleIntent only after the current job. The intent is still passed on and queued,
			// where onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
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
