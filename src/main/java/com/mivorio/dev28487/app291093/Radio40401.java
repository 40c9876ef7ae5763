/*
 * Hosts a radio playlist screen. Tracks appear in a RecyclerView, playback is driven through a
 * bound AudioService, and per-track cache state is reconciled through a bound AudioCacheService.
 * The playlist is either built at once from resource arrays or obtained from
 * Radio40401_PlaylistManager, which answers LOAD, EXPAND and SAVE requests with local broadcasts.
 * Each new list is pushed into the audio service while keeping the service's current track.
 * Service, ringtone and playlist broadcasts update the title, time label, seek bar and play/pause
 * buttons. Services are bound and receivers registered in onStart, then released in onStop. Track
 * info uses two managed dialogs: progress dialog 3 starts a background fetch whose result fills
 * the trackInfo fields and opens dialog 2.
 */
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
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

import java.io.File;
import java.io.IOException;

public class Radio40401 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

	private static boolean showBanners = true;
	/**
	 * Shared by every instance of the activity; isParentReachable is the only method here that
	 * consults it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private TrackInfoLoader cacheServiceRef;
	/**
	 * Set when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
	 * this is true.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a refresh animation requested before the options menu existed, so
	 * onCreateOptionsMenu can start it once refreshMenuItem is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Asks for track 0 to be played once both playlist and service are available; it is cleared
	 * after the first attempt, whether or not playback started.
	 */
	private boolean autoPlayPending;
	private boolean playlistExpandable;
	private boolean retainingConfig;
	private boolean cacheBound;
	private MenuItem refreshMenuItem;
	private SeekBar progressBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int toolbarColor;
	/**
	 * Stays -1 until onCreate resolves it, and is then used to put the app name into generic share
	 * messages.
	 */
	int appNameId = -1;
	/**
	 * Sound type code (1 ringtone, 2 notification, 3 alarm) and row index carried across the
	 * confirm dialogs, the system settings screen and the permission callback; -1 in either means
	 * nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerMode listingMode = PlayerMode.STREAM;

	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved in instance state and compared with the no_track string.
	 */
	private String statusText;
	private android.widget.Toast toast = null;
	private int themeColor = 0xdfffffff;
	private int themeAccentColor = 0xdfffffff;
	/**
	 * serviceBindRequested stops onStart from issuing a second bind while one is in flight; onStop
	 * clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Toggled by each blink tick to alternate the time label's visibility.
	 */
	private boolean titleVisible = false;
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row index taken from the launching intent's AutoPlayTrack extra, -1 meaning none. It is
	 * consumed by whichever of onServiceConnected or refreshPlaylistView first runs with both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;
	private CacheSyncTask cacheSyncTask;
	
	// Used to keep track of track info while fetching it
	AudioItem pendingTrackItem;
	/**
	 * True while info dialog 2 should be on screen; its OK button and cancel clear it, and it is
	 * saved so a recreated activity restores the dialog state.
	 */
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose status page gave no metadata. isNewTrackInfoHtml compares
	 * against it so that stream is shown with empty metadata instead of being fetched again.
	 */
	volatile String lastBadTrackInfoHtml;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog, re-applied in onPrepareDialog and refreshed from
	 * the live view in onSaveInstanceState.
	 */
	int trackInfoScrollY;
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// updatePlaybackUi runs before the playlist is reconciled, so the UI reflects whatever
			// the service already holds.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Without both a playlist and a service there is nothing to reconcile, and any
			// auto-play request stays queued for refreshPlaylistView.
			if (playlist == null || audioService == null) {
				// Nothing to do...
				return;
			}
			
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null && serviceList.size() != 0) {
				// When the service already plays this same playlist, the activity adopts the
				// service's instance so the current index and state shown match what is playing,
				// and the adapter is pointed at that instance.
				if (playlist.isSamePlaylist(serviceList)) {
					// Use service's copy of playlist
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
			} else {
				// Update service with current playlist
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoResume(false);
			}

			// A specific auto-play row takes priority over the generic start-at-0 request, and
			// both requests are cleared so playback starts at most once.
			if (autoPlayTrack >= 0) {
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				playTrack(0);
				autoPlayPending = false;
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// The data file is switched before this activity's cache file is preloaded, and only
			// then does the CacheSyncTask start comparing cache entries with the playlist.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preload("Radio40401_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reaches the activity through this field, not through its enclosing
			// instance; it must be set before execute.
			cacheSyncTask.radio = Radio40401.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheServiceRef = null;
		}
	};

	/**
	 * Each tick flips the time label between visible and invisible, which marks paused playback.
	 * stopBlinking stops the ticks and forces the label visible again.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself every 1000 ms for as long as the service
	 * reports playing, so polling ends by itself after a pause or stop. A position of -1 shows
	 * 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * The request is stored first so the dialog listeners and onRequestPermissionsResult can read
	 * it. The sound code doubles as the permission request code, which lets
	 * onRequestPermissionsResult map the result back to ringtone, notification or alarm.
	 */
	private void checkStoragePermissionThenSetSound(int permissionRequest, int trackIndex) {
		pendingPermissionRequest = permissionRequest;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, the explanation dialog comes first. OK issues
			// the actual request, while Cancel, any other button or dismissal clears the pending
			// state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio40401.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No rationale is needed, so the request is made directly; the answer arrives in
				// onRequestPermissionsResult with requestCode equal to permissionRequest.
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequest);
			}
		} else {
			// Permission is already held, so the sound is set now and the pending state is
			// cleared. A code other than 1, 2 or 3 only clears the state.
			switch (permissionRequest) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist no older than maxAgeMillis
	 * (24 * 60 * 60 * 1000 = 86,400,000 ms from onCreate and onRestart). The answer comes back to
	 * PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		
		Intent intent = new Intent("com.mivorio.dev28487.app291093.Radio40401.PlaylistManager.action.LOAD", null, this, Radio40401_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", "Radio40401_playlist.json");
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Builds "title (artist, album, year)" with missing parts left out, appends the uri for remote
	 * items, and wraps the result in listening_to. For example, title "Jazz", artist "A", no
	 * album, year "1999" and remote uri "u" give "Jazz (A, 1999) u". With no title the uri alone
	 * is used and no parenthesis is added; with neither, an empty string is wrapped.
	 */
	private String formatNowPlaying(AudioItem current) {
		String message = "";
		if (current != null) {
			message = current.title;
			if (message == null || message.length() == 0) {
				message = current.uri;
				if (message == null || message.length() == 0) {
					message = "";
				} else {
					message = current.uri;
				}
			} else {
				String artist = current.artist;
				String album = current.album;
				String year = current.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				
				// Only the parts present are joined with ", ", so an album and year without an
				// artist give "(album, year)".
				if (haveArtist || haveAlbum || haveYear) {
					message += " (";
					if (haveArtist) {
						message += artist;
						if (haveAlbum) {
							message += ", " + album;
						}
						if (haveYear) {
							message += ", " + year;
						}
					} else if (haveAlbum) {
						message += album;
						if (haveYear) {
							message += ", " + year;
						}
					} else {
						message += year;
					}
					message += ")";
				}
				
				if (current.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += current.uri;
				}
			}
		}
		return getString(R.string.listening_to, message);
	}
	
	/**
	 * The task and pending item are cleared at once; the dialog swap is posted to the UI thread
	 * because callers may run elsewhere. At this point onResult has already recorded a stream with
	 * empty metadata in lastBadTrackInfoHtml, so the analytics label reads Invalid for such
	 * streams.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the fields are filled and dialog 2 is
					// shown, so onPrepareDialog for dialog 2 reads the new values.
					removeDialog(3);
					applyTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					String format = isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.logAction("Radio", "Show Track Info", format);
				}
			});
		}
	}
	
	private void applyTrackInfo(AudioItem item, TrackMetadata metadata) {
		// Metadata is compared by identity with the shared empty instance. In that case only the
		// item title is shown and the stream section text is blank, so onPrepareDialog hides that
		// section.
		if (metadata == null || metadata == TrackMetadata.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String newline = System.getProperty("line.separator");
			// A non-empty stream description is placed under the title after one blank line, as
			// title, separator, separator, description.
			trackInfoTitle = metadata.getDescription().length() > 0 ? item.title + newline + newline + metadata.getDescription() : item.title;
			String status = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			String curList = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
			String peakList = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			String maxList = getString(R.string.metadata_max_listeners, metadata.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
			// Status, current/unique listeners, peak, maximum and bitrate are joined with the
			// platform line separator, one per line.
			trackInfoShoutcast = status
				+ newline + curList
				+ newline + peakList
				+ newline + maxList
				+ newline + bitrate;
		}
		// Stream info carries no artist, album or year, so these are emptied and onPrepareDialog
		// hides their rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * A single listener serves both buttons and tells them apart by its which argument;
	 * cancelListener covers back-press or outside-touch dismissal.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * A true argument shows the pause button and hides play, but only when the service holds this
	 * playlist; every other case shows play and hides pause. The buttons are looked up once and
	 * cached.
	 */
	private void updatePlayPauseButtons(boolean showPlay) {
		boolean haveTrack = showPlay && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (haveTrack) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (haveTrack) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false when the cache service is unbound or the path is empty; otherwise it checks
	 * that the file at the service's resolved path exists. The activity is passed explicitly
	 * because CacheSyncTask calls this from doInBackground.
	 */
	private static boolean hasCachedFile(Radio40401 activity, String filePath) {
		if (activity.audioCacheService == null || filePath == null || filePath.length() <= 0) {
			return false;
		}
		File file = new File(activity.audioCacheService.getItemPath(filePath));
		return file.exists();
	}
	
	/**
	 * Callers pass a stream uri. The result is true unless the uri equals the last one that gave
	 * no metadata, and null is never new.
	 */
	private boolean isNewTrackInfoHtml(String html) {
		if (html == null) {
			return false;
		}
		
		if (!html.equals(lastBadTrackInfoHtml)) {
			return true;
		}
		
		return false;
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50, and
	 * onActivityResult continues into the storage permission step. Any other choice, or a
	 * dismissal, clears the pending state.
	 */
	private void requestWriteSettingsPermission(final int permissionRequest, final int trackIndex) {
		pendingPermissionRequest = permissionRequest;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface di, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					Uri uri = Uri.parse("package:" + "com.mivorio.dev28487.app291093");
					intent.setData(uri);
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface di) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a newly loaded list to the service while keeping the service's place in it. If the
	 * service's list is neither this instance nor the same playlist, the method returns without
	 * changing anything. With no service list at all, the list is handed over directly.
	 */
	private void applyPlaylistToService(Playlist playlist) {
		if (audioService == null || playlist == null) {
			return;
		}
		
		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			Playlist.checkState();
			if (!serviceList.isSameAs((Object)this.playlist)) {
				if (!serviceList.isSamePlaylist(playlist)) {
					return;
				}
				// The service list's index is trusted only if it points at the item the service
				// reports as current. Otherwise the playing item is located in the new list, first
				// with indexOf and then by uri, and -1 results when nothing is playing.
				int index = serviceList.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null) {
						index = playlist.indexOf(serviceItem);
						if (index == -1) {
							index = playlist.indexOfUri(serviceItem.uri);
						}
					} else {
						index = -1;
					}
				}
				// Only a valid index is copied, so a track missing from the new list leaves the
				// new list's own current index in place.
				if (playlist.isValidIndex(index)) {
					playlist.setCurrentIndex(index);
				}
			}
			// Playback state is copied before the list is handed over, so saved state and the list
			// agree.
			playlist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
	}

	/**
	 * Applies the mode to both the activity's and the service's list, stores its name under
	 * PLAYLIST_MODE in the shared playback preferences with a synchronous commit, and toasts the
	 * message only when it is non-empty.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}
		SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Works like setPlaybackOrder but goes through the service's setter; the choice is stored
	 * under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Lists loaded through the manager get this repeat mode, whatever was chosen before.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * A single Toast instance is created on first use and then reused, with only its text changed
	 * on each call.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	private void applyToolbarTheme(int newThemeColor) {
		// A value of -1 means the text colour of the toolbar_theme attribute is used; if that
		// attribute does not resolve, the previous themeColor stays. The accent falls back to
		// themeColor when the attribute is absent.
		if (newThemeColor == -1) {
			int ta = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (ta != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, ta));
			}
		} else {
			themeColor = newThemeColor;
		}
		themeAccentColor = themeColor;
		int ta = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (ta != 0) {
			themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, ta), themeColor);
		}
		
		// Play, pause and stop are tinted with SRC_IN, so their shapes take the theme colour; the
		// title and time labels get it as text colour.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and telephony is present for ringtones. Each failure shows a
	 * long toast; on success SetRingtoneService receives the item, folder and type. ringtoneType
	 * must be one of the three RingtoneManager types, or getSoundTypeName throws on the failure
	 * paths.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		String status = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(status)) {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			android.widget.Toast.makeText(this, message , android.widget.Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null) {
			android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item != null) {
			if (item.source.isLiveStream()) {
				String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
				android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
				return;
			}

			if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		} else {
			android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time label is looked up once and cached; onStop does not clear this cache.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * The playlist's current index is set first, then the item is read through the adapter;
	 * nothing is sent without an item or a bound service. Clearing trackTitleView makes the next
	 * updatePlaybackUi fetch the now-playing text again. When unbound, binding with the play
	 * intent follows, and onServiceConnected then refreshes the UI.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item == null) {
			return;
		}

		if (audioService == null) {
			return;
		}
		
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoResume(false);
		// The service supplies its own play action and class, and the row index travels as the
		// TRACK_INDEX extra.
		Intent intent = new Intent(audioService.getPlayAction(), null, Radio40401.this, audioService.getClass());
		intent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", index);
		startService(intent);
		trackTitleView = null;

		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

	/**
	 * statusText is written even when the view cannot be found, so the text still reaches
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Gives the localized name used in setAsSound's failure toasts, and throws for any other type
	 * value.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	/**
	 * Gives "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds an empty playlist with this activity's name, class-name id, current shuffle mode and
	 * repeat off, and publishes it as the manager's current playlist. The manager is then asked to
	 * fill it from the files, titles, descriptions and types resource arrays and save it.
	 * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING later stops the refresh animation started
	 * here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev28487.app291093.Radio40401.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Radio40401_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio40401/radio_playlist_291093_28487_40401";
		builder.addMode = Playlist.AddMode.AUTOMATIC;
		// The shuffle mode is read before the new list replaces the old one, so it carries over.
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio40401_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40401_track_files);
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40401_track_titles);
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40401_track_descriptions);
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40401_track_types);
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", "Radio40401_playlist.json");
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
	}

	/**
	 * The adapter is created on the first call; later calls only swap its playlist. The list then
	 * scrolls to the position savePlaybackState stored under listIndex, or 0.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this,
					this, playlist, R.layout.audio_list_row_radio40401));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		boolean isSame;
		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on a different
			// playlist, so a paused session of this list is not restarted. The request is consumed
			// either way.
			if (autoPlayTrack >= 0) {
				isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
				
				autoPlayPending = false;
			}
		}
		
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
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
	 * Playback modes live in the shared AudioActivity preferences file, separate from the
	 * activity-private getPreferences file that holds list position and player state.
	 */
	private SharedPreferences getPlaybackPrefs() {
		return getSharedPreferences("com.mivorio.dev28487.app291093.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Prefers the activity's list mode, then the service's mode, then SEQUENTIAL; a list whose
	 * mode is null returns null.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode order = null;
		if (order == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			order = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return order;
	}
	
	/**
	 * While the menu is not built yet the request is only remembered, and onCreateOptionsMenu
	 * replays it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Stores the first fully visible row (0 when none is) under listIndex, plus the list's
	 * playback state and current track, with a synchronous commit. refreshPlaylistView reads
	 * listIndex back.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisible == RecyclerView.NO_POSITION) {
			firstVisible = 0;
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisible);

				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
	
	/**
	 * True when the service holds the same playlist, whether or not audio is actually running.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The label is forced visible so stopping mid-blink does not leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void resetProgress() {
		if (progressBar == null) {
			progressBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Below API 23 no runtime grant exists for system settings, so writing is treated as allowed.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= 23) {				
			return android.provider.Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Acts only when the service holds this playlist. The title is filled only while
	 * trackTitleView is unset, which playTrack and onStop arrange. The one-second position polling
	 * starts only while playing.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Every broadcast is ignored while the service plays another playlist, so this screen only
	 * follows its own list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.mivorio.dev28487.app291093.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.STATE");
				intent.getIntExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Preparing shows the new now-playing text, shows the pause button, stops any
				// blinking and resets the time to zero before playback begins.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Stopped resets progress, shows play, and blanks the title unless it already
				// reads no_track.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused shows play and starts the blinking time label.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				
				// Every state change redraws all rows so they are rebound against the new service
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev28487.app291093.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev28487.app291093.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev28487.app291093.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev28487.app291093.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (!"com.mivorio.dev28487.app291093.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev28487.app291093.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	/**
	 * The list is placed in the manager's static slot before the SAVE request starts, so the
	 * service saves this instance to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev28487.app291093.Radio40401.PlaylistManager.action.SAVE", null, this, Radio40401_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", "Radio40401_playlist.json");
		Radio40401_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist newList;

			if ("com.mivorio.dev28487.app291093.Radio40401.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasSame is computed before the list is replaced. It is true when a bound service
				// has no list or holds the old one, and in that case the new list is forced into
				// the service after applyPlaylistToService.
				boolean wasSame = audioService != null
					 && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat resets to the default on load, while shuffle is read from the old list or
				// the service before the replacement.
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				newList = Radio40401_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);
					refreshPlaylistView();
					// A freshly loaded list is saved straight back through the manager.
					savePlaylist();
					if (wasSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else
				if ("com.mivorio.dev28487.app291093.Radio40401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					expandPlaylist();
				} else if ("com.mivorio.dev28487.app291093.Radio40401.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					boolean wasSame = audioService != null
						 && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
					Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
					Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
					newList = Radio40401_PlaylistManager.getCurrentPlaylist();
					if (newList != null) {
						playlist = newList;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						applyPlaylistToService(playlist);
						refreshPlaylistView();
						if (wasSame) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}
					stopRefreshAnimation();
				} else if (!"com.mivorio.dev28487.app291093.Radio40401.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
						&& "com.mivorio.dev28487.app291093.Radio40401.PlaylistManager.broadcast.ERROR".equals(action)) {
					String statusName = intent.getStringExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.STATUS");
					if (statusName != null) {
						PlaylistStatus status = PlaylistStatus.valueOf(statusName);

						switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
						}
					}
				}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles cache entries with the playlist in doInBackground through the radio field, then
	 * redraws the list if anything changed. Unpinned DOWNLOADED entries and pinned entries are
	 * checked against the files on disk in both branches. The branch with a bound audio service
	 * also starts queued downloads and corrects playing states.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio40401 radio;

		@Override
		protected final Object doInBackground(Object[] params) {
			CacheItem item;
			boolean changed = false;
					
			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean storageReady = NetworkState.isStorageReady();
				boolean online = NetworkState.isOnline();
				if (radio.audioService != null) {
					boolean isSame = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// When the service plays another list the current item is AudioItem.empty(),
					// so no row counts as current.
					AudioItem audioItem = isSame ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int count = radio.playlist.size();
					// The loop checks isCancelled on every step so onStop's cancel ends it early.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem aItem = radio.playlist.getItem(i);
						if (aItem == null) {
							continue;
						}

						String uri = aItem.uri;
						boolean isCurrent = aItem.isSameAs(audioItem);

						if (radio.audioCacheService.hasItem(uri)) {
							item = radio.audioCacheService.getItem(uri);
							// Unpinned DOWNLOADED entries keep their flag only while the storage is
							// ready, with the cached file still on disk. Otherwise they drop back
							// to NONE.
							if (!item.pinned) {
								if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cached = storageReady && hasCachedFile(radio, item.path);
									if (cached) {
										radio.audioCacheService.setItemFlag(uri, true);
									} else {
										radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							} else {
								// Pinned entries lose their flag when the file is gone or the
								// storage is not ready.
								boolean needsFile = storageReady && hasCachedFile(radio, item.path);
								if (!needsFile) {
									radio.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							}

							CacheItem.CacheState state = item.state;
							// Queued entries start downloading only when online, and only for
							// downloadable items that are not live streams.
							boolean queued = online && state == CacheItem.CacheState.QUEUED;
							if (queued) {
								if (aItem.isDownloadable() && !aItem.source.isLiveStream()) {
									radio.audioCacheService.startDownload(aItem.uri);
								}
							} else {
								// A PLAYING or STREAMING mark on any row other than the one the
								// service is on now is changed to STOPPED.
								boolean stale = state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING;
								if (stale) {
									boolean playThis = isSame && isCurrent;
									if (!playThis) {
										radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
						}

						// The service's current row is marked STREAMING or PLAYING while playing
						// and PAUSED while paused; in any other state it keeps its mark.
						if (isSame && isCurrent) {
							if (radio.audioService.isPlaying()) {
								CacheItem.CacheState state = radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								radio.audioCacheService.setItemState(uri, state);
								changed = true;
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem aItem = radio.playlist.getItem(i);
						if (aItem == null) {
							continue;
						}

						String uri = aItem.uri;
						if (radio.audioCacheService.hasItem(uri)) {
							item = radio.audioCacheService.getItem(uri);
							if (item.pinned) {
								boolean needsFile = storageReady && hasCachedFile(radio, item.path);
								if (!needsFile) {
									radio.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else {
								if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cached = storageReady && hasCachedFile(radio, item.path);
									if (cached) {
										radio.audioCacheService.setItemFlag(uri, true);
									} else {
										radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean isChanged = (Boolean)result;
			// A cancelled run is discarded even if it found changes, and the redraw needs the list
			// view to still exist.
			if (!isCancelled() && isChanged && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The ad is loaded into the same contentAdLayout that onCreate uses.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio40401_activity_title);
		
		// The radio control bar is inflated into the music_controls stub; setInflatedId(-1) leaves
		// the inflated root's own id in place.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// The buttons are looked up once and all share this activity as their click listener, and
		// onClick tells them apart by view id.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppNameResolver.resolveId(this);
		}
		
		// Restore activity
		boolean saveTrackInfoVisible = false; 
		// Restores the track info state. A fetch that was in progress counts as the dialog being
		// visible, which makes the playlist load below use a maximum age of 0 instead of
		// 86,400,000 ms.
		if (savedInstanceState != null) {
			showingTrackInfo = saveTrackInfoVisible = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				saveTrackInfoVisible = true;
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

		// The AutoPlayTrack extra selects a row to play once ready; -1 means none.
		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		// When the manager is not already loading, expandable playlists go through the manager
		// (load, then expand if nothing was loaded). Otherwise the list is built synchronously
		// from the resource arrays and shown at once.
		if (!Radio40401_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio40401_track_types, R.array.Radio40401_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !saveTrackInfoVisible ? 24 * 60 * 60 * 1000 : 0);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio40401/radio_playlist_291093_28487_40401";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio40401_track_files,
							R.array.Radio40401_track_titles,
							R.array.Radio40401_track_descriptions,
							R.array.Radio40401_track_types);
				resourceBuilder.addMode = Playlist.AddMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaybackOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// A load is already running and its broadcast will deliver the list. Expandability is
			// recomputed only on a fresh start, since saved state already restored it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio40401_track_types, R.array.Radio40401_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio40401_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Get the starting display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// A value of -1 makes the control tint use the toolbar theme's text colour until
		// onToolbarSwatchReady provides another.
		applyToolbarTheme(-1);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share item is forced into the action bar with its icon; otherwise it is removed.
		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keeping a reference to the refresh item lets start/stopRefreshAnimation swap its
		// progress view in and out; a request made before the menu existed is replayed here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * The menu item id carries the row position and the group id carries the action, matching
	 * onCreateTrackMenu. The sound groups 1–3 check write-settings access before the storage
	 * permission. Play actions are logged to analytics after the switch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// Items without a position (id -1) are left to the base class.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		boolean played = false;

		switch (item.getGroupId()) {
		case 1: // Ringtone
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					checkStoragePermissionThenSetSound(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
		case 2: // Notification
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					checkStoragePermissionThenSetSound(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
		case 3: // Alarm
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					checkStoragePermissionThenSetSound(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
		// Shares the clicked row's formatted text as plain text, falling back to a generic message
		// with the app name.
		case 4: { // Share
			if (!shareMenuEnabled) {
				break;
			}

			Intent intent = null;
			if (playlist != null) {
				AudioItem clicked = playlist.getItem(position);
				if (clicked != null) {
					String text = formatNowPlaying(clicked);
					if (text.length() == 0) {
						text = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameId));
					}
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
				} else {
					android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG)
						.show();
				}
			} else {
				android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
			}

			if (intent != null) {
				startActivity(intent);
			}
		}
			break;
		// The row is stored and progress dialog 3 is shown; onPrepareDialog for that dialog starts
		// the actual fetch.
		case 6: { // Track info
			if (playlist == null) {
				break;
			}
			
			AudioItem clicked = playlist.getItem(position);
			if (clicked == null) {
				break;
			}
			
			clicked.source.isLiveStream();
			pendingTrackItem = clicked;
			showDialog(3);
		}
			break;
		// Only downloadable, non-live items can be downloaded and played. A PendingIntent asks
		// AudioService to play this row, carrying the playlist id, the manager prefix and a
		// further PendingIntent that reloads the saved JSON playlist, and it is handed to the
		// cache download as its autoplay intent.
		case 11: { // Download track, then play it
			AudioItem clicked = playlist != null ? playlist.getItem(position) : null;
			if (clicked == null || !clicked.isDownloadable() || clicked.source.isLiveStream()) {
				break;
			}

			int requestCode = IdGenerator.next();
			Playlist currentPlaylist = playlist;
			String title = clicked.title;

			Intent toServiceIntent = new Intent("com.mivorio.dev28487.app291093.audio.action.PLAY", null, this, AudioService.class);
			toServiceIntent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", position);
			toServiceIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
			if (currentPlaylist != null) {
				toServiceIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_ID", currentPlaylist.id);
			}
			toServiceIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_MANAGER_PREFIX", Radio40401_PlaylistManager.getPrefix());
			if (title != null && !title.isEmpty()) {
				toServiceIntent.putExtra("com.mivorio.dev28487.app291093.extra.TITLE", title);
			}
			
			Intent playlistLoadIntent = Radio40401_PlaylistManager.createLoadIntent(this, "Radio40401_playlist.json");
			toServiceIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

			PendingIntent playIntent = PendingIntent.getService(this, requestCode, toServiceIntent, 0);
			if (playIntent == null) {
				android.widget.Toast.makeText(this, R.string.error_unable_to_start_audio_service, android.widget.Toast.LENGTH_LONG).show();
				// Returning here skips the play analytics, since playback was never requested.
				return true;
			}

			// With the cache service bound the call is direct; otherwise the same download is sent
			// as a DOWNLOAD intent with autoplay.
			if (audioCacheService != null) {
				audioCacheService.download(clicked.uri, false, true, playIntent);
			} else {
				Intent intent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", clicked.uri);
				intent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", true);
				intent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY_INTENT", playIntent);
				startService(intent);
			}
			played = true;
		}
		break;
		// Queues a download without autoplay, using the bound service or a DOWNLOAD intent when
		// unbound.
		case 12: {
			// cache/enqueue track download
			AudioItem clicked = playlist != null ? playlist.getItem(position) : null;
			if (clicked != null) {
				if (!clicked.isDownloadable() || clicked.source.isLiveStream()) {
					return true;
				}

				if (audioCacheService != null) {
					audioCacheService.startDownload(clicked.uri);
				} else {
					Intent intent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", clicked.uri);
					intent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
		}
		break;
		case 13: {
			// Cancel track download
			if (playlist != null && audioCacheService != null) {
				AudioItem clicked = playlist.getItem(position);
				if (clicked != null) {
					audioCacheService.cancelDownload(clicked.uri);
				}
			}
		}
		break;
		case 14:
		case 15: { // Play track
			playTrack(position);
			played = true;
		}
		break;
		// Pause and stop act only when the row is the current track of the playlist the service
		// holds.
		case 16: { // Pause track
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		break;
		case 17: { // Stop track
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		break;
		// Resetting the row currently playing stops playback and zeroes its saved progress. Any
		// other row only has its progress zeroed, which needs the cache service; the list redraws
		// after either.
		case 18: { // Reset track
			if (audioService != null && playlist != null) {
				boolean reset = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
					}
					reset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(position), 0);
					reset = true;
				}

				if (reset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		break;
		// Deletes the row's cache entry through the bound service or, when unbound, a DELETE
		// intent.
		case 19: { // Delete from cache
			AudioItem clicked = playlist != null ? playlist.getItem(position) : null;
			if (clicked != null) {
				if (audioCacheService != null) {
					audioCacheService.deleteItem(clicked.uri);
				} else {
					Intent intent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", clicked.uri);
					startService(intent);
				}
			}
		}
		break;
		default:
			return super.onContextItemSelected(item);
		}
		
		if (played) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio40401");
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// This item only shows the no_current_track toast.
		case R.id.goto_current_track:
			android.widget.Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG)
				.show();
			handled = true;
			break;
		case R.id.refresh: {
			// The list position is saved before expanding so refreshPlaylistView can scroll back
			// to it afterwards.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio40401");
			Analytics.logAction("Radio", "Refresh", null);
			handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.share: {
				// Prefers the service's now-playing text when it has a track, with the uri
				// appended for remote items. Otherwise it uses the list's current item, and with
				// neither a generic message naming the app.
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0
						 && !text.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, text);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += current.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = formatNowPlaying(playlist.getCurrentItem());
				}

				// If there's no current track to share, share a generic message
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		// The shuffle cases leave handled false, so the item is also passed on to the base class.
		case R.id.shuffle_mode_on:
			setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}

		if (handled) {
			return true;
		}
		
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Binds the player service with a START action unless it is bound or a bind is pending, binds
	 * the cache service, and registers the three local receivers. Each receiver is created only
	 * while null and onStop unregisters and nulls it, so each is registered once per started
	 * period.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		listingMode = PodcastPreferences.getPlayerMode(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev28487.app291093.audio.action.START", null, this, AudioService.class);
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
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev28487.app291093.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app291093.Radio40401.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev28487.app291093.Radio40401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev28487.app291093.Radio40401.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev28487.app291093.Radio40401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev28487.app291093.Radio40401.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// The UI is refreshed against whatever service reference is already held, before the new
		// binding connects.
		updatePlaybackUi();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields: each optional section's heading, divider and
	 * text show only when its text is non-empty. Dialog 3 starts the metadata fetch for
	 * pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView tv;

		switch (id) {
		case 2:
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			
			tv = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the new description has been laid out.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			
			break;
		case 3: {
			final AudioItem item = pendingTrackItem;
			// Without an item, dialog 3 is closed through a posted removeDialog, since removal
			// happens outside the prepare call.
			if (item == null) {
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
				
				Analytics.logAction("Radio", "Show Track Info", "Error (AudioItem null)");
				break;
			}
			
			// A live stream not yet marked bad is fetched with StreamInfoTask, and one that
			// returned no metadata before is shown at once with empty metadata.
			if (item.source.isLiveStream()) {
				if (isNewTrackInfoHtml(item.uri)) {
					pendingTrackItem = item;
					StreamInfoTask.DownloadListener streamListener = new StreamInfoTask.DownloadListener() {
						@Override
						public void onResult(TrackMetadata metadata) {
							// Remember the stream whose status page gave no metadata
							if (metadata == null || metadata == TrackMetadata.empty()) {
								lastBadTrackInfoHtml = item.uri;
							}
							showTrackInfo(item, metadata);
						}

						@Override
						public void onError(String url, int code) {
						}
					};
					StreamInfoTask streamTask = new StreamInfoTask(streamListener);
					trackInfoTask = streamTask;
					streamTask.execute(new String[]{ item.uri });
					break;
				}

				showTrackInfo(item, TrackMetadata.empty());
				break;
			}

			pendingTrackItem = item;
			// A null fileInfo falls back to the item title with blank artist, album and year; the
			// dialog swap is posted to the UI thread.
			MetadataListener listener = new MetadataListener() {
				@Override
				public void onTrackInfo(final TrackInfo fileInfo) {
					trackInfoTask = null;
					pendingTrackItem = null;
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
								trackInfoTitle = fileInfo != null ? fileInfo.title : item.title;
								trackInfoAlbum = fileInfo != null ? fileInfo.album : "";
								trackInfoArtist = fileInfo != null ? fileInfo.artist : "";
								trackInfoYear = fileInfo != null ? fileInfo.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				}
			};

			// Assets are opened through the AssetManager under the playlist folder when one is
			// set, so folder "music" and uri "a.mp3" open "music/a.mp3". Other items go to
			// FileInfoTask by uri.
			if (item.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(listener);
				trackInfoTask = assetTask;
				try {
					String name = item.uri;
					String folder = (playlist != null) ? playlist.folder : null;
					if (folder != null && !"".equals(folder)) {
						name = folder + "/" + item.uri;
					}
					assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(name) });
				} catch (IOException e) {
					e.printStackTrace();
					trackInfoTask = null;
					pendingTrackItem = null;
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}

			FileInfoTask fileTask = new FileInfoTask(listener);
			trackInfoTask = fileTask;
			fileTask.execute(new String[]{ item.uri });
		}
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 3:
			// Cancelling the progress dialog cancels the running fetch and forgets the pending
			// item, so no info dialog follows.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView for onPrepareDialog and
			// onSaveInstanceState; both buttons and cancel clear showingTrackInfo.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
		}
		
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across recreation; onPause resets the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the same keys onCreate restores. The scroll offset is saved only while the info
		// dialog is showing, read from its live scroll view.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadTrackInfoHtml);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from the write-settings screen. If access is now granted, the
		// storage step continues only when both pending values survived; otherwise both are
		// cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					checkStoragePermissionThenSetSound(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int viewId = view.getId();
		// Play hands the activity's list to the service and plays its current index, or 0 when
		// there is no list.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, Radio40401.this, audioService.getClass());
				int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio40401");
			}
		} else
			if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Radio40401.this, audioService.getClass());
					startService(intent);
				}
			} else {
				if (viewId == R.id.stop) {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, Radio40401.this, audioService.getClass());
						startService(intent);
					}
				} else {
					// Previous and next are sent to the service when it holds this playlist.
					// Otherwise only the local list's cursor moves and the rows redraw.
					if (viewId == R.id.prev) {
						if (isPlayingThisPlaylist()) {
							Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							  	audioService.getClass());
							startService(intent);
						} else {
							if (playlist != null) {
								playlist.previous();

								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							} else {
								android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
							}
						}
					} else {
						if (viewId == R.id.next) {
							if (isPlayingThisPlaylist()) {
								Intent intent = new Intent(audioService.getNextAction(), null, this,
								  	audioService.getClass());
								startService(intent);
							} else {
								if (playlist != null) {
									playlist.next(Playlist.AdvanceMode.MANUAL);

									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
								}
							}
						} else if (viewId == R.id.indicator_shuffle) {
							// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and
							// toasts the new state.
							if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
								setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
							} else {
								setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
							}
						} else if (viewId == R.id.indicator_repeat) {
							// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a
							// missing list or mode counts as the default OFF.
							switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getDefaultRepeatMode()) {
							case OFF:
								setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
								break;
							case ONE_TRACK:
								setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
								break;
							case ALL_TRACKS:
								setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
								break;
							default:
								break;
							}
						}
					}
				}
			}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions come from rows without a valid adapter position and are ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio40401");
	}

	/**
	 * Item ids are row positions and group ids are the action codes that onContextItemSelected
	 * switches on. The ringtone entry also requires telephony. With the field defaults here, only
	 * share is offered among the sound and share entries.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
		// Get AudioItem at position, if possible
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem current = playlist.getItem(position);
			if (current != null) {
				contextMenu.setHeaderTitle(current.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneMenuEnabled && hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists, the list is expanded again when the manager reports EXPANDED, or
		// reloaded with a one-day limit of 86,400,000 ms when it reports SAVED.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio40401_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position on every pause so refreshPlaylistView can restore it.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable lists are saved unless a save is already running. Then the cache sync is
		// cancelled, both services are unbound, the receivers are unregistered, and the cached
		// title and seek bar views are dropped so they are looked up again.
		if (playlistExpandable && !Radio40401_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		progressBar = null;
		stopRefreshAnimation();
	}
	
	@Override
	protected void onDestroy() {
		// Cancels any running track info fetch so its callback does not post dialog changes after
		// destruction.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int navigationBarColor) {
		// A toolbar colour of -1 leaves the control bar background unchanged, and -1 as the
		// navigation bar colour makes applyToolbarTheme use the theme text colour.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout linearLayout;
			linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(navigationBarColor);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes match the sound codes from checkStoragePermissionThenSetSound, and an
		// empty result array from a cancelled request counts as denied. The pending state is
		// cleared after any result, including codes passed to the base class.
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio40401_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
}
