/*
 * Runs playlist jobs in the background as a queued service: it loads a saved playlist from a file,
 * expands the current playlist with tracks from string-array resources, and saves a playlist to a
 * file. Each step records a PlaylistStatus both in a field and in private shared preferences, so
 * other components can query progress through the static getters without binding to the service.
 * The result of each job is reported as a local broadcast carrying the file name, the playlist id
 * and the status name. The last playlist loaded or expanded is kept in a static field that later
 * expand and save requests work on.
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

public class Radio40401_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the service's worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel request in onStartCommand and checked by load and expand jobs; nothing in
	 * this class sets it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * The prefix comes from a static method so these constants can be built during class
	 * initialisation.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	private static final String PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String ERROR = getPrefix() + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev28487.app291093.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev28487.app291093.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev28487.app291093.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev28487.app291093.Radio40401.PlaylistManager";

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a saved playlist of any age
	 * is accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio40401_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	public Radio40401_PlaylistManager() {
		super("Radio40401_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the default is one day: 1000 * 60 * 60 * 24 =
				// 86,400,000 ms.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// Cancellation takes priority over the load result, so a cancelled job reports
					// an error broadcast rather than a loaded or not-loaded broadcast.
					if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left behind, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
						// loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast goes out, so
						// receivers that call getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					// A resource id missing from the intent defaults to 0, and getStringArray
					// rejects that id with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check because "".equals(null) is false.
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel request that arrived before this job started stops it before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = playlistToExpand.author;
								expander.link = playlistToExpand.link;
								expander.description = playlistToExpand.description;
								expander.imageUrl = playlistToExpand.imageUrl;
								// The new builder copies the title, author, link, description and
								// image of the current playlist, so only the track list comes from
								// the resource arrays.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The builder can be cancelled from the main thread while addTracks or build
					// is running, so its state is checked again after the build returns.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlistToExpand);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs only after the expanded playlist has become the current
						// one and its broadcast has been sent.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current at the time, which may be null. savePlaylist
				// turns a null playlist into ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel request can reach a job
		// already running on the worker thread. The CANCEL intent is still queued by super, and
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileHandler != null) {
				fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone during a save, so a save in progress is not marked cancelled
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING && fileHandler != null) {
			if (fileHandler.isPending() || fileHandler.isRunning()) {
				fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Extras are added only when they are known, so receivers must allow for a missing file
		// name or playlist id.
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * success is set only after save returns without an IOException. A null playlist, a null or
	 * empty name, or a failed write all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		boolean success = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is stored in the field so onStartCommand and onDestroy can reach it while
			// the save runs.
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler != null) {
				try {
					fileHandler.save(this, fileName);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough. A stale, missing, failed or
	 * cancelled load returns null, and the reason is left in status.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		PlaylistStatus newStatus = status;
		final long now = System.currentTimeMillis();
		// A new loader is made for each load, replacing the one from any earlier job.
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				fileHandler.load(this, fileName);
				// If the loader was cancelled, the status is left unchanged and null is returned.
				if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
					final long lastModified = fileHandler.timestamp;
					// For example, with now = 10,000,000 and timestamp = 9,000,000 the age is
					// 1,000,000 ms, which is fresh under the one-day default. A timestamp of
					// 10,500,000 gives an age of -500,000 and is treated as STALE.
					final long age = now - lastModified;
					// A positive max age rejects saved playlists that are too old or dated in the future
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						newStatus = PlaylistStatus.STALE;
						setStatus(newStatus);
					} else {
						playlist = fileHandler.getPlaylist(this);
						newStatus = PlaylistStatus.FRESH;
						setStatus(newStatus);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!fileHandler.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
				setStatus(newStatus);
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(newStatus);
			}
		}
		return playlist;
	}

	/**
	 * The field update and the preference write happen together, so the in-process value and the
	 * value read by getStatus match. commit writes synchronously before returning.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio40401_PlaylistManager.currentPlaylist = playlist;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading, so callers polling this see the expand job as part of the
		// load.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, because an expand request can end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the value persisted by setStatus and returns UNKNOWN if none has been stored. valueOf
	 * throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Shared by the action and broadcast names, so receivers must build their intent filters from
	 * the same prefix.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev28487.app291093.Radio40401.PlaylistManager.";
	}
}
