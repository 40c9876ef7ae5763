/*
 * Runs the radio screen: it lists a playlist in a RecyclerView and plays it through a bound
 * AudioService, while a bound AudioCacheService keeps each row's download and playback state. The
 * playlist is either built at once from resource arrays or loaded and expanded by the
 * Radio40410_PlaylistManager service, which answers by local broadcast; PlaylistManagerReceiver
 * then adopts the result and hands it to the audio service through attachPlaylist. Playback
 * commands go to the service as intents, and AudioServiceReceiver applies the service's state
 * broadcasts to the title, time and play or pause buttons. Binding and receiver registration
 * happen in onStart and are undone in onStop, so the audioService, audioCacheService and view
 * fields are valid only between those calls. Track details come from background info tasks that
 * report to showTrackInfo, which fills the fields that onPrepareDialog puts on screen.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on its own control buttons and receives row clicks and context-menu creation
 * from AudioListAdapter, so the adapter and the buttons share one path into playTrack and the
 * service intents.
 */
public class Radio40410 extends MivorioActivity
		implements View.OnClickListener,
		AudioListAdapter.TrackClickListener,
		AudioListAdapter.TrackMenuListener {
	/**
	 * Playlist file name given to the playlist manager on every load, save and expand request, so
	 * all three act on the same stored playlist.
	 */
	private static final String FILENAME_PLAYLIST = "Radio40410_playlist.json";
	/**
	 * The cache service is switched to this file and then asked to preload FILENAME_STREAM_CACHE
	 * when it connects; switchFile runs first in that callback.
	 */
	private static final String FILENAME_AUDIO_CACHE = "audio_cache.dat";
	private static final String FILENAME_STREAM_CACHE = "Radio40410_cache.dat";
	/**
	 * 86,400,000 ms is 24 hours, the age limit passed to loadPlaylist in onRestart and in
	 * onCreate, unless onCreate is restoring track info, in which case it passes 0.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
	/**
	 * Interval at which progressUpdater reposts itself while the service reports it is playing.
	 */
	private static final long PROGRESS_UPDATE_DELAY_MILLIS = 1000L;
	/**
	 * Written to audioService.playerType and sent as the PLAYER_TYPE extra each time this screen
	 * hands the service its playlist or a play request.
	 */
	private static final int PLAYER_TYPE_NORMAL = 3;
	/**
	 * Sound type codes 1, 2 and 4 sent as the RINGTONE_TYPE extra to SetRingtoneService;
	 * getSoundTypeName maps each to a label and throws for any other value.
	 */
	private static final int SOUND_TYPE_RINGTONE = 1;
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;
	/**
	 * These codes do three jobs: context menu group IDs, runtime permission request codes, and the
	 * stored permissionRequestCode; NONE (-1) means no sound request is waiting.
	 */
	private static final int AUDIO_PERMISSION_TYPE_NONE = -1;
	private static final int AUDIO_PERMISSION_TYPE_RINGTONE = 1;
	private static final int AUDIO_PERMISSION_TYPE_NOTIFICATION = 2;
	private static final int AUDIO_PERMISSION_TYPE_ALARM = 3;
	private static final int AUDIO_PERMISSION_TYPE_SHARE = 4;
	private static final int AUDIO_PERMISSION_TYPE_SHOW_TRACK_INFO = 6;
	private static final int AUDIO_PERMISSION_TYPE_DOWNLOAD_AND_PLAY = 11;
	private static final int AUDIO_PERMISSION_TYPE_DOWNLOAD = 12;
	private static final int AUDIO_PERMISSION_TYPE_CANCEL_DOWNLOAD = 13;
	private static final int AUDIO_PERMISSION_TYPE_SKIP_TO_TRACK = 14;
	private static final int AUDIO_PERMISSION_TYPE_PLAY = 15;
	private static final int AUDIO_PERMISSION_TYPE_PAUSE = 16;
	private static final int AUDIO_PERMISSION_TYPE_STOP = 17;
	private static final int AUDIO_PERMISSION_TYPE_CLEAR = 18;
	private static final int AUDIO_PERMISSION_TYPE_DELETE = 19;
	/**
	 * IDs for the managed dialogs shown with showDialog; onCreateDialog builds each once and
	 * onPrepareDialog refreshes it on every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Keys under which onSaveInstanceState stores the playlist, status and refresh flags that
	 * onCreate reads back after recreation.
	 */
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static boolean firstRun = true;
	private static final String PREFS_KEY = "com.mivorio.dev28487.app291093.AudioActivity";
	private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	private static final String KEY_REFRESH_PENDING = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	/**
	 * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * playlistExpandable means the playlist comes from the manager service rather than being built
	 * in onCreate; pendingAutoPlay asks for track 0 to play once the service and playlist are both
	 * ready.
	 */
	private boolean playlistExpandable, pendingAutoPlay, retainingInstance;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true
	 * whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Set when a refresh spinner was requested before the menu item existed, so
	 * onCreateOptionsMenu can start it later; saved across recreation.
	 */
	private boolean progressPending;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * -1 means not yet resolved; onCreate resolves it once through AppNameResolver.resolveId and
	 * the share text later passes it to getAppName.
	 */
	int accentColor = -1;
	/**
	 * Together with permissionTrackIndex this remembers which sound and which track a permission
	 * flow is for; every result, refusal or cancel resets both to NONE and -1.
	 */
	private int permissionRequestCode = AUDIO_PERMISSION_TYPE_NONE;
	private int permissionTrackIndex = -1;
	private PlayerMode playerMode = PlayerMode.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Both colors start at the same fixed value; applyToolbarColor replaces toolbarColorOverride
	 * only when a color is passed or a toolbar theme resolves, otherwise the earlier value stays
	 * in use.
	 */
	private int toolbarColorOverride = -536870913;
	private int toolbarAccentColor = -536870913;
	/**
	 * Mirror of the text last put in the title view, saved in the instance state so the title can
	 * be restored after recreation.
	 */
	private String statusText;
	/**
	 * serviceStarted is set before bindService returns, so a second onStart before the connection
	 * arrives does not bind twice; onStop clears both flags so the next onStart binds again.
	 */
	private boolean serviceBound = false, serviceStarted = false, cacheBound;
	/**
	 * Only entries whose flag is true are added to a row's context menu, so with these values a
	 * row offers track info and share only.
	 */
	private boolean ringtoneMenuEnabled = false, notificationMenuEnabled = false, alarmMenuEnabled = false,
			shareMenuEnabled = true, shareActionVisible = true;
	/**
	 * Flipped by the blinker runnable each time it runs, so the time view alternates between
	 * visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, so posted runnables run on that thread's
	 * looper, where the dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton, stopButton;
	private TextView currentTimeView, trackTitleView;
	/**
	 * Display rotation at creation time, or -1 if no display was returned.
	 */
	private int initialRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra, or -1 for none; consumed by whichever of
	 * onServiceConnected or updatePlaylistView first finds both the playlist and the service
	 * present.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Started each time the cache service connects and cancelled in onStop, so at most the latest
	 * task is tracked here.
	 */
	private CacheSyncTask cacheSyncTask;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef, and get() can yield null, which
			// is why the steps below check audioService before use.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// Resumes the blinking time display when the service is paused on this screen's
			// playlist.
			if (audioService != null && isPlaylistActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// Reconciles the two playlists: an empty service gets this playlist, while a service
			// already on the same playlist keeps its instance and this screen adopts it so indices
			// and states agree; a service playing some other playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_NORMAL;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// From here on the activity, the service and the adapter share one playlist
					// object, so index changes made by either side show in the list.
					playlist = servicePlaylist;
					audioService.playerType = PLAYER_TYPE_NORMAL;
					audioService.setAutoResume(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit AutoPlayTrack index wins over pendingAutoPlay, which plays the first
				// track; both requests are cleared so a later reconnect does not replay them.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * Binds the cache service that tracks downloads; the sync task starts only here, so the
	 * audioCacheService it reads is already set.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Selects the cache file before the stream cache is preloaded.
			audioCacheService.switchFile(FILENAME_AUDIO_CACHE);
			audioCacheService.preload(FILENAME_STREAM_CACHE);
			// The task receives a back-reference to this activity because it reads the playlist,
			// the services and the list from its background thread.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.radio = Radio40410.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Dropping the info loader with the connection means nothing keeps using a cache
			// service that is gone.
			trackInfoLoader = null;
		}
	};
	/**
	 * Each run shows or hides the time view according to blinkVisible and then flips the flag, so
	 * successive runs make it blink.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Moves the seek bar and time text to the service's position and reposts itself every
	 * PROGRESS_UPDATE_DELAY_MILLIS while the service is playing; once playback stops the next run
	 * is not scheduled and the loop ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Without a bound service there is nothing to read, and the loop stops here without
			// rescheduling.
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int currentPosition = audioService.getPosition();

				// A position of -1 means the service has none; the time then reads 0:00 instead of
				// a formatted value.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				// The repost hangs off the seek bar when it exists, otherwise off the time view in
				// the branch below.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY_MILLIS);
				}
			} else {
				int currentPosition = audioService.getPosition();

				if (currentPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY_MILLIS);
				}
			}
		}
	};

	/**
	 * Dialog contents for the track info dialog; they are saved and restored with the instance
	 * state so the dialog can be refilled after rotation.
	 */
	private TrackInfoLoader trackInfoLoader;
	/**
	 * True while the track info dialog should be on screen; both of its buttons clear it, and
	 * onCreate restores it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The track whose info is being fetched and the task fetching it; both are cleared when a
	 * result arrives or the progress dialog is cancelled.
	 */
	AudioItem pendingTrack;
	TrackInfoTask pendingTask;
	/**
	 * Compared with a live stream's uri in isNewBadHtml; volatile so a value written on another
	 * thread is seen by the main thread.
	 */
	volatile String lastBadTrackHtml;

	/**
	 * Delegates to the static helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio40410_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * True only for a non-null value that differs from lastBadTrackHtml; with lastBadTrackHtml
	 * null, any non-null uri counts as new, and a null uri never does.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadTrackHtml);
	}

	/**
	 * Builds each managed dialog once per ID until removeDialog discards it; the track info layout
	 * is kept in trackInfoView so onPrepareDialog can fill it every time the dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				final AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag on OK or cancel keeps a later recreation from
								// reopening a dialog the user closed.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				return builder.create();
			}
			case DIALOG_GETTING_TRACK_INFO: {
				// Indeterminate wait dialog; onPrepareDialog starts the actual fetch each time it
				// is shown.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the wait cancels the fetch and removes the dialog, so the
						// next request builds a fresh dialog and starts a new task.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Runs on every showDialog, so it refreshes the track info views from the saved fields, or
	 * starts a fetch for the wait dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				// An empty or missing title falls back to the no-title string, so the title line
				// is never blank.
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Each optional section (artist, album, year, the trackInfoShoutcast block,
				// description) shows its heading, divider and text only when its value is
				// non-empty; otherwise all three are GONE.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the scroll happens after the pending layout pass,
							// restoring the offset saved in onSaveInstanceState.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Picks the fetch that fits the track's source; each task reports through its
			// listener, and that path ends in showTrackInfo, which clears the pending fields.
			final AudioItem track = pendingTrack;

			if (track != null) {
				// Live streams are queried with StreamInfoTask only when isNewBadHtml accepts the
				// uri; otherwise the dialog is shown at once with empty metadata.
				if (track.source.isLiveStream()) {
					if (isNewBadHtml(track.uri)) {
						pendingTrack = track;
						StreamInfoTask.DownloadListener listener = new TrackInfoDownloadCallback(this, track);
						StreamInfoTask fileInfoTask = new StreamInfoTask(listener);
						pendingTask = fileInfoTask;
						fileInfoTask.execute(track.uri);
						return;
					}
					// No stream info available
					showTrackInfo(track, TrackMetadata.empty());
					return;
				}
				// Set again so the fetch in progress survives recreation through
				// onSaveInstanceState.
				pendingTrack = track;
				MetadataListener listener = new Radio40410TrackInfoMetadataListener(this, track);
				// Assets are opened through the asset manager and read from a file descriptor;
				// other tracks are handed to FileInfoTask by uri.
				if (track.isAsset()) {
					AssetInfoTask fileInfoTask = new AssetInfoTask(listener);
					pendingTask = fileInfoTask;
					try {
						String uri = track.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// A non-empty playlist folder is prefixed, so folder "radio" and uri
						// "a.mp3" open "radio/a.mp3"; a null or empty folder leaves the uri
						// unchanged.
						if (folder != null && !"".equals(folder)) {
							uri = folder + "/" + uri;
						}
						AssetFileDescriptor fd = getAssets().openFd(uri);
						fileInfoTask.execute(fd);
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new TrackInfoFallbackRunnable(this, track));
						}
					}
					return;
				}
				FileInfoTask fileInfoTask = new FileInfoTask(listener);
				pendingTask = fileInfoTask;
				fileInfoTask.execute(track.uri);
				return;
			}
			// No AudioItem
			if (handler != null) {
				// With no pending track, an error runnable is posted and the failure is logged to
				// analytics.
				handler.post(new Radio40410TrackInfoErrorRunnable(this));
			}
			Analytics.logAction("Radio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/** Drops the pending fetch, as showTrackInfo does first. */
	void clearTrackInfoLoading() {
		pendingTask = null;
		pendingTrack = null;
	}

	/** The dialog's views are filled by onPrepareDialog when it shows. */
	void prepareTrackInfoFields() {
	}

	/**
	 * Resets the saved scroll offset so the next fill of the dialog starts at the top.
	 */
	void refreshTrackInfoView() {
		trackInfoScrollY = 0;
	}

	/**
	 * May be called from a task callback, so it clears the pending fetch at once and defers all
	 * dialog and field work to the handler.
	 */
	void showTrackInfo(final AudioItem track, final TrackMetadata trackMetadata) {
		pendingTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removing rather than dismissing the wait dialog makes the next showDialog
					// build it again, which starts a new fetch in onPrepareDialog.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String sep = System.getProperty("line.separator");

					// Metadata is compared by identity with TrackMetadata.empty(); only real
					// metadata adds the description to the title and builds the status block.
					if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
						trackInfoTitle = trackMetadata.getDescription().length() > 0
								? track.title + sep + sep + trackMetadata.getDescription() : track.title;

						// The block is five lines joined by the line separator: online or offline,
						// current and unique listeners, peak listeners, max listeners and bitrate.
						trackInfoShoutcast = getString(trackMetadata.online != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + sep
								+ getString(R.string.metadata_current_listeners,
								trackMetadata.currentListeners, trackMetadata.uniqueListeners) + sep
								+ getString(R.string.metadata_peak_listeners,
								trackMetadata.peakListeners) + sep
								+ getString(R.string.metadata_max_listeners,
								trackMetadata.maxListeners) + sep
								+ getString(R.string.metadata_bitrate,
								trackMetadata.bitrate);
					} else {
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are emptied, so onPrepareDialog hides those sections;
					// the description comes from the track itself.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// Logs one of two analytics labels, chosen by the same isNewBadHtml test used
					// in onPrepareDialog.
					if (isNewBadHtml(track.uri)) {
						Analytics.logAction("Radio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.logAction("Radio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * Reuses one Toast, so a new message replaces the one on screen instead of queueing; null or
	 * empty text shows nothing.
	 */
	private void showToast(String text) {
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

	/**
	 * Order matters: the controls must be inflated before the buttons are looked up, and saved
	 * state is read before deciding whether to load, expand or build the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio40410_activity_title);

		// The stub is replaced by the radio controls layout; if inflation returns nothing the stub
		// is hidden.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the ID from its own layout, which is what
			// onToolbarSwatchReady looks up as music_controls.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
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

		// setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
		// so they do not trigger a full relayout.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean shouldExpand = false;
		Intent intent;
		if (accentColor == -1) {
			accentColor = AppNameResolver.resolveId(this);
		}
		// True when a track info fetch was in progress before recreation; like a showing dialog,
		// it makes the playlist load use an age limit of 0.
		boolean playlistPending = false;
		if (savedInstanceState != null) {
			shouldExpand = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = shouldExpand;
			lastBadTrackHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			playlistPending = pendingTrack != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restores the refresh and expandability flags so the menu and spinner match their
			// state before recreation.
			progressPending = savedInstanceState.getBoolean(KEY_REFRESH_PENDING);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		intent = getIntent();
		if (intent != null) {
			// -1 when the extra is missing, which means no autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared here, so only code that sets it later can request playback of the first track.
		pendingAutoPlay = false;
		// When the manager is already loading or expanding, no new request is made and the result
		// arrives by broadcast; expandability is computed only on a fresh start, because a
		// restored value is kept.
		if (Radio40410_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio40410_track_types, R.array.Radio40410_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio40410_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio40410_track_types, R.array.Radio40410_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 0 is passed instead of the 24-hour limit while track info is being restored; the
				// manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				loadPlaylist(shouldExpand || playlistPending ? 0L : PLAYLIST_MAX_AGE_MILLIS);
			} else {
				// A non-expandable playlist is built at once from the file, title, description and
				// type arrays, with repeat off.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio40410/radio_playlist_291093_28487_40410";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio40410_track_files,
						R.array.Radio40410_track_titles, R.array.Radio40410_track_descriptions,
						R.array.Radio40410_track_types);
				resourceBuilder.addMode = Playlist.AddMode.AUTOMATIC;
				// Playlist and audioService are normally still null at this point, so
				// getShuffleMode returns SEQUENTIAL.
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				updatePlaylistView();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
		// -1 selects the theme path in applyToolbarColor.
		applyToolbarColor(-1);
	}

	/**
	 * Retries the ad load into the same content slot when the base class delays it.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Asks the manager service to load FILENAME_PLAYLIST with the given age limit; the answer
	 * comes to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev28487.app291093.Radio40410.PlaylistManager.action.LOAD", null, this,
				Radio40410_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only expandable playlists are refreshed when returning to the screen: EXPANDED triggers a
	 * new expansion, SAVED triggers a reload with the 24-hour limit, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio40410_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	}

	/**
	 * The request code equals the sound permission type, so each case maps straight to its sound
	 * type; sound is set only when the first result is granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		boolean setSound = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		switch (requestCode) {
			case AUDIO_PERMISSION_TYPE_RINGTONE: {
				if (setSound) {
					setTrackSound(permissionTrackIndex, SOUND_TYPE_RINGTONE);
				}
				// If the user canceled the request, just forget about it
				break;
			}
			case AUDIO_PERMISSION_TYPE_NOTIFICATION: {
				if (setSound) {
					setTrackSound(permissionTrackIndex, SOUND_TYPE_NOTIFICATION);
				}
				// If the user canceled the request, just forget about it
				break;
			}
			case AUDIO_PERMISSION_TYPE_ALARM: {
				if (setSound) {
					setTrackSound(permissionTrackIndex, SOUND_TYPE_ALARM);
				}
				// If the user canceled the request, just forget about it
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Reset after every result, including codes passed to super, so a stale track index is not
		// reused.
		permissionRequestCode = AUDIO_PERMISSION_TYPE_NONE;
		permissionTrackIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player mode is read again on every start so changes made elsewhere take effect.
		playerMode = PodcastPreferences.getPlayerMode(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed; the START action and player
		// type travel in the bind intent.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.mivorio.dev28487.app291093.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", PLAYER_TYPE_NORMAL);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start and unbound in onStop, so its connection
		// callback and sync task run again each time.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if its field is null; onStop unregisters and nulls all
		// three, keeping registration one-to-one.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev28487.app291093.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev28487.app291093.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev28487.app291093.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev28487.app291093.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev28487.app291093.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev28487.app291093.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev28487.app291093.Radio40410.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev28487.app291093.Radio40410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); // load error or not found
			intentFilter.addAction("com.mivorio.dev28487.app291093.Radio40410.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev28487.app291093.Radio40410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev28487.app291093.Radio40410.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Redraws from an already bound service at once instead of waiting for the next broadcast.
		refreshPlaybackUi();
	}

	/**
	 * Saves the track info fields and flags that onCreate reads; the scroll offset is captured
	 * only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadTrackHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean(KEY_REFRESH_PENDING, progressPending);
		savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Saves the list position and playback index on every pause so updatePlaylistView can scroll
	 * back there.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistPosition();

		retainingInstance = false;
	}

	/**
	 * A titleColor of -1 means no swatch color; otherwise it also becomes the background of the
	 * control bar.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int accentColor) {
		if (titleColor != -1) {
			toolbarColor = titleColor;
			// Also apply the title color as the control bar background
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(accentColor);
	}

	private void applyToolbarColor(int titleColor) {
		// Initialize the override color; without a toolbar theme the previous value is kept
		if (titleColor != -1) {
			// A color passed in takes priority; with -1 the override comes from the toolbar
			// theme's text color when that theme resolves.
			toolbarColorOverride = titleColor;
		} else {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				int toolbarBackgroundColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
				toolbarColorOverride = toolbarBackgroundColor;
			}
		}

		// Determine accent override color based on existence/absence of a
		// toolbar theme
		toolbarAccentColor = toolbarColorOverride;
		// The accent color comes from the toolbar theme with the override as its fallback, or
		// equals the override when there is no theme.
		int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			int toolbarBackgroundColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), toolbarColorOverride);
			toolbarAccentColor = toolbarBackgroundColor;
		} else {
			toolbarAccentColor = toolbarColorOverride;
		}

		// Apply title color to controls
		ImageView control = (ImageView) findViewById(R.id.play);
		// Play, pause and stop are tinted with SRC_IN and the title and time text recolored, all
		// with the same override color.
		if (control != null) {
			control.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
		}
		control = (ImageView) findViewById(R.id.pause);
		if (control != null) {
			control.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(toolbarColorOverride);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(toolbarColorOverride);
		}
		control = (ImageView) findViewById(R.id.stop);
		if (control != null) {
			control.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Releases everything onStart acquired, in reverse, so the next onStart binds and registers
	 * from a clean state.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable playlist only when the manager is not already saving or expanding.
		if (playlistExpandable && !Radio40410_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stop any in-progress sync task
		if (cacheSyncTask != null) {
			// Cancelling stops the task's loop at its next isCancelled check and keeps
			// onPostExecute from touching the list.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			// Cleared with serviceBound so onStart binds again.
			serviceStarted = false;
		}
		if (cacheBound) {
			unbindService(audioCacheConnection);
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
		// Dropping the cached views makes the next refresh look them up again; with trackTitleView
		// null, refreshPlaybackUi also refreshes the title from the service.
		trackTitleView = null;
		seekBar = null;
		// Also clears progressPending, so a spinner is not restarted from a stale flag.
		stopRefreshAnimation();
	}

	/**
	 * Cancels any running info fetch so its result cannot reach a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	/**
	 * Shows share as an action and keeps the refresh item only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionVisible) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed starts here, now that the refresh item
			// can be found.
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class adds its own items to the same menu.
		boolean result = super.onCreateOptionsMenu(inflater, menu, true);

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// Always answers with the no-current-track message, whatever the playlist state.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The list position is saved before asking the manager to expand the playlist
				// again.
				savePlaylistPosition();
				refreshPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio40410");
				Analytics.logAction("Radio", "Refresh", null);
				handled = true;
				break;
			}
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all: {
				Playlist.RepeatMode repeat = null;
				if (playlist != null) {
					switch (item.getItemId()) {
						case R.id.repeat_mode_off: {
							repeat = Playlist.RepeatMode.OFF;
							break;
						}
						case R.id.repeat_mode_single: {
							repeat = Playlist.RepeatMode.ONE_TRACK;
							break;
						}
						case R.id.repeat_mode_all: {
							repeat = Playlist.RepeatMode.ALL_TRACKS;
							break;
						}
					}
					// Repeat is changed only when a playlist exists; the shuffle cases below run
					// without that check.
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffle = null;
				switch (item.getItemId()) {
					case R.id.shuffle_mode_off: {
						shuffle = Playlist.ShuffleMode.SEQUENTIAL;
						break;
					}
					case R.id.shuffle_mode_on: {
						shuffle = Playlist.ShuffleMode.SHUFFLE;
						break;
					}
				}
				setShuffleMode(shuffle, null);
				break;
			}
			// Builds share text from the service's now-playing text when it has a track, adding
			// the uri for remote items; for example, now-playing text T and remote uri u give the
			// listening-to text for T, a space, then u.
			case R.id.share: {
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String titleText = audioService.getNowPlayingText();

					if (titleText != null && titleText.length() > 0) {
						if (!titleText.equals(getString(R.string.no_track))) {
							message = getString(R.string.listening_to, titleText);
						}
					}
					// A local track adds no uri, so the message may stay empty and fall back to
					// the app name below.
					AudioItem audioTrack = audioService.getCurrentItem();
					if (audioTrack != null && audioTrack.isRemote()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + audioTrack.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track, the playlist's current item is described instead.
					AudioItem audioTrack = playlist.getCurrentItem();

					message = buildTrackDescription(audioTrack);
				}
				// Empty text falls back to listening to the app name.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}
			// Stop is sent as a service intent rather than a direct call, the same way the stop
			// button does.
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play first hands this playlist to the service, then starts it at the current index, or 0
		// when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_NORMAL;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", PLAYER_TYPE_NORMAL);
				startService(intent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio40410");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				// When the service is not on this playlist, previous and next only move the local
				// cursor and redraw the rows.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode and shows the
			// matching message.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; a missing playlist or mode counts as
			// OFF, so the first tap turns on single-track repeat.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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

	/**
	 * Negative positions are ignored; anything else plays that row and logs a play event.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio40410");
	}

	/**
	 * Returning from the system write-settings screen: if the grant succeeded, the remembered
	 * sound request moves on to the storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != AUDIO_PERMISSION_TYPE_NONE && permissionTrackIndex != -1) {
					requestTrackSoundPermission(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = AUDIO_PERMISSION_TYPE_NONE;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Each menu entry uses the action type as its group ID and the track index as its item ID;
	 * onContextItemSelected decodes both.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem selectedTrack = playlist.getItem(trackIndex);

			if (selectedTrack != null) {
				menu.setHeaderTitle(selectedTrack.title);
				menu.add(AUDIO_PERMISSION_TYPE_SHOW_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a device with telephony.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(AUDIO_PERMISSION_TYPE_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(AUDIO_PERMISSION_TYPE_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(AUDIO_PERMISSION_TYPE_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(AUDIO_PERMISSION_TYPE_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item ID is the track index written by onCreateTrackMenu; -1 is handed to the base
		// class.
		int selectedTrack = item.getItemId();

		if (selectedTrack == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;

		switch (item.getGroupId()) {
			case AUDIO_PERMISSION_TYPE_SHOW_TRACK_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedTrack);

					if (audioItem != null) {
						audioItem.source.isLiveStream();
						// Only records the track; showing the wait dialog makes onPrepareDialog
						// start the fetch.
						pendingTrack = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case AUDIO_PERMISSION_TYPE_RINGTONE: {
				if (ringtoneMenuEnabled) {
					// Sound choices need write-settings access first, then storage permission in
					// requestTrackSoundPermission, before setTrackSound runs.
					if (canWriteSettings()) {
						requestTrackSoundPermission(AUDIO_PERMISSION_TYPE_RINGTONE, selectedTrack);
					} else {
						requestWriteSettingsPermission(AUDIO_PERMISSION_TYPE_RINGTONE, selectedTrack);
					}
				}
				break;
			}
			case AUDIO_PERMISSION_TYPE_NOTIFICATION: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestTrackSoundPermission(AUDIO_PERMISSION_TYPE_NOTIFICATION, selectedTrack);
					} else {
						requestWriteSettingsPermission(AUDIO_PERMISSION_TYPE_NOTIFICATION, selectedTrack);
					}
				}
				break;
			}
			case AUDIO_PERMISSION_TYPE_ALARM: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestTrackSoundPermission(AUDIO_PERMISSION_TYPE_ALARM, selectedTrack);
					} else {
						requestWriteSettingsPermission(AUDIO_PERMISSION_TYPE_ALARM, selectedTrack);
					}
				}
				break;
			}
			case AUDIO_PERMISSION_TYPE_SHARE: {
				// Shares the selected row's description, falling back to the app name, or shows a
				// toast when there is no playlist or item.
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem audioTrack = playlist.getItem(selectedTrack);
						if (audioTrack != null) {
							String message = buildTrackDescription(audioTrack);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case AUDIO_PERMISSION_TYPE_CANCEL_DOWNLOAD: {
				// Cancels a download by uri and needs the bound cache service.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(selectedTrack);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case AUDIO_PERMISSION_TYPE_DELETE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedTrack);
					if (audioItem != null) {
						// With the cache service bound the item is deleted directly; otherwise a
						// DELETE intent starts the service to do it.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			// Play and skip-to-track both go through playTrack, which also makes the service use
			// this playlist.
			case AUDIO_PERMISSION_TYPE_PLAY:
			case AUDIO_PERMISSION_TYPE_SKIP_TO_TRACK: {
				playTrack(selectedTrack);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio40410");
				break;
			}
			// Pause acts only when the selected row is the current track of the service's active
			// playlist; other rows are ignored.
			case AUDIO_PERMISSION_TYPE_PAUSE: {
				if (audioService != null && playlist != null) {
					boolean useIndex = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(selectedTrack)) {
							useIndex = true;
						}
					}
					if (useIndex) {
						audioService.playerType = PLAYER_TYPE_NORMAL;
						audioService.setAutoResume(false);
						// This is an active playlist, just pause
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}
			case AUDIO_PERMISSION_TYPE_STOP: {
				if (audioService != null && playlist != null) {
					boolean useIndex = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(selectedTrack)) {
							useIndex = true;
						}
					}
					if (useIndex) {
						audioService.playerType = PLAYER_TYPE_NORMAL;
						audioService.setAutoResume(false);
						// This is an active playlist, stop
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}
			// Clear resets the cached progress to 0, and if the row is the one playing on this
			// playlist it also stops playback; the list is redrawn only when something changed.
			case AUDIO_PERMISSION_TYPE_CLEAR: {
				if (audioService != null && playlist != null) {
					boolean useIndex = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(selectedTrack)) {
							useIndex = true;
						}
					}
					if (useIndex) {
						audioService.playerType = PLAYER_TYPE_NORMAL;
						audioService.setAutoResume(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(selectedTrack), 0);
						}
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(selectedTrack), 0);
						useIndex = true;
					}
					if (useIndex) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case AUDIO_PERMISSION_TYPE_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedTrack);
					// Only downloadable items that are not live streams can be downloaded.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Download-and-play wraps a play intent in a PendingIntent that the cache service
			// fires once the download finishes.
			case AUDIO_PERMISSION_TYPE_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedTrack);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {

						// Request codes come from IdGenerator so the load and play PendingIntents
						// do not match earlier ones and get reused.
						int pendingRequestId = IdGenerator.next();

						Playlist playlist = this.playlist;
						String title = audioItem.title;
						intent = new Intent(
								"com.mivorio.dev28487.app291093.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", selectedTrack);
						intent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", PLAYER_TYPE_NORMAL);
						if (playlist != null) {
							intent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_ID", playlist.id);
						}
						intent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_MANAGER_PREFIX",
								Radio40410_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev28487.app291093.extra.TITLE", title);
						}
						// A second PendingIntent lets the service reload the saved playlist by id
						// before playing.
						Intent loadIntent = Radio40410_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST);

						PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
								loadIntent, 0);
						intent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						PendingIntent pendingIntent = PendingIntent.getService(
								this, pendingRequestId, intent, 0);
						// With the cache service bound the download is started directly; otherwise
						// a DOWNLOAD intent carries the autoplay PendingIntent to it.
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								intent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio40410");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		// A null telephony manager is treated as telephony present; only PHONE_TYPE_NONE counts as
		// absent.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Remembers the request, then asks to open the system write-settings screen for this package;
	 * the answer returns through onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int rType, final int selectedTrack) {
		permissionRequestCode = rType;
		permissionTrackIndex = selectedTrack;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Both buttons share one listener, so the switch on which
								// separates OK from Cancel.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev28487.app291093"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								// Cancel
								permissionRequestCode = AUDIO_PERMISSION_TYPE_NONE;
								permissionTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel
						permissionRequestCode = AUDIO_PERMISSION_TYPE_NONE;
						permissionTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Write-settings access is granted at install below API 23, so the check applies only from API
	 * 23 on.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);

		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * One listener serves both buttons; cancelListener handles back or outside taps.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private void requestTrackSoundPermission(int requestType, int selectedTrack) {
		// Stored before the permission check so onRequestPermissionsResult can find the track
		// again.
		permissionRequestCode = requestType;
		permissionTrackIndex = selectedTrack;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission not already granted
			// Check to see if we need to show rationale
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When a rationale is due, a confirm dialog explains it first; OK requests the
				// permission with the stored type as request code.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(
												Radio40410.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										// Cancel
										permissionRequestCode = AUDIO_PERMISSION_TYPE_NONE;
										permissionTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = AUDIO_PERMISSION_TYPE_NONE;
								permissionTrackIndex = -1;
							}
						}
				);
			} else {
				// Immediately request permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
			// Returns while the permission request is outstanding; the result continues in
			// onRequestPermissionsResult.
			return;
		}

		int type;

		// With storage permission already held, the type maps directly to a sound type; unknown
		// types set nothing.
		switch (requestType) {
			case AUDIO_PERMISSION_TYPE_RINGTONE:
				type = SOUND_TYPE_RINGTONE;
				setTrackSound(selectedTrack, type);
				break;
			case AUDIO_PERMISSION_TYPE_NOTIFICATION:
				type = SOUND_TYPE_NOTIFICATION;
				setTrackSound(selectedTrack, type);
				break;
			case AUDIO_PERMISSION_TYPE_ALARM:
				type = SOUND_TYPE_ALARM;
				setTrackSound(selectedTrack, type);
				break;
		}

		permissionRequestCode = AUDIO_PERMISSION_TYPE_NONE;
		permissionTrackIndex = -1;
	}

	/**
	 * Setting a sound needs mounted external storage, a playlist and a valid index; live streams
	 * are refused, and ringtones are refused on devices without telephony.
	 */
	private void setTrackSound(int selectedTrack, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(selectedTrack)) {
					audioItem = playlist.getItem(selectedTrack);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (audioItem != null) {
				if (audioItem.source.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast
							.LENGTH_LONG).show();
					return;
				} else if (!hasTelephony() && ringtoneType == SOUND_TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// The service gets the item, the playlist folder and the sound type; its result
				// comes back as a RINGTONE_SET or ERROR broadcast.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int ringtoneType) {
		int resourceId;
		switch (ringtoneType) {
			case SOUND_TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case SOUND_TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case SOUND_TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			// Only the three sound types are valid; any other value throws.
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resourceId);
	}

	/**
	 * Puts album, artist and year, each only when non-empty, in parentheses after the title, and
	 * adds the uri for remote items; title T with album A and year 1999 gives T (A, 1999), with
	 * artist R alone T (R).
	 */
	private String buildTrackDescription(AudioItem audioItem) {
		String trackDescription = "";
		if (audioItem != null) {
			String titleText = audioItem.title;
			if (titleText != null && titleText.length() > 0) {
				String v2Album = audioItem.album;
				String v2Artist = audioItem.artist;
				String v2Year = audioItem.year;
				boolean hasAlbum =
						(v2Album != null) && (v2Album.length() > 0);
				boolean hasArtist =
						(v2Artist != null) && (v2Artist.length() > 0);
				boolean hasYear =
						(v2Year != null) && (v2Year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					titleText = titleText + " (";
					if (hasAlbum) {
						titleText = titleText + v2Album;
						if (hasArtist) {
							titleText = titleText + ", " + v2Artist;
						}
						if (hasYear) {
							titleText = titleText + ", " + v2Year;
						}
					} else {
						if (hasArtist) {
							titleText = titleText + v2Artist;
							if (hasYear) {
								titleText = titleText + ", " + v2Year;
							}
						} else if (hasYear) {
							titleText = titleText + v2Year;
						}
					}
					titleText = titleText + ")";
				}

				if (audioItem.isRemote()) {
					if (titleText.length() > 0) {
						titleText += " ";
					}
					titleText += audioItem.uri;
				}
				trackDescription = titleText;

			} else {
				// A track with no title is described by its uri alone, or by an empty string when
				// that is empty too.
				trackDescription = audioItem.uri;
				if (trackDescription == null || trackDescription.length() <= 0) {
					trackDescription = "";
				} else {
					trackDescription = audioItem.uri;
				}
			}
		}
		// The description is always wrapped in the listening-to string.
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Saves the first fully visible row, 0 when none, plus the playback state and current index,
	 * to the activity's private preferences.
	 */
	private void savePlaylistPosition() {
		int firstCompletelyVisibleItemPosition;

		if (layoutManager == null) {
			return;
		}

		firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
			firstCompletelyVisibleItemPosition = 0;
		}

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();

			if (ed != null) {
				ed.putInt(KEY_LIST_INDEX, firstCompletelyVisibleItemPosition);
				if (playlist != null) {
					ed.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
					ed.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are stored before onPause returns.
				ed.commit();
			}
		}
	}

	/**
	 * Applies the mode to the local and the service playlists and stores its name under
	 * PLAYLIST_MODE in the shared audio preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle,
								String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffle;
		}
		SharedPreferences settings = getAudioPreferences();

		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();

			if (ed != null) {
				ed.putString(KEY_SHUFFLE_MODE, shuffle.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Repeat mode goes through the service's setter, while shuffle mode is written straight onto
	 * the service's playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat,
							   String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		SharedPreferences settings = getAudioPreferences();

		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();

			if (ed != null) {
				ed.putString(KEY_REPEAT_MODE, repeat.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Takes the mode from the local playlist first, then from the service, and defaults to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Moves the playlist cursor, then looks the item up through the adapter; playback starts only
	 * when that item and the service both exist.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		RecyclerView.Adapter adapterBase = recyclerView.getAdapter();
		AudioListAdapter adapter = null;

		if (adapterBase != null) {
			adapter = (AudioListAdapter) adapterBase;
		}
		AudioItem audioTrack = null;
		if (adapter != null) {
			audioTrack = (AudioItem) adapter.getItem(trackIndex);
		}
		if (audioTrack != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_NORMAL;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the view makes refreshPlaybackUi set the title from the service again.
			trackTitleView = null;
			// An unbound service is bound with the same play intent; when bound, the UI is
			// refreshed at once.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Creates the adapter the first time and swaps playlists afterwards, then scrolls to the saved
	 * row and settles any pending autoplay.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio40410));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

		if (settings != null) {
			int listIndex = settings.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if ((autoPlayTrack >= 0)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean matches = playlist.isSamePlaylist(servicePlaylist);
				// Since && binds tighter than ||, this is the same test as the pendingAutoPlay
				// branch: autoplay only when the service is stopped, or paused on a different
				// playlist.
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean matches = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
			}
			// Cleared only when both the playlist and the service exist, so an early call leaves
			// the request for onServiceConnected.
			pendingAutoPlay = false;
		}
	}

	/**
	 * Looks the time view up lazily, since onStop or later inflation can leave the field empty.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlayingPlaylist = isPlaylistActive();
		// Pause is shown only while this screen's playlist is the active one; exactly one of play
		// and pause is visible.
		playing = playing && isPlayingPlaylist;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hands the manager an empty playlist carrying this screen's name, modes and id, then asks it
	 * to expand from the resource arrays and save afterwards; PLAYLIST_EXPANDED or ERROR stops the
	 * spinner.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev28487.app291093.Radio40410.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio40410_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio40410/radio_playlist_291093_28487_40410";
		builder.addMode = Playlist.AddMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		// The manager reads the playlist set here, so it must be set before startService.
		Radio40410_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40410_track_files);
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40410_track_titles);
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40410_track_descriptions);
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40410_track_types);
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Publishes the current playlist to the manager before the SAVE intent starts it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev28487.app291093.Radio40410.PlaylistManager.action.SAVE", null, this,
				Radio40410_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		Radio40410_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shuffle and repeat modes live in a shared preferences file separate from the activity's own
	 * preferences.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
	}

	/**
	 * Gives "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * True only when a service is bound and holds the same playlist as this screen; most UI
	 * updates and broadcast handling depend on this.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * An empty path is never present; otherwise the cache service maps the path to a file whose
	 * existence is checked on disk. It is called from the sync task's background thread.
	 */
	private boolean isCachedFilePresent(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	// Hands the newly loaded playlist to the service, keeping its current track if the playlists match
	private void attachPlaylist(Playlist newPlaylist) {
		// When the service holds a different playlist, it is left alone and newPlaylist is not
		// handed over; when it holds an equal one, newPlaylist inherits its current track.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// The index is carried over only when the service's playlist is not the same as
				// the activity's playlist field but is the same playlist as newPlaylist.
				if (!servicePlaylist.isSameAs((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept while it still points at the service's
					// current item; otherwise that item is found in newPlaylist by item, then by
					// uri, and -1 means not found.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid in newPlaylist leaves its cursor unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state so its rows show the
				// right status.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_NORMAL;
		}
	}

	private void startRefreshAnimation() {
		boolean needProgress;

		// With the menu item present, its action view becomes a progress spinner at once;
		// otherwise the request is kept in progressPending for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			needProgress = false;
		} else {
			// Start the animation once the menu item exists
			needProgress = true;
		}
		progressPending = needProgress;
	}

	/**
	 * Removes the spinner and forgets any pending request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Redraws only when the service is on this playlist: title, time, the progress loop and the
	 * play or pause buttons.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlaylistActive()) {
			// Restore the UI
			if (audioService.hasTrack()) {
				// The title is taken from the service only when the view has not been looked up
				// since onStop or playTrack, which keeps a newer broadcast title from being
				// replaced.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();

				if (currentPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					setCurrentTimeText("0:00");
				}
				// Starts the progressUpdater loop after one interval; it keeps reposting while
				// playing.
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY_MILLIS);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	/**
	 * Records the text in statusText first so it survives recreation even when no title view
	 * exists yet.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the audio service's state, position, title and error broadcasts to the controls,
	 * ignoring them whenever the service is not on this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistActive()) {
				// Ignore broadcasts that do not concern this playlist
				return;
			}
			if ("com.mivorio.dev28487.app291093.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.STATE");
				intent.getIntExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState name, since valueOf accepts nothing
				// else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows pause, stops the blinking and resets the progress to zero
					// before playback begins.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}
					// Only Paused starts the blinking; the Preparing, Playing and Stopped cases
					// stop it and leave the time visible.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					// Stopped resets the progress and clears the title, unless the title already
					// shows the no-track text.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}

				// Every state change redraws the rows so their status follows the player.
				RecyclerView.Adapter adapterBase = recyclerView.getAdapter();

				if (adapterBase != null) {
					adapterBase.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev28487.app291093.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing SEEK_POSITION extra counts as 0.
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.mivorio.dev28487.app291093.extra.SEEK_POSITION", 0);

					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				} else {
					int newPosition = intent.getIntExtra("com.mivorio.dev28487.app291093.extra.SEEK_POSITION", 0);

					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
			} else if ("com.mivorio.dev28487.app291093.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no-track string; while the service is stopped, other text
				// is blanked unless the title already reads no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev28487.app291093.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev28487.app291093.broadcast.ERROR".equals(action)) {
				// A null message leaves the title as it is.
				String statusMessage = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.ERROR_MESSAGE");
				if (statusMessage != null) {
					setTrackTitle(statusMessage);
				}
			}
		}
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
	 * Adopts playlists the manager has loaded or expanded, and re-expands from the resource arrays
	 * when nothing could be loaded.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean serviceActive = false;
			// Whether the service should follow the new playlist is decided before the field is
			// replaced, comparing it with the old playlist; a service with no playlist also
			// counts.
			if ("com.mivorio.dev28487.app291093.Radio40410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null) {
						serviceActive = true; // empty playlist
					} else if (audioServicePlaylist.isSamePlaylist(playlist)) {
						serviceActive = true;
					}
				}
				// Repeat is reset to OFF, while shuffle is read before the playlist field changes,
				// so the old playlist's mode carries over.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist current = Radio40410_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					updatePlaylistView();
					// A loaded playlist is saved back at once; the expanded case below skips this
					// step.
					savePlaylist();
					// A service that was empty or on the old playlist now gets the new one.
					if (serviceActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_NORMAL;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlaylistActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev28487.app291093.Radio40410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null) {
						serviceActive = true; // empty playlist
					} else if (audioServicePlaylist.isSamePlaylist(playlist)) {
						serviceActive = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist current = Radio40410_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					updatePlaylistView();

					if (serviceActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_NORMAL;
					}
				}
				// The spinner stops whether or not the manager produced a playlist.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev28487.app291093.Radio40410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or unreadable file makes the manager expand the playlist from the
				// resource arrays.
				refreshPlaylist();
			} else if ("com.mivorio.dev28487.app291093.Radio40410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev28487.app291093.Radio40410.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus value; only ERROR_EXPANDING
					// stops the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Checks each playlist item's cache record against the files on disk and the player, updating
	 * pins and states from a background thread and returning true when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
		/**
		 * Set before execute; doInBackground reads the playlist and both services through it.
		 */
		Radio40410 radio;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean result = false;

			// Without a playlist or a bound cache service there is nothing to check, and the
			// result is false.
			if (radio.playlist == null || radio.audioCacheService == null) {
				return new Boolean(result);
			}
			// File presence is checked only while the storage is ready; otherwise foundFile is
			// false.
			boolean storageReady = NetworkState.isStorageReady();
			// Queued downloads start only while online.
			boolean online = NetworkState.isOnline();

			// With a bound service, playback states are also corrected; the else branch below only
			// fixes pins and downloaded states.
			if (radio.audioService != null) {
				boolean active = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
				// When another playlist is active, items are compared with an empty item so none
				// counts as current.
				AudioItem currentTrack = active ? radio.audioService.getCurrentItem() : AudioItem.empty();
				int count = radio.playlist.size();

				// Checking isCancelled on every item lets onStop end the loop early.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem audioItem = radio.playlist.getItem(i);

					if (audioItem == null) {
						continue;
					}
					String uri = audioItem.uri;
					boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

					if (radio.audioCacheService.hasItem(uri)) {
						CacheItem cacheItem = radio.audioCacheService.getItem(uri);

						// A pinned record whose file is gone is unpinned; an unpinned DOWNLOADED
						// record is pinned when its file exists, and otherwise reset to NONE.
						if (cacheItem.pinned) {
							boolean foundFile = storageReady && radio.isCachedFilePresent(cacheItem.path);
							if (!foundFile) {
								// The file is no longer present, unpin it
								radio.audioCacheService.setItemFlag(uri, false);
								result = true;
							}
						} else {
							// It does not have the pinned flag set
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean foundFile = storageReady && radio.isCachedFilePresent(cacheItem.path);
								if (foundFile) {
									// We have an unpinned file, pin it
									radio.audioCacheService.setItemFlag(uri, true);
								} else {
									// The file is no longer present
									radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
						}
						// Queued items start downloading when downloadable and not live; PLAYING
						// or STREAMING records that are not the active current track become
						// STOPPED.
						CacheItem.CacheState state = cacheItem.state;
						// Queued downloads start only while online, and never for live
						// streams.
						if (online && state == CacheItem.CacheState.QUEUED) {
							if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
								radio.audioCacheService.startDownload(audioItem.uri);
							}
						} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
							// Marked as playing, but not the current track of the active playlist
							if (!active || !isCurrentTrack) {
								radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}
					}
					// The current track of the active playlist is marked STREAMING or PLAYING
					// while it plays, or PAUSED while it is paused.
					if (active && isCurrentTrack) {
						// Set the playing or streaming state
						if (radio.audioService.isPlaying()) {
							if (radio.audioService.isStreaming()) {
								radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
							} else {
								radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
							}
							result = true;
						} else if (radio.audioService.isPaused()) {
							radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
							result = true;
						}
					}
				}
			} else {
				// Without a service only pins and downloaded states are fixed; a record that needs
				// no change is skipped by continue, so it does not set the result.
				int count = radio.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem audioItem = radio.playlist.getItem(i);

					if (audioItem == null) {
						continue;
					}
					String uri = audioItem.uri;

					if (radio.audioCacheService.hasItem(uri)) {
						CacheItem cacheItem = radio.audioCacheService.getItem(uri);

						if (cacheItem.pinned) {
							boolean foundFile = storageReady && radio.isCachedFilePresent(cacheItem.path);
							if (!foundFile) {
								// The file is no longer present
								radio.audioCacheService.setItemFlag(uri, false);
							} else {
								continue;
							}
						} else {
							// It does not have the pinned flag set
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean foundFile = storageReady && radio.isCachedFilePresent(cacheItem.path);
								if (foundFile) {
									// We have an unpinned file, pin it
									radio.audioCacheService.setItemFlag(uri, true);
								} else {
									// The file is no longer present
									radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
						}
						result = true;
					}
				}
			}
			return new Boolean(result);
		}

		/**
		 * The rows are redrawn only when the task was not cancelled, something changed and the
		 * list still exists.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled() && result.booleanValue() && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
