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
 * Handle playlist related actions on a long-running task thread.
 */
public class Radio40412_PlaylistManager extends IntentService {
	// Intent actions
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	/**
	 * The action strings start with getPrefix(), which returns a literal, so calling it from a
	 * static initializer is fine. Senders must use these constants rather than rebuilding the
	 * strings.
	 */
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev28487.app291093.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev28487.app291093.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev28487.app291093.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Status broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	// Shared Preferences
	public static final String PREFS_NAME = "com.mivorio.dev28487.app291093.Radio40412.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	// Loader and builder used by the worker thread
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	// State
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	// Memory Cache
	private static Playlist currentPlaylist = null;
	// Broadcasts
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates a {@link Radio40412_PlaylistManager} intent to load given playlist, with no maximum age.
	 * @param context the context to use when creating the intent
	 * @param filename the name of the file to load
	 * @return a new {@link Radio40412_PlaylistManager} intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio40412_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check, overriding the one-day default used when this extra is
		// absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Get the name prefix used for this radio.
	 * @return a string containing the prefix
	 */
	public static String getPrefix() {
		return "com.mivorio.dev28487.app291093.Radio40412.PlaylistManager.";
	}
	
	/**
	 * Returns the current playlist.
	 * @return the current Playlist
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Set the current playlist.
	 * @param playlist the Playlist to set
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns the current status of playlist manager.
	 * @param context the current context
	 * @return the {@link PlaylistStatus} object
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// valueOf throws for a stored name that is no longer an enum constant, so renaming
				// a PlaylistStatus constant breaks prefs saved under the old name.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * Returns true if the current status is {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING};
	 * otherwise, returns false.
	 * @param context the current context
	 * @return true if current status is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted status, so it can report a status left behind by an earlier service
		// instance.
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the current status is {@link PlaylistStatus#EXPANDING}; otherwise, returns false.
	 * @param context the current context
	 * @return true if current status is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the current status is {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING};
	 * otherwise, returns false.
	 * @param context the current context
	 * @return true if current status is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Broadcasts an error with the current status.
	 * @param filename optional file name of the playlist that caused the error
	 * @param playlistId optional id of the playlist that caused the error
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers must call setStatus before broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sets the current status of playlist manager and persists it to shared preferences.
	 * @param status the status to set
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so getStatus already sees the new value when the
				// following broadcast goes out.
				editor.commit();
			}
		}
	}
	
	public Radio40412_PlaylistManager() {
		super("Radio40412_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop an unfinished load unless a file is being saved, and cancel a running expansion
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Handle Intents on a background thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			Playlist playlist = null;

			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// First, set the status
				setStatus(PlaylistStatus.LOADING);
				// Load the playlist from file; the default maximum age is one day
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms = 24 * 60 * 60 * 1000, one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Don't let listeners know if cancelled
				if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Broadcast that the playlist was loaded (or not)...
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Save in cache
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
					// still LOADING when the loader failed without throwing.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				boolean savePlaylistAfterExpanding = false;
				// First, set the status
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the current playlist
				playlist = currentPlaylist;
				String currentPlaylistId = null;
				if (playlist != null) {
					currentPlaylistId = playlist.id;
					// A missing resource id defaults to 0, and getStringArray then throws, so
					// senders must supply all four ids.
					final int speciesFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int speciesTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int speciesDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int speciesTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so the save step later reports
					// ERROR_SAVING.
					savePlaylistAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// The cancelled flag is never reset, so every later expand in this service
					// instance is refused.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Only id, title and the header fields below carry over. Tracks come
							// solely from the resource arrays.
							builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (builder != null) {
								String[] files = resources.getStringArray(speciesFilesResId);
								String[] titles = resources.getStringArray(speciesTitlesResId);
								String[] descs = resources.getStringArray(speciesDescriptionsResId);
								String[] trackTypes = resources.getStringArray(speciesTrackTypesResId);
								builder.subtitle = playlist.subtitle;
								builder.largeIconName = playlist.largeIconName;
								builder.iconName = playlist.iconName;
								builder.description = playlist.description;
								playlist = builder.addTracks(files, titles, descs, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Don't let listeners know if cancelled
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				// Broadcast that the playlist was expanded...
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the cached playlist before it is replaced by the expanded one
					// below.
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Save in cache
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Save the playlist if requested
					if (savePlaylistAfterExpanding) {
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						// savePlaylist moves the status on to SAVED or ERROR_SAVING, so EXPANDED
						// is not the final status here.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// First, set the status
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist to file, if there is one
				playlist = currentPlaylist;
				// With no cached playlist this reports ERROR_SAVING.
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Attempt to load a playlist from the given file.
	 * @param filename the filename of the playlist to load
	 * @param maxAgeMillis maximum age before playlist is discarded; 0 for no max age
	 * @return the {@link Playlist} object
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel, null is returned and the status stays LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A timestamp in the future (negative age) also counts as stale. Example: max
					// 86400000, file written 25 h ago gives age 90000000, so the result is STALE
					// with no playlist.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Must precede the IOException catch, since FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Save the given playlist to the given file.
	 * @param playlist the Playlist to save
	 * @param filename the file to be saved
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set again because the expand path arrives here with status EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field that cancel and onDestroy inspect.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast that the playlist was saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Error if we got to this point
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread before the intent is queued, so a task already running
				// in onHandleIntent can see the cancel.
				cancelled = true;
				// Stop any unfinished loading or saving
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Stop the service
				stopSelf();
			}
		}
		
		// Still queues the CANCEL intent; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
