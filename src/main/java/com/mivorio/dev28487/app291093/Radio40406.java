package com.mivorio.dev28487.app291093;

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
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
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

import java.io.File;
import java.io.IOException;

public class Radio40406 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
	/**
	 * Builder name given both to the playlist built from resources in onCreate and to the empty
	 * playlist handed to the playlist manager in expandPlaylist, so both paths produce playlists
	 * under the same name.
	 */
	private static final String	PL_PATH = "Radio40406/radio_playlist_291093_28487_40406";

	/**
	 * These three codes serve as the pending permission type and as the request code passed to
	 * requestPermissions, which is how onRequestPermissionsResult maps a result back to a
	 * RingtoneManager type.
	 */
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;  // Ringtone
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;  // Notification
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;  // Alarm
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending ringtone request.
	 */
	private static final int ACTION_MANAGE_WRITE_SETTINGS = 50; // Write settings

	private static final String	MODULE_TYPE = "Radio";
	/**
	 * Ids of the managed dialogs handled by onCreateDialog and onPrepareDialog; the downloading
	 * dialog is the one that starts the metadata fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_DOWNLOADING_TRACK_INFO = 3;

	/**
	 * -1 means not yet resolved; onCreate fills it through AppNameResolver.resolveId, and it is
	 * later passed to getAppName for the fallback share text.
	 */
	int accentColor = -1;

	/**
	 * -1 in both fields means no permission request is in flight; every path sets or clears the
	 * two fields together, and the index is only read when the type is also set.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionAction = -1;
	/**
	 * Replaced in onStart with the mode from PodcastPreferences.
	 */
	private PlayerMode playerStyle = PlayerMode.STREAM;
	private Toast toast = null;
	/**
	 * Starting values that applyToolbarTheme overwrites, since onCreate ends by calling it with
	 * -1.
	 */
	private int toolbarThemeColor = -536870913;
	private int toolbarAccentColor = -536870913;
	private int toolbarColor;
	private View trackInfoView;
	private String statusText; // Use the same text for the now playing text
	/**
	 * serviceBound is set only by playerConnection; serviceStarting marks a bind that is still
	 * pending, so onStart does not bind a second time before the connection arrives. onStop clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * These flags gate both the entries added in onCreateTrackMenu and the matching cases in
	 * onContextItemSelected; the ringtone entry also needs hasTelephony.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
	 * toolbar.
	 */
	private boolean showShareItem = true;

	/**
	 * Flipped on each tick of blinkRunner so the time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	/**
	 * Screen rotation recorded in onCreate from the default display.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 when none; whichever of the service
	 * connection or refreshPlaylistList runs the auto-play first resets it to -1 so it plays at
	 * most once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs when AudioService binds: refreshes the controls, then either gives the service this
	 * playlist or adopts the service's instance when it holds the same playlist, and finally runs
	 * any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands back the service through serviceRef; later checks still test
			// audioService for null before using it.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			
			// Refresh UI
			updatePlaybackUi();
			// A paused track of this playlist makes the time view blink, just as the Paused
			// broadcast does.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused && blinkRunner != null) {
					blinkRunner.start();
				}
			}

			// Resume the same playlist if possible
			if (playlist != null && audioService != null) {
				Playlist serPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, simply takes ours, with auto resume
				// turned off.
				if (serPlaylist == null || serPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(serPlaylist)) {
					playlist = serPlaylist;
					audioService.playerType = 3;
					audioService.setAutoResume(false);

					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serPlaylist);
					}
				}

				// Check if we're trying to auto-play a track
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * On every bind, the cache service switches to its cache file and preloads this activity's own
	 * file before CacheSyncTask starts, so the task reads entries for this playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cn, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preload("Radio40406_cache.dat");
			// Kept in cacheTask so onStop can cancel it; the task reads playlist and both services
			// from the activity it is given.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio40406.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheStatus = null;
		}
	};

	/**
	 * The list being shown. It can be replaced by the service's instance on connect, or by the
	 * manager's playlist when a LOADED or EXPANDED broadcast arrives.
	 */
	private Playlist playlist;
	private TrackInfoLoader cacheStatus;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	// Playlist
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Music ctrls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private Radio40406.CacheSyncTask cacheTask;

	// Track info
	int trackInfoScrollY;
	/**
	 * Text for the track info dialog. fillTrackInfo writes it, onSaveInstanceState and onCreate
	 * carry it across recreation, and onPrepareDialog hides every section whose text is null or
	 * empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is saved as a parcelable, so a fetch that was in
	 * progress marks the state as restored in onCreate.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running metadata task (stream, asset or file). It is cancelled from the progress dialog's
	 * cancel listener and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item's uri by isNewBadHtml and kept across recreation. volatile makes a
	 * write on one thread visible to the others.
	 */
	volatile String lastBadHtml;

	// Status
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainedInstance;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshItem runs before the options menu exists, so that onCreateOptionsMenu
	 * starts the progress view later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;

	/**
	 * True from the moment showTrackInfo displays the dialog until OK or cancel; while it is true,
	 * onPrepareDialog fills the views and onSaveInstanceState records the scroll offset.
	 */
	boolean showingTrackInfo;

	/**
	 * Milliseconds between progress updates while playing.
	 */
	private final static int DELAY = 1000; // 1 second
	/**
	 * Started when playback is Paused and stopped on other states; each tick alternates the time
	 * view's visibility, so the elapsed time blinks while paused.
	 */
	private BlinkController blinkRunner = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Shows the service position on the seek bar and time view, using 0:00 when the position is
	 * -1. It reposts itself only while the service is playing, so the loop ends by itself once
	 * playback stops or pauses.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, DELAY);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, DELAY);
					}
				}
			}
		}
	};

	/**
	 * Static, so one helper is shared by every instance of this activity; used only by
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();

	private static boolean enabled = true;

	/**
	 * Looks the view up lazily, because onStop and playTrack can leave it unset; it does nothing
	 * if the layout has no such view.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.mivorio.dev28487.app291093.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Builds the share text for an item as "title (artist, album, year)", leaving out empty parts.
	 * Examples: artist "A", no album, year "1999" gives "Song (A, 1999)"; only album "X" gives
	 * "Song (X)"; no artist, album or year gives plain "Song". An item without a title uses its
	 * uri alone. The result is always the listening_to string formatted with that text, which is
	 * empty for a null item or one with neither title nor uri.
	 */
	private String buildTrackText(AudioItem item) {
		String trackName = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean validArtist = (artist != null && artist.length() > 0);
				boolean validAlbum = (album != null && album.length() > 0);
				boolean validYear = (year != null && year.length() > 0);
				if (validArtist || validAlbum || validYear) {
					trackName = title + " (";
					if (validArtist) {
						trackName += artist;
						if (validAlbum) {
							trackName += ", " + album;
						}
						if (validYear) {
							trackName += ", " + year;
						}
					} else {
						if (validAlbum) {
							trackName += album;
							if (validYear) {
								trackName += ", " + year;
							}
						}
						else if (validYear) {
							trackName += year;
						}
					}
					trackName += ")";
				} else {
					trackName = title;
				}
				// Remote items also carry their uri after a space, so the shared text includes the
				// stream address.
				if (item.isRemote()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackName = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Records the type and index first, because the rationale dialog's callbacks and
	 * onRequestPermissionsResult read them later. Without the permission it either shows the
	 * rationale dialog or asks directly; with it, it sets the sound at once and clears the pending
	 * state.
	 */
	private void requestStoragePermission(final int type, final int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionAction = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionAction = -1;
					}
				};
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionType is used as the request code here, matching
								// the direct request below, so the result switch can recover the
								// type.
								ActivityCompat.requestPermissions(Radio40406.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionAction = -1;
								break;
						}
					}
				};

				showPermissionDialog(message, clickListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else { // Permission granted
			// A type other than the three known codes sets nothing, but the pending state is still
			// cleared.
			switch (type) {
				case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionAction = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is younger than
	 * maxAgeMillis; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * NOT_LOADED triggers an expansion.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent loadPlaylistIntent = new Intent("com.mivorio.dev28487.app291093.Radio40406.PlaylistManager.action.LOAD", null, this, Radio40406_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", "Radio40406_playlist.json");
		loadPlaylistIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(loadPlaylistIntent);
	}

	/** Drops the pending fetch, as showTrackInfo does first. */
	void stopShowTrackThread() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/** The dialog's views are filled by onPrepareDialog when it shows. */
	void initTrackLabels() {
	}

	void onFullUpdateUI() {
		// Resets the saved scroll so the next track info dialog opens at its top.
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the fetch state at once, then posts the dialog change to the handler. The handler is
	 * created with the activity, so the removal of the progress dialog and the display of the info
	 * dialog run on the main thread, whichever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog discards the managed progress dialog rather than hiding it, so
					// the next showDialog creates it again and onPrepareDialog starts a fresh
					// fetch.
					removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					Analytics.logAction(MODULE_TYPE, "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Applies the mode to both the local playlist and the service's playlist, because they can be
	 * different objects, then stores its name under PLAYLIST_MODE. commit writes synchronously.
	 * The options-menu callers pass null, so only the shuffle button shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, final String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newShuffleMode;
		}

		// Save the new playlist mode
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The service is updated through setRepeatMode and the local playlist directly; the mode name
	 * is stored under REPEAT_MODE in the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, final String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}

		// Save the new repeat mode
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	// Copies the item and stream metadata into the fields shown by the track info dialog
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastText;
		// Metadata counts only when it is not null and not the shared empty instance, compared by
		// identity. Then a non-empty description follows the title after a blank line: title "T"
		// and description "D" give "T", two line separators, then "D". The status block lists
		// online state, current and unique listeners, peak, maximum and bitrate.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getDescription().length() > 0 ? item.title + separator + separator + metadata.getDescription() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always cleared, so onPrepareDialog hides those three sections
		// for radio items.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument;
	 * dismissing the dialog goes to the cancel listener instead.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private void updatePlayPauseButtons(boolean serviceIsPlaying) {
		// Pause shows only when the service is playing this activity's playlist; in every other
		// case play shows. Exactly one of the two buttons is visible whenever both exist.
		boolean isPlaying = (serviceIsPlaying && isPlayingThisPlaylist());
		// Play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null url, and false when the url equals lastBadHtml; this decides whether a live
	 * stream's metadata is fetched or shown as empty.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Always asks through a dialog. OK opens the system screen for changing this package's
	 * settings permission, and onActivityResult then continues to the storage step with the stored
	 * type and index.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionAction = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionAction = -1;
			}
		};
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev28487.app291093"));
						startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionAction = -1;
						break;
				}
			}
		};
		showPermissionDialog(message, clickListener, cancelListener);
	}

	// Carries the current track of the service's playlist over to the newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		AudioService service = audioService;
		if (service != null && newPlaylist != null) {
			Playlist serviceTmpPlaylist = service.getPlaylist();
			if (serviceTmpPlaylist != null) {
				Playlist.checkState();
				// The index is carried over only when the service holds a different object that is
				// the same playlist. A different playlist returns without touching the service.
				// The saved index is kept when the item there is still the service's current item;
				// otherwise the current item is looked up in the new list, first as an item and
				// then by uri. Example: the service is at index 4, but that track is at index 2 in
				// the new list, so the index becomes 2.
				if (!serviceTmpPlaylist.isSameAs(playlist)) {
					if (!serviceTmpPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int saveIndex = serviceTmpPlaylist.getCurrentIndex();
					if (saveIndex == -1 || !AudioItem.areSame(serviceTmpPlaylist.getItem(saveIndex), service.getCurrentItem())) {
						AudioItem saveItem = service.getCurrentItem();
						if (saveItem != null) {
							saveIndex = newPlaylist.indexOf(saveItem);
							if (saveIndex == -1) {
								saveIndex = newPlaylist.indexOfUri(saveItem.uri);
							}
						}
						else {
							saveIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(saveIndex)) {
						newPlaylist.setCurrentIndex(saveIndex);
					}
				}
				// Copies the service's playback state so the new list shows the same playing or
				// paused marker.
				newPlaylist.playbackState = service.getState();
			}
			// Reached whenever the service already had a playlist that is this object or the same
			// playlist, and also when it had none at all.
			service.setPlaylist(newPlaylist);
			service.playerType = 3;
		}
	}

	/**
	 * Reuses a single Toast, so quick repeated presses replace the message rather than queueing
	 * several toasts.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyToolbarTheme(int newToolbarColor) {
		// -1 means "take the colour from the theme": the toolbar theme's text colour is used. If
		// the theme attribute is missing, toolbarThemeColor keeps its previous value. The accent
		// comes from the same theme, with the text colour as fallback.
		if (newToolbarColor == -1) {
			int currentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (currentTheme != 0) {
				int toolbarTheme = ThemeUtils.obtainTheme(this, currentTheme);
				newToolbarColor = ThemeUtils.getTextColor(toolbarTheme);
				toolbarThemeColor = newToolbarColor;
			}
		}
		else {
			toolbarThemeColor = newToolbarColor;
		}
		toolbarAccentColor = toolbarThemeColor;

		int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			int themeId = ThemeUtils.obtainTheme(this, themeAttr);
			toolbarAccentColor = ThemeUtils.getAccentColor(themeId, toolbarThemeColor);
		}

		// Apply the theme color to all the icons
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarThemeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarThemeColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean isPlayingThisPlaylist() {
		// Compares by isSamePlaylist rather than identity, so an equivalent playlist loaded again
		// by the manager still counts as the one being played.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private SharedPreferences getPlayerPreferences() {
		// Mode 0 is MODE_PRIVATE; this named file holds the shuffle and repeat modes, and it is
		// separate from the activity's own preferences used for the list position.
		return getSharedPreferences("com.mivorio.dev28487.app291093.AudioActivity", 0);
	}

	/**
	 * Order of precedence: the local playlist's mode, then the service's, then SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaybackState() {
		// Stores the first fully visible row (0 when none is fully visible), plus the playback
		// state and current index, in the activity's private preferences; refreshPlaylistList
		// scrolls back to listIndex. Nothing is written before the layout manager exists.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 there is no runtime settings permission, so writing counts as
		// allowed.
		boolean available;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			available = Settings.System.canWrite(this);
		}
		else {
			available = true;
		}

		return available;
	}

	private AudioService audioService;
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE hides the
	 * ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Replaces the refresh icon with a progress view. If the menu is not built yet, it only sets
	 * the flag so onCreateOptionsMenu can do it later.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the plain refresh icon and drops any deferred request.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void updatePlaybackUi() {
		// Refresh the UI
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int time = audioService.getPosition();
				if (time != -1) {
					setCurrentTimeText(TimeFormatter.format(time));
				}
				else {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressRunnable, DELAY);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setTrackTitle(final String trackTitle) {
		// Keeps the text in statusText so onSaveInstanceState can restore the title after
		// recreation.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		boolean reachable = sharedHelper.isReachable(this, "material");
		return reachable;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == ACTION_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionAction != -1) {
					requestStoragePermission(pendingPermissionType, pendingPermissionAction);
				}
			}
			else { // Permission not granted
				pendingPermissionType = -1;
				pendingPermissionAction = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent svc = null;
			switch (view.getId()) {
				case R.id.play:
					// Start or resume playing
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int startIndex = 0;
						if (playlist != null) {
							startIndex = playlist.getCurrentIndex();
						}
						svc.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", startIndex);
						svc.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);

						startService(svc);
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						Analytics.logEvent(MODULE_TYPE, "Play", "Radio40406");
					}
					break;
				case R.id.pause:
					// Pause playback/play back if already paused
					if (audioService != null) {
						svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(svc);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(svc);
					}
					break;
				// Previous and next go to the service only when it is playing this playlist;
				// otherwise they move the local current index and refresh the list, so the
				// highlighted row changes without starting playback.
				case R.id.prev:
					if (isPlayingThisPlaylist()) {
						svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(svc);
					}
					else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isPlayingThisPlaylist()) {
						svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(svc);
					}
					else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceMode.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle:
					// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL, null
					// included, turns shuffle off.
					Playlist.ShuffleMode shuffleMode = getPlaybackMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
					// mode counts as OFF.
					Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
					}
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		Intent intent = null;
		// The item id carries the track position and the group id picks the action, matching how
		// onCreateTrackMenu builds the menu. An id of -1 and unknown groups go to the superclass.
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}
		else { // Handle our own menu
			boolean playStarted = false;
			switch (menuItem.getGroupId()) {
				// Only stores the item and opens the progress dialog; onPrepareDialog starts the
				// fetch that fills the info dialog.
				case 6: // Track Info
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							item.source.isLiveStream();
							gettingTrackInfoItem = item;
							showDialog(DIALOG_DOWNLOADING_TRACK_INFO);
						}
					}
					break;
				case 1: // Ringtone
					if (canSetRingtone) {
						// If settings can already be written, it goes straight to the storage
						// permission step; otherwise the settings dialog comes first and
						// onActivityResult continues from there.
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
						}
					}
					break;
				case 2: // Notification
					if (canSetNotificationSound) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
						}
					}
					break;
				case 3: // Alarm
					if (canSetAlarmSound) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
						}
					}
					break;

				case 4: // Share
					if (canShare) {
						String trackText = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								trackText = buildTrackText(item);
								// Falls back to a "listening to" text naming the app when the item
								// gives no text.
								if (trackText.length() == 0) {
									trackText = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case 16: // Stream - Pause
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the service holds this playlist and the
						// chosen row is its current track, so a menu on another row does not stop
						// unrelated playback.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17: // Stream - Stop
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18: // Stream - Reset position
					if (audioService != null && playlist != null) {
						boolean needUpdate = false;
						// For the current track it stops playback and zeroes the saved progress.
						// For any other row it only zeroes the progress, and only when the cache
						// service is bound. The list is redrawn only if one of these happened.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								String id = playlist.getUri(trackIndex);
								audioCacheService.setItemProgress(id, 0);
							}
							needUpdate = true;
						}
						// Clear the saved resume position of the item
						else {
							if (audioCacheService != null) {
								String id = playlist.getUri(trackIndex);
								audioCacheService.setItemProgress(id, 0);
								needUpdate = true;
							}
						}

						if (needUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: // Delete cache file
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							// Deletes through the bound cache service when there is one, otherwise
							// by sending a DELETE intent that starts the service.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(item.uri);
							}
							else {
								intent = new Intent(
									"com.mivorio.dev28487.app291093.AudioCache.action.DELETE", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class);

								// Put the item data into the intent
								intent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;

				case 14: // Mp3 file - Play (i.e. from an unplayed file)
				case 15: // Mp4 file - Play (i.e. from an unplayed file)
					playTrack(trackIndex);
					playStarted = true;
					break;

				case 12: // Stream -Download for offline playback
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							// Only non-live, downloadable items are queued; the intent fallback
							// sets AUTOPLAY to false so the file is only downloaded.
							if (item.isDownloadable() && !item.source.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(item.uri);
								}
								else {
									intent = new Intent(
										"com.mivorio.dev28487.app291093.AudioCache.action.DOWNLOAD", 
										null, 
										getApplicationContext(), 
										AudioCacheService.class);

									// Put the item data into the intent
									intent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", item.uri);
									intent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;

				case 13: // Stream - Cancel download
					// Cancelling needs a bound cache service; without one nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;

				case 11: // Stream - Download and play the cached version
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							if (item.isDownloadable() && !item.source.isLiveStream()) {
								// Builds a PLAY PendingIntent that the cache service fires once
								// the download completes. It carries the track index, player type,
								// playlist id, manager action prefix, title and a nested
								// PendingIntent that reloads the playlist. Each PendingIntent gets
								// a new request code from IdGenerator, because PendingIntents
								// whose intents differ only in extras would otherwise be treated
								// as one and reused.
								int intentId = IdGenerator.next();
								Playlist tempPlaylist = playlist;
								String title = item.title;

								intent = new Intent(
									"com.mivorio.dev28487.app291093.audio.action.PLAY", 
									null, 
									this, 
									AudioService.class);

								// Put the playlist data into the intent
								intent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);

								if (tempPlaylist != null) {
									intent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_ID", tempPlaylist.id);
								}
								intent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_MANAGER_PREFIX", Radio40406_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									intent.putExtra("com.mivorio.dev28487.app291093.extra.TITLE", title);
								}

								// Playlist load intent
								Intent svc = Radio40406_PlaylistManager.buildLoadIntent(this, "Radio40406_playlist.json");
								intent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), svc, 0));

								PendingIntent pendingIntent = PendingIntent.getService(this, intentId, intent, 0);
								if (pendingIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.download(item.uri, false, true, pendingIntent);
									}
									else {
										intent = new Intent(
											"com.mivorio.dev28487.app291093.AudioCache.action.DOWNLOAD", 
											null, 
											getApplicationContext(), 
											AudioCacheService.class);

										// Put the item data into the intent
										intent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", item.uri);
										intent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(intent);
									}
									playStarted = true;
								}
								else {
									Toast.makeText(
										this, 
										R.string.error_unable_to_start_audio_service, 
										Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(menuItem);
			}

			// Only the play actions log an analytics event.
			if (playStarted) {
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent(MODULE_TYPE, "Play", "Radio40406");
			}
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio40406_activity_title);

		// Inflate the radio controls
		ViewStub configStub = (ViewStub) findViewById(R.id.music_controls);
		if (configStub != null) {
			configStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated layout keeps the id from its own layout rather than taking
			// one from the stub.
			configStub.setInflatedId(View.NO_ID);
			View layout = configStub.inflate();

			if (layout == null) {
				configStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// No null check here: the layout must provide the recycler view, since later code calls
		// its adapter directly.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppNameResolver.resolveId(this);
		}

		boolean restoredState = false;
		// restoredState is true when the info dialog was showing or a fetch was in progress; it
		// shortens the load age below to 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoredState = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				restoredState = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// See whether we should auto-play something
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// If the manager is idle, an expandable playlist is loaded through the manager; otherwise
		// the list is built now from the track file, title, description and type arrays, with
		// repeat OFF and the stored shuffle mode.
		if (!Radio40406_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio40406_track_types, R.array.Radio40406_track_files);

			// If we are expanding, or have a saved playlist, make sure that we
			// update the playlist
			if (playlistExpandable) {
				// Show that we're loading
				needRefreshAction = true;
				// 60 * 60 * 24 * 1000 = 86,400,000 ms, so a saved list up to one day old is
				// accepted on a fresh start; 0 is passed when track info state was restored.
				long startTime = (!showingTrackInfo && !restoredState) ? 60 * 60 * 24 * 1000 : 0;
				startPlaylistLoad(startTime);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = PL_PATH;
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio40406_track_files,
						R.array.Radio40406_track_titles,
						R.array.Radio40406_track_descriptions,
						R.array.Radio40406_track_types);
				resourceBuilder.addMode = Playlist.AddMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaybackMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				Playlist playlist = resourceBuilder.build();
				this.playlist = playlist;
				refreshPlaylistList();
			}
		}
		else {
			// When the manager is already busy, only a fresh start recomputes whether the list is
			// expandable and needs the refresh item; the progress view shows only while expanding.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio40406_track_types, R.array.Radio40406_track_files);
			}
			if (Radio40406_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();
			case DIALOG_DOWNLOADING_TRACK_INFO:
				ProgressDialog progressBar = new ProgressDialog(this);
				progressBar.setMessage(getString(R.string.getting_track_info));
				progressBar.setIndeterminate(true);
				progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// The listener acts only when a task exists; a cancel before any task
						// started leaves gettingTrackInfoItem set.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
						}
					}
				});
				return progressBar;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareItem) {
			android.view.MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			// Set an update action button
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case com.mivorio.dev28487.app291093.R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case com.mivorio.dev28487.app291093.R.id.refresh:
			// The list position and playback state are saved before expanding, so
			// refreshPlaylistList can scroll back once the expanded list arrives.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent(MODULE_TYPE, "Refresh", "Radio40406");
			Analytics.logAction(MODULE_TYPE, "Refresh", null);
			handled = true;
			break;

		case com.mivorio.dev28487.app291093.R.id.shuffle_mode_off:
			setShuffleMode(
				Playlist.ShuffleMode.SEQUENTIAL, 
				null);
			break;

		case com.mivorio.dev28487.app291093.R.id.shuffle_mode_on:
			setShuffleMode(
				Playlist.ShuffleMode.SHUFFLE, 
				null);
			break;

		case com.mivorio.dev28487.app291093.R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case com.mivorio.dev28487.app291093.R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case com.mivorio.dev28487.app291093.R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case com.mivorio.dev28487.app291093.R.id.share:
			String trackInfo = "";
			// Sharing prefers the service's now-playing text, skipping the no_track placeholder,
			// and adds the uri of a remote item. Without a service track it uses the playlist's
			// current item, and in the end falls back to the app name.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					trackInfo = getString(R.string.listening_to, trackTitle);
				}
				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null && trackItem.isRemote()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += trackItem.uri;
				}
			}
			else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem trackItem = playlist.getCurrentItem();
					trackInfo = buildTrackText(trackItem);
				}
			}
			if (trackInfo.length() == 0) {
				trackInfo = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
			startActivity(intent);
			handled = true;
			break;

		case com.mivorio.dev28487.app291093.R.id.stop:
			if (audioService != null) {
				Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent2);
			}
			handled = true;
			break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		else { // Our own menu item
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and playback state each time the activity leaves the
		// foreground.
		savePlaybackState();

		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						String title = trackInfoTitle;
						TextView titleTxt = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleTxt != null) {
							titleTxt.setText((title != null && title.length() > 0) ? title : getString(R.string.track_has_no_title));
						}

						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View underline = trackInfoView.findViewById(R.id.artist_line);
						titleTxt = (TextView) trackInfoView.findViewById(R.id.artist_text);
						String artist = trackInfoArtist;
						if (artist != null && artist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (underline != null) {
								underline.setVisibility(View.VISIBLE);
							}
							if (titleTxt != null) {
								titleTxt.setText(artist);
								titleTxt.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (underline != null) {
								underline.setVisibility(View.GONE);
							}
							if (titleTxt != null) {
								titleTxt.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.album_heading);
						underline = trackInfoView.findViewById(R.id.album_line);
						titleTxt = (TextView) trackInfoView.findViewById(R.id.album_text);
						String album = trackInfoAlbum;
						if (album != null && album.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (underline != null) {
								underline.setVisibility(View.VISIBLE);
							}
							if (titleTxt != null) {
								titleTxt.setText(album);
								titleTxt.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (underline != null) {
								underline.setVisibility(View.GONE);
							}
							if (titleTxt != null) {
								titleTxt.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.year_heading);
						underline = trackInfoView.findViewById(R.id.year_line);
						titleTxt = (TextView) trackInfoView.findViewById(R.id.year_text);
						String year = trackInfoYear;
						if (year != null && year.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (underline != null) {
								underline.setVisibility(View.VISIBLE);
							}
							if (titleTxt != null) {
								titleTxt.setText(year);
								titleTxt.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (underline != null) {
								underline.setVisibility(View.GONE);
							}
							if (titleTxt != null) {
								titleTxt.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						underline = trackInfoView.findViewById(R.id.shoutcast_line);
						titleTxt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

						String shoutcast = trackInfoShoutcast;
						if (shoutcast != null && shoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (underline != null) {
								underline.setVisibility(View.VISIBLE);
							}
							if (titleTxt != null) {
								titleTxt.setText(shoutcast);
								titleTxt.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (underline != null) {
								underline.setVisibility(View.GONE);
							}
							if (titleTxt != null) {
								titleTxt.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.description_heading);
						underline = trackInfoView.findViewById(R.id.description_line);
						titleTxt = (TextView) trackInfoView.findViewById(R.id.description_text);
						String description = trackInfoDescription;
						if (description != null && description.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (underline != null) {
								underline.setVisibility(View.VISIBLE);
							}
							if (titleTxt != null) {
								titleTxt.setText(description);
								titleTxt.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (underline != null) {
								underline.setVisibility(View.GONE);
							}
							if (titleTxt != null) {
								titleTxt.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case DIALOG_DOWNLOADING_TRACK_INFO:
				final AudioItem item = gettingTrackInfoItem;
				if (item != null) {
					// A live stream whose uri equals lastBadHtml is shown straight away with empty
					// metadata; any other stream is fetched with StreamInfoTask.
					if (item.source.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							gettingTrackInfoItem = item;
							StreamInfoTask.DownloadListener listener = new Radio40406TrackDownloadListener(this, item);
							trackInfoTask = new StreamInfoTask(listener);
							trackInfoTask.execute(new String[] { item.uri });
						}
						else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else {
						gettingTrackInfoItem = item;
						MetadataListener listener = new Radio40406TrackInfoMetadataListener(this, item);
						if (item.isAsset()) {
							trackInfoTask = new AssetInfoTask(listener);
							try {
								String url = item.uri;

								// Assets sit under the playlist folder when one is set: folder
								// "radio" and uri "a.mp3" open "radio/a.mp3".
								String folder = (playlist != null) ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									url = folder + "/" + url;
								}

								AssetManager assets = getAssets();
								AssetFileDescriptor afd = assets.openFd(url);
								trackInfoTask.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e) {
								// If the asset cannot be opened, the fetch state is cleared and a
								// fallback runnable is posted so the dialog can still be resolved.
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								Handler handler2 = handler;
								if (handler2 != null) {
									handler2.post(new Radio40406TrackInfoFallbackRunnable(this, item));
								}
							}
						}
						else {
							trackInfoTask = new FileInfoTask(listener);
							trackInfoTask.execute(new String[] { item.uri });
						}
					}
				}
				else {
					// With no item to fetch, an error notifier is posted and the event is logged.
					Handler handler2 = handler;
					if (handler2 != null) {
						handler2.post(new Radio40406TrackInfoErrorNotifier(this));
					}
					Analytics.logAction(MODULE_TYPE, "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Always clear pending permission info once we have a result
		pendingPermissionType = -1;
		pendingPermissionAction = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Radio40406_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long startTime = 60 * 60 * 24 * 1000;
				startPlaylistLoad(startTime);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerStyle = PodcastPreferences.getPlayerMode(this);

		// Connect to the player service
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent(
					"com.mivorio.dev28487.app291093.audio.action.START", 
					null, 
					this, 
					AudioService.class);
			intent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app291093.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev28487.app291093.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev28487.app291093.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev28487.app291093.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev28487.app291093.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register for broadcasts
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev28487.app291093.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register for broadcasts
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app291093.Radio40406.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev28487.app291093.Radio40406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev28487.app291093.Radio40406.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev28487.app291093.Radio40406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev28487.app291093.Radio40406.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register for broadcasts
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable) {
			if (!Radio40406_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws.
	 */
	private String getRingtoneTypeName(final int type) {
		int messageId = 0;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				messageId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				messageId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				messageId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(messageId);
	}

	/**
	 * The checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and telephony for ringtones. Only then is SetRingtoneService started with the item,
	 * the playlist folder and the type; each failure shows its own toast.
	 */
	private void setRingtoneFromItem(final int trackIndex, final int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(Radio40406.this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the current index first, then takes the item from the adapter, so nothing plays before
	 * the adapter exists. Without a service the index still moves but no intent is sent. If the
	 * service is not bound yet, the same play intent is used to bind it, and the connection
	 * callback then refreshes the controls.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// Get the item to play
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem trackItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (trackItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				// Put the playlist data into the intent
				intent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", trackIndex);

				startService(intent);
				// Clearing the view makes updatePlaybackUi write the new track's title again.
				trackTitleView = null;

				// Bind if needed
				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int themeColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev28487.app291093.R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev28487.app291093.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED both replace the playlist with the
	 * manager's current one, force repeat OFF, keep the shuffle mode, sync with the service and
	 * refresh the list. NOT_LOADED starts an expansion, and an expansion error hides the progress
	 * view.
	 */
	public class	PlaylistManagerReceiver extends	BroadcastReceiver {
		@Override
		public void	onReceive(Context context,	Intent	intent) {
			String	action = intent.getAction();
			if ("com.mivorio.dev28487.app291093.Radio40406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service with the
				// old list; a service without a playlist counts as ready.
				boolean	playPlaylistReady =	audioService !=	null && (audioService.getPlaylist()	== null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Enforce the only repeat mode and shuffle model we currently	support
				Playlist.RepeatMode	mergeRepeatMode	= Playlist.RepeatMode.OFF;
				// Read before the replacement, so the new list keeps the shuffle mode of the old
				// one.
				Playlist.ShuffleMode mergeShuffleMode = getPlaybackMode();

				Playlist playlist2 = Radio40406_PlaylistManager.getCurrentPlaylist();
				if (playlist2 != null) {
					playlist = playlist2;
					playlist.repeatMode = mergeRepeatMode;
					playlist.shuffleMode = mergeShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistList();
					// A freshly loaded list is saved at once; the expanded list is not saved here,
					// because the expand request asks the manager to save after expanding.
					savePlaylist();

					if (playPlaylistReady) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused && blinkRunner != null) {
							blinkRunner.start();
						}
					}
				}
			}
			else if	("com.mivorio.dev28487.app291093.Radio40406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if	("com.mivorio.dev28487.app291093.Radio40406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))	{
				boolean	playPlaylistReady =	audioService !=	null && (audioService.getPlaylist()	== null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Enforce the only repeat mode and shuffle model we currently	support
				Playlist.RepeatMode	mergeRepeatMode	= Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode mergeShuffleMode = getPlaybackMode();

				Playlist playlist2 = Radio40406_PlaylistManager.getCurrentPlaylist();
				if (playlist2 != null) {
					playlist = playlist2;
					playlist.repeatMode = mergeRepeatMode;
					playlist.shuffleMode = mergeShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistList();

					if (playPlaylistReady) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshItem();
			}
			else if	("com.mivorio.dev28487.app291093.Radio40406.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here
			}
			else if	("com.mivorio.dev28487.app291093.Radio40406.PlaylistManager.broadcast.ERROR".equals(action))	{
				String statusStr = intent.getStringExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.STATUS");
				if (statusStr	!= null) {
					// valueOf throws if the status name is not a PlaylistStatus constant.
					PlaylistStatus status	= PlaylistStatus.valueOf(statusStr);
					switch(status) {
						case	ERROR_SAVING:
						case	ERROR_LOADING:
							break;
						case	ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands the manager an empty playlist built with the same settings as onCreate, then sends
	 * EXPAND with the resource array ids and the file to save into afterwards. The refresh
	 * progress shows until the EXPANDED or error broadcast hides it.
	 */
	private void  expandPlaylist() {
		Intent expandPlaylistIntent = new Intent("com.mivorio.dev28487.app291093.Radio40406.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio40406_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = PL_PATH;
		builder.addMode = Playlist.AddMode.AUTOMATIC;
		builder.shuffleMode = getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		Radio40406_PlaylistManager.setCurrentPlaylist(builder.build());
		expandPlaylistIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40406_track_files);
		expandPlaylistIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40406_track_titles);
		expandPlaylistIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40406_track_descriptions);
		expandPlaylistIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40406_track_types);
		expandPlaylistIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", "Radio40406_playlist.json");
		expandPlaylistIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start expanding the playlist
		startService(expandPlaylistIntent);
		showRefreshItem();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev28487.app291093.Radio40406.PlaylistManager.action.SAVE", null, this, Radio40406_PlaylistManager.class);

		// Put the playlist data into the intent
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", "Radio40406_playlist.json");

		// Save the playlist
		Radio40406_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then scrolls to the saved row. A
	 * pending auto-play runs only when the service is stopped, or paused on another playlist.
	 * autoPlayTrack is cleared whether or not it played: with the service paused on this playlist
	 * and autoPlayTrack 3, nothing plays and it becomes -1.
	 */
	private void refreshPlaylistList() {
		if (recyclerView == null) {
			return;
		}

		// Set the adapter
		if (recyclerView.getAdapter() == null) {
			// Create the view adapter
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio40406);
			recyclerView.setAdapter(adapter);
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to where we remembered the list should be
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Check if we should auto-play a track
		if (playlist != null && audioService != null) {
			boolean playThisList = false;
			if (autoPlayTrack >= 0) {
				playThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playThisList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				playThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playThisList)) {
					playTrack(0);
				}
			}
			else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist. State changes update the
	 * buttons, seek bar, time, blinking and title, then redraw the list. Position broadcasts
	 * update the time, now-playing text goes to the title, and errors show their message in the
	 * title.
	 */
	public class	AudioServiceReceiver extends	BroadcastReceiver {
		@Override
		public void	onReceive(Context context,	Intent	intent) {
			String	action = intent.getAction();
			boolean	isSamePlaylist = isPlayingThisPlaylist();
			if (!isSamePlaylist) {
				return;
			}

			// If the state changed, update the UI
			if ("com.mivorio.dev28487.app291093.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.STATE");
				intent.getIntExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 0);

				// valueOf throws on a missing or unknown state name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkRunner != null && currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is cleared, unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updatePlaybackUi restarts the progress loop, which stopped reposting
						// itself while paused.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkRunner != null && currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkRunner != null) {
							blinkRunner.start();
						}
						break;
					case Preparing:
						// While preparing, the buttons show pause, as if playing, and the time is
						// reset to 0:00.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkRunner != null && currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				// Needed to make the list icon change from speaker to check
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev28487.app291093.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int progress = intent.getIntExtra("com.mivorio.dev28487.app291093.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					String timeText = TimeFormatter.format(progress);
					setCurrentTimeText(timeText);
				}
				else {
					int progress = intent.getIntExtra("com.mivorio.dev28487.app291093.extra.SEEK_POSITION", 0);
					String timeText = TimeFormatter.format(progress);
					setCurrentTimeText(timeText);
				}
			}
			else if ("com.mivorio.dev28487.app291093.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track string. With the service stopped, any text is
				// blanked, unless the title already shows no_track.
				String packagedStatusText = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.NOW_PLAYING_TEXT");
				if (packagedStatusText == null || packagedStatusText.length() == 0) {
					// If there is no text, just show "No track"
					packagedStatusText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					// Clear the text if stopped
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						packagedStatusText = "";
					}
				}
				setTrackTitle(packagedStatusText);
			}
			else if ("com.mivorio.dev28487.app291093.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here
			}
			else if ("com.mivorio.dev28487.app291093.broadcast.ERROR".equals(action)) {
				// Show the playback error
				String errorMessage = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}	

	public class	AudioCacheServiceReceiver extends	BroadcastReceiver {
		@Override
		public void	onReceive(Context context,	Intent	intent) {
		}
	}

	/**
	 * Runs off the main thread and reconciles cache entries with files on disk and with the
	 * player. A flagged entry loses its flag when its file is gone; a DOWNLOADED entry is flagged
	 * if its file exists and reset to NONE if not; queued downloads restart when online; PLAYING
	 * or STREAMING entries that are not the current track become STOPPED; and the current track
	 * gets STREAMING, PLAYING or PAUSED. It returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio40406 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] arguments) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean storageReady = NetworkState.isStorageReady();
				boolean online = NetworkState.isOnline();
				if (activity.audioService != null) {
					boolean comparePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist, comparePlaylist is false, so every PLAYING or
					// STREAMING entry is set to STOPPED whatever isSameAs returns for this item.
					AudioItem current = comparePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					// isCancelled is checked before each item, so the cancel in onStop ends the
					// loop between items.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(current);

							// Check the status of the item
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem ci = activity.audioCacheService.getItem(url);
								// A flagged cache entry stays flagged only while the storage is ready,
								// with a non empty path whose file exists; otherwise the flag is
								// cleared.
								if (ci.pinned) {
									boolean isValid = storageReady && activity.audioCacheService != null 
										&& ci.path != null && ci.path.length() > 0
										&& new File(activity.audioCacheService.getItemPath(ci.path)).exists();

									// The cached file is no longer valid
									if (!isValid) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} 
								else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isValid = storageReady && activity.audioCacheService != null 
											&& ci.path != null && ci.path.length() > 0
											&& new File(activity.audioCacheService.getItemPath(ci.path)).exists();

									if (isValid) {
										activity.audioCacheService.setItemFlag(url, true);
									}
									else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = ci.state;

								// Restart a queued download
								if (online && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								}
								// Fix a playing item when the player is no longer playing it
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) && (!comparePlaylist || !isCurrentItem)) {
									activity.audioCacheService
										.setItemState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's state is written even when the cache has no
							// entry for its uri.
							if (comparePlaylist && isCurrentItem) {
								CacheItem.CacheState state = null;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									}
									else {
										state = CacheItem.CacheState.PLAYING;
									}

									activity.audioCacheService.setItemState(url, state);
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a player service, only the file checks run; playback states are left
					// as they are.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem ci = activity.audioCacheService.getItem(url);
								if (ci.pinned) {
									boolean isValid = storageReady && activity.audioCacheService != null 
										&& ci.path != null && ci.path.length() > 0
										&& new File(activity.audioCacheService.getItemPath(ci.path)).exists();

									// The cached file is no longer valid
									if (!isValid) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} 
								else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isValid = storageReady && activity.audioCacheService != null 
											&& ci.path != null && ci.path.length() > 0
											&& new File(activity.audioCacheService.getItemPath(ci.path)).exists();

									if (isValid) {
										activity.audioCacheService.setItemFlag(url, true);
									}
									else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			Object result = Boolean.valueOf(changed);
			return result;
		}

		@Override
		protected void onPostExecute(Object cacheUpdated) {
			// Redraws the list only for an uncancelled run that changed something.
			if (!isCancelled() && ((Boolean) cacheUpdated) && activity.recyclerView != null) {
				// Needed to make the list icon change from speaker to check
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onTrackClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent(MODULE_TYPE, "Play", "Radio40406");
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem playlistItem = playlist.getItem(position);
			if (playlistItem != null) {
				menu.setHeaderTitle(playlistItem.title);

				// Show the track info button for all tracks
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * "Radio" lower-cased plus "_event" gives "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return MODULE_TYPE.toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio40406_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return MODULE_TYPE;
	}
}
