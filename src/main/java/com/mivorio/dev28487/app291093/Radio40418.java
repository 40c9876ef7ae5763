/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and keeps per-track download states in step through a bound
 * AudioCacheService. The playlist is either built directly from resource arrays in onCreate or
 * requested from Radio40418_PlaylistManager, whose LOADED or EXPANDED broadcasts install it and
 * hand it to the service. Buttons, list clicks and context-menu groups mostly send action intents
 * to the services, and the service's local broadcasts update the title, time, seek bar and
 * buttons. Track info runs through managed dialog 3, which starts a background fetch, then dialog
 * 2, which displays the result. onStart binds and registers receivers and onStop undoes both, so
 * the two must stay paired.
 */
package com.mivorio.dev28487.app291093;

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

public class Radio40418 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    private static boolean debugEnabled = true;
	/**
	 * Shared helper that isParentReachable asks whether the parent screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when cacheConnection connects and cleared on disconnect or in onStop; onStart binds the
	 * cache service only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Sync task started on every cache-service connection; onStop cancels it so its loop stops
	 * early.
	 */
	private CacheSyncTask loadTask;
	/**
	 * Root view of the track-info dialog, inflated by createTrackInfoDialog and read by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text, restored after the description is laid out and saved
	 * only while the dialog shows.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by dialog 2; showTrackInfo fills them, onSaveInstanceState saves them and
	 * onCreate restores them, and any empty one hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 is fetching; saved as "GettingTrackInfo" so a recreated activity
	 * knows a fetch was in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch; the progress dialog's cancel and onDestroy cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Stream URI that isNewHtml rejects; volatile, so a write from another thread is seen by the
	 * main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the resource arrays describe an expandable playlist; decides load-versus-build in
	 * onCreate, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once both the service and the playlist are ready; it is
	 * cleared after that attempt.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action from the options menu, or null when that action was removed; its action view
	 * shows the refresh spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
	 * replay it; saved across recreation.
	 */
	private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh action.
     */
    private boolean refreshNeeded;
	/**
	 * True while dialog 2 is meant to be shown; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist; after the service connects it may be the same object the service
	 * plays.
	 */
	private Playlist playlist;
	private TrackInfoLoader trackInfoTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet resolved; onCreate fills it with AppNameResolver.resolveId, and the share
	 * fallback passes it to getAppName.
	 */
	int accentColor = -1;
	/**
	 * Tone type (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a permission;
	 * -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	private PlayerMode playerSource = PlayerMode.STREAM;
	/**
	 * Reused so a new message replaces the one on screen instead of stacking toasts.
	 */
	private Toast toast = null;
	/**
	 * Colors written by applyThemeColor; serviceToolbarColor tints the controls and
	 * toolbarTextColor is derived from it.
	 */
	private int serviceToolbarColor = -536870913;
	private int toolbarTextColor = -536870913;
	/**
	 * serviceStarting marks a bind already requested, so onStart and playTrack do not bind twice;
	 * onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Which context-menu entries onCreateTrackMenu offers; onContextItemSelected checks the same
	 * flag again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
    /**
     * Visibility of the time text on the next blink tick.
     */
    private boolean blinkState = false;
	/**
	 * Created with the activity, so posted runnables run on its thread; used to move track-info
	 * work onto that thread.
	 */
	private final Handler handler = new Handler();
    private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, -1 for none; it is played at most once, then
	 * reset.
	 */
	private int autoPlayTrack = -1;

    /**
     * Receives the audio service and reconciles its playlist with the activity's playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference to the service; get() can yield null, so every later
            // use checks audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // UI refresh runs first, with whatever playlist the service already has, before any
            // reconciliation below.
            refreshNowPlayingUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases: the service has no playlist, so it takes ours; it plays the same
            // playlist, so we adopt its instance so both share one current index and state; it
            // plays a different playlist, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist boundPlaylist = audioService.getPlaylist();
                if (boundPlaylist == null || boundPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every hand-over in this activity sets this same player type and turns
                    // auto-resume off.
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(boundPlaylist)) {
                    playlist = boundPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(boundPlaylist);
                    }
                }
                // An explicit track from the launching intent wins over autoPlayPending; both are
                // cleared so autoplay happens once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the cache file, preloads this screen's cache, and only then starts
     * CacheSyncTask, which needs audioCacheService set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Radio40418_cache.dat");
            loadTask = new CacheSyncTask();
            loadTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // A lost cache service also drops the track-info loader reference.
            trackInfoTask = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; starting from false, the first
     * tick hides it and the next shows it. stopBlinking forces it visible again.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service position once a second and reposts itself only while the service is
     * playing, so polling ends on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int progress;
            if (audioService != null) {
                if (seekBar != null) {
                    progress = audioService.getPosition();
                    // -1 means the service has no position; the bar is given -1 and the time shows
                    // 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

	/**
	 * Builds share text from an item. Title "Song", no album, artist "Band", year "1999" gives
	 * "Song (Band, 1999)"; with an album first the order is album, artist, year. A remote item
	 * appends a space and its URI. Without a title only the URI is used, and a null item leaves
	 * the text empty; the result always goes through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String s = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				s = title;

				if (item.isRemote()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					s = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, s);
	}

	// Sets the tone once external storage may be written; requests the permission first if needed.
	private void applyToneAfterPermission(int toneRequest, int itemId) {
		// Stored before the check because the dialog callbacks and onRequestPermissionsResult read
		// them later, possibly after this method returns.
		pendingRequestCode = toneRequest;
		pendingRequestArg = itemId;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Request code is the pending tone type (1 to 3), matching the
								// cases in onRequestPermissionsResult; cancel or any other button
								// drops the pending request.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio40418.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRequestArg = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
							}
						});
				return;
			}
			// No rationale needed: ask directly, using the tone type as the request code.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, toneRequest);
			return;
		}
		// Permission already held: map tone type 1, 2 or 3 to the matching RingtoneManager type;
		// any other value does nothing.
		switch (toneRequest) {
			case 1:
				setItemAsTone(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setItemAsTone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setItemAsTone(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// Synchronous path finished, so nothing stays pending.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing limit as its
	 * max-age extra; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long limit) {
		Intent intent = new Intent("com.mivorio.dev28487.app291093.Radio40418.PlaylistManager.action.LOAD", null, this,
				Radio40418_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", "Radio40418_playlist.json");
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.MAX_AGE_MILLISECS", limit);
		startService(intent);
	}

    /**
     * Static entry points that helpers built with this activity call to reach its private members.
     */
    static void showTrackInfo(Radio40418 radio, AudioItem item, TrackMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    /** Drops the pending fetch, as showTrackInfo does first. */
    static void resetTrackInfoState(Radio40418 radio) {
        radio.pendingTask = null;
        radio.pendingItem = null;
    }

    /** The dialog's views are filled by onPrepareDialog when it shows. */
    static void prepareTrackInfoFields(Radio40418 radio) {
    }

    /**
     * Only resets the saved scroll offset, so the next info dialog starts at the top.
     */
    static void dismissTrackInfoDialogs(Radio40418 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Clears the pending fetch, then on the handler's thread removes progress dialog 3, fills the
     * dialog-2 fields and shows dialog 2. Null or empty metadata leaves only the title and an
     * empty Shoutcast section. Otherwise the title is the item title, a blank line and the
     * description, and the Shoutcast text lists status, listeners, peak, max and bitrate on
     * separate lines. Artist, album and year are always blanked, so those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio40418.this.removeDialog(3);
                    // The reference comparison matches only the object TrackMetadata.empty()
                    // returns.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        String str;
                        if (metadata.getDescription().length() > 0) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(item.title);
                            sb.append(lineSeparator);
                            sb.append(lineSeparator);
                            sb.append(metadata.getDescription());
                            str = sb.toString();
                        } else {
                            str = item.title;
                        }
                        trackInfoTitle = str;
                        StringBuilder sb2 = new StringBuilder();
                        // Any nonzero online value counts as online.
                        sb2.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb2.append(lineSeparator);
                        sb2.append(getString(R.string.metadata_current_listeners,
                                Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)));
                        sb2.append(lineSeparator);
                        sb2.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)));
                        sb2.append(lineSeparator);
                        sb2.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)));
                        sb2.append(lineSeparator);
                        sb2.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));
                        trackInfoShoutcast = sb2.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio40418.this.showDialog(2);
                    // The analytics label records whether the item URI differs from lastBadHtml.
                    Analytics.logAction("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

	/**
	 * Writes the mode to the activity playlist and to the service's playlist (which may be the
	 * same object), saves its enum name under PLAYLIST_MODE, and shows a toast only for a
	 * non-empty message; the options-menu callers pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist boundPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (boundPlaylist != null) {
			boundPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences playerPrefs = getPlayerPrefs();
		if (playerPrefs != null) {
			SharedPreferences.Editor editor = playerPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode: the service gets the mode through setRepeatMode, the
	 * activity playlist directly, and the name is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences playerPrefs = getPlayerPrefs();
		if (playerPrefs != null) {
			SharedPreferences.Editor editor = playerPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; onCancel covers
	 * back and outside taps.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Pause is shown only when playing and the service plays this playlist; otherwise play is
	 * shown. Buttons are looked up lazily because they live in the inflated controls.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the path is empty; otherwise it resolves the
	 * cache path and tests that the file exists.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

    /**
     * True for any non-null URI other than lastBadHtml; while lastBadHtml is null every non-null
     * URI passes.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

	/**
	 * Opens the system write-settings screen for this package with request code 50;
	 * onActivityResult resumes the tone request when permission is granted. Negative or cancel
	 * drops the pending request.
	 */
	private void requestWriteSettingsPermission(int toneRequest, int itemId) {
		pendingRequestCode = toneRequest;
		pendingRequestArg = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev28487.app291093"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
				}, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
	}

	// Hands the service the freshly loaded playlist, keeping the track it is currently on.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// If the service has no playlist, the new one is simply handed over. If the service plays
		// some other playlist, the method returns and the service is untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// The receivers have already set the playlist field to newPlaylist, so this tests
				// whether the service holds a different instance of it.
				if (!servicePlaylist.isSameAs((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it still points at the item being
					// played; otherwise the item is searched for in the new playlist, first as an
					// item and then by URI. Example: service index 4, but the playing item sits at
					// 6 in the new list, so the index becomes 6.
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentTrack = newPlaylist.indexOf(audioItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The service's playback state is copied even when no index search was needed.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty text shows nothing; otherwise the single reused toast gets the new text.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * -1 means derive the control color from the toolbar theme; when that attribute is absent,
	 * serviceToolbarColor keeps its earlier value. The accent color is derived from the theme with
	 * the control color as fallback, then play, pause, stop and both texts are tinted.
	 */
	private void applyThemeColor(int textColor) {
		int themeID;

		if (textColor == -1) {
			themeID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeID != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeID));
				serviceToolbarColor = textColor;
			}
		} else {
			serviceToolbarColor = textColor;
		}
		toolbarTextColor = serviceToolbarColor;
		themeID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeID != 0) {
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeID),
					serviceToolbarColor);
		}
		ImageView replay = (ImageView) findViewById(R.id.play);
		if (replay != null) {
			replay.setColorFilter(serviceToolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(serviceToolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(serviceToolbarColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(serviceToolbarColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(serviceToolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checked in order: storage mounted, playlist present, index valid, item not a live stream,
	 * and telephony present for ringtones only. Each failure shows its own toast; success starts
	 * SetRingtoneService with the item, playlist folder and tone type.
	 */
	private void setItemAsTone(int itemIndex, int ringtoneType) {
		String extState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extState)) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the time view lazily and silently skips if the layout has none.
	 */
	private void setTimeText(String s) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(s);
		}
	}

	/**
	 * Sets the index on the activity playlist first so the service receives it, hands over the
	 * playlist and starts the play action for that track. Clearing trackTitleView makes
	 * refreshNowPlayingUi reload the title. If not yet bound it binds, and the connection callback
	 * refreshes the UI.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// Does nothing when the adapter has no item at that position or the service is not
		// connected.
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				refreshNowPlayingUi();
			}
		}
	}

	private void setTrackTitle(String title) {
		// Kept so the text survives recreation and the service receiver can compare against
		// no_track.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Accepts only the three RingtoneManager types that callers pass; anything else throws.
	 */
	private String getToneLabel(int ringtoneType) {
		int label;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				label = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				label = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(label);
	}

	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Gives the manager an empty playlist shell with the same name, modes and id that onCreate
	 * builds directly, then asks it to expand the resource arrays and save afterwards. The result
	 * arrives as PLAYLIST_EXPANDED, and updateRefreshState shows the spinner now or defers it.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.mivorio.dev28487.app291093.Radio40418.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio40418_PlaylistManager.class);
		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		pb.name = "Radio40418/radio_playlist_291093_28487_40418";
		pb.addMode = Playlist.AddMode.AUTOMATIC;
		pb.shuffleMode = getShuffleMode();
		pb.repeatMode = Playlist.RepeatMode.OFF;
		pb.id = getClass().getName();
		Radio40418_PlaylistManager.setCurrentPlaylist(pb.build());
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40418_track_files);
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40418_track_titles);
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40418_track_descriptions);
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40418_track_types);
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", "Radio40418_playlist.json");
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshState();
	}

	/**
	 * Creates the adapter on first use, else swaps its playlist, then scrolls to the row saved as
	 * "listIndex" by savePlaybackPosition.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio40418);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int scrollPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPosition);
			}
		}

		// Autoplay fires only if the service is stopped, or paused on a different playlist.
		// autoPlayTrack is reset even when it did not play; e.g. track 2 requested while paused on
		// this same playlist leaves playback untouched and clears the request.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrack(0);
				}
			} else {
				// No autoplay requested, so autoPlayPending is left as it is.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Preferences file that setShuffleMode and setRepeatMode write their mode names into.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.mivorio.dev28487.app291093.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Order of preference: the activity playlist's mode, then the service's, then SEQUENTIAL when
	 * neither exists.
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
	 * Returns OFF in every case, so playlists installed by PlaylistManagerReceiver start with
	 * repeat off.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Saves the first fully visible list row (0 when none) under "listIndex", plus the playlist's
	 * playback state name and current index.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Most UI updates and every AudioServiceReceiver action are gated on this.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Stops the blink and leaves the time visible; needs the time view to have been looked up.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * From API 23, writing system settings needs Settings.System.canWrite; earlier versions grant
	 * it at install.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * With a refresh item the spinner is shown now; otherwise progressActive remembers the request
	 * for onCreateOptionsMenu.
	 */
	private void updateRefreshState() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	/**
	 * Looks up the seek bar lazily, then zeroes it and the time.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressActive = false;
	}

	/**
	 * Only acts when the service plays this playlist. The title is taken from the service only
	 * while trackTitleView is null, which playTrack and onStop arrange. When playing, it starts
	 * the one-second progress polling.
	 */
	private void refreshNowPlayingUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int time = audioService.getPosition();
				setTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Passes the current playlist to the manager through its static setter, then asks it to save
	 * it to the JSON file.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev28487.app291093.Radio40418.PlaylistManager.action.SAVE", null, this,
				Radio40418_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", "Radio40418_playlist.json");
		Radio40418_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio40418");
    }

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem currentTrack = playlist.getItem(position);
			if (currentTrack != null) {
				menu.setHeaderTitle(currentTrack.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio40418_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 comes from requestWriteSettingsPermission. If writing is now allowed, the tone
	 * request continues and may still ask for storage permission; otherwise it is dropped. super
	 * always sees the result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					applyToneAfterPermission(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// Plays the playlist's current index, or 0 when there is no playlist, after handing
			// the playlist to the service.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intentPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intentPlay.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intentPlay.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
					startService(intentPlay);
					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio40418");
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
			    // While the service plays this playlist it moves tracks itself; otherwise only the
			    // activity playlist's index moves and the list redraws, without starting playback.
			    if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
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
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or null
				// mode counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row index; -1 means the item did not come from onCreateTrackMenu.
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem itemPiece;
		switch (item.getGroupId()) {
			case 6:
				// Remembers the item and shows progress dialog 3, whose onPrepareDialog starts the
				// fetch.
				itemPiece = (playlist != null) ? playlist.getItem(index) : null;
				if (itemPiece != null) {
					itemPiece.source.isLiveStream();
					pendingItem = itemPiece;
					showDialog(3);
				}
				break;
			// Groups 1 to 3 match tone types: write-settings permission first, then storage
			// permission inside applyToneAfterPermission.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						applyToneAfterPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						applyToneAfterPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						applyToneAfterPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						itemPiece = playlist.getItem(index);
						if (itemPiece != null) {
							String message = buildNowPlayingText(itemPiece);
							// No item text: the share falls back to the app name.
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Download then play: the play intent carries the track, player type, playlist id,
			// manager prefix, title and a PendingIntent that reloads the saved playlist. Fresh
			// IdGenerator request codes keep each PendingIntent distinct. The bound cache service
			// downloads directly; otherwise a DOWNLOAD intent starts it.
			case 11:
				if (playlist != null) {
					itemPiece = playlist.getItem(index);
					if (itemPiece != null && itemPiece.isDownloadable() && !itemPiece.source.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = itemPiece.title;
						Intent playIntent = new Intent("com.mivorio.dev28487.app291093.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_MANAGER_PREFIX",
								Radio40418_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev28487.app291093.extra.TITLE", title);
						}
						Intent loadIntent = Radio40418_PlaylistManager.createLoadIntent(this, "Radio40418_playlist.json");
						playIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (audioCacheService != null) {
							audioCacheService.download(itemPiece.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", itemPiece.uri);
							downloadIntent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						buildEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio40418");
					}
				}
				break;
			// Same download path without autoplay.
			case 12:
				if (playlist != null) {
					itemPiece = playlist.getItem(index);
					if (itemPiece != null && itemPiece.isDownloadable() && !itemPiece.source.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(itemPiece.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", itemPiece.uri);
						downloadIntent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			case 13:
				// Cancel is attempted only while the cache service is bound.
				if (playlist != null && audioCacheService != null) {
					itemPiece = playlist.getItem(index);
					if (itemPiece != null) {
						audioCacheService.cancelDownload(itemPiece.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(index);
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio40418");
				break;
			case 16:
				// Pause and stop apply only when this row is the current track of the playlist the
				// service plays; otherwise the event is consumed with no action.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 18:
				// Resets the stored progress to 0; if the row is playing, playback stops first.
				// The list redraws so the row shows the reset.
				if (audioService != null && playlist != null) {
					boolean removed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
						removed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						removed = true;
					}
					if (removed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					itemPiece = playlist.getItem(index);
					if (itemPiece != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(itemPiece.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", itemPiece.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Handled groups return true even when their checks skipped the action.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio40418_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 keeps the id the inflated root has in its own layout.
			stub.setInflatedId(-1);
			View musicControls = stub.inflate();
			if (musicControls == null) {
				stub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppNameResolver.resolveId(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// Track info counts as being restored if dialog 2 was showing or a fetch was pending.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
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
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// A load or expand is already running, so its broadcast will deliver the playlist. The
		// expandable flag is computed only on a fresh start; after recreation the saved value
		// stands.
		if (Radio40418_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio40418_track_types, R.array.Radio40418_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio40418_PlaylistManager.isExpanding(this)) {
				updateRefreshState();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio40418_track_types, R.array.Radio40418_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Limit 86400000 normally, 0 when a track-info dialog is showing or being
				// restored.
				long limit = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
				startPlaylistLoad(limit);
			} else {
				// Non-expandable lists are built directly from the resource arrays, with no
				// manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio40418/radio_playlist_291093_28487_40418";
				builder = builder.fromResources(this, R.array.Radio40418_track_files, R.array.Radio40418_track_titles, R.array.Radio40418_track_descriptions, R.array.Radio40418_track_types);
				builder.addMode = Playlist.AddMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 takes the control color from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Both the OK button and cancel clear showingTrackInfo, so a closed dialog is not saved as
	 * showing.
	 */
	private Dialog createTrackInfoDialog() {
		LayoutInflater inflater;

		inflater = LayoutInflater.from(this);
		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				return createTrackInfoDialog();
			// Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
			// showDialog(3) builds a new one and restarts the fetch.
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return pd;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share stays as an always-shown action with its icon; refresh stays only while
		// refreshNeeded, and a deferred spinner request is replayed.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				updateRefreshState();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels the info fetch and drops the service reference; unbinding happens in onStop.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		boolean processed;

		processed = true;
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.refresh) {
			// The list position is saved before the expand replaces the playlist, so
			// refreshPlaylistView can scroll back to it.
			savePlaybackPosition();
			startPlaylistExpand();
			buildEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio40418");
			Analytics.logAction("Radio", "Refresh", null);
		} else if (id == R.id.repeat_mode_all) {
			// Without a playlist the repeat items fall through to super.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				processed = false;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				processed = false;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				processed = false;
			}
		} else if (id == R.id.share) {
			String message = "";
			// Prefers the service's now-playing text, skipping no_track, plus the URI for remote
			// items; otherwise the current playlist item's text; an empty result falls back to the
			// app name.
			if (audioService != null && audioService.hasTrack()) {
				String trackText = audioService.getNowPlayingText();
				if (trackText != null && trackText.length() > 0
						&& !trackText.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, trackText);
				}
				AudioItem item = audioService.getCurrentItem();
				if (item != null && item.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
					message = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
			}

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
		} else if (id == R.id.shuffle_mode_off) {
			// The mode is applied, but processed stays false so super still handles the item and
			// its result is returned.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			processed = false;
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			processed = false;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else {
			processed = false;
		}
		if (!processed) {
			if (!super.onOptionsItemSelected(menuItem)) {
				processed = false;
			} else {
				processed = true;
			}
		}

		return processed;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		// Each section, with its heading and divider, is shown only when its text is non-empty; an
		// empty title shows track_has_no_title.
		if (dialogId == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View detailsLabel = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				TextView detailsText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (detailsLabel != null) {
						detailsLabel.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (detailsText != null) {
						detailsText.setText(trackInfoArtist);
						detailsText.setVisibility(View.VISIBLE);
					}
				} else {
					if (detailsLabel != null) {
						detailsLabel.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (detailsText != null) {
						detailsText.setVisibility(View.GONE);
					}
				}
				detailsLabel = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				detailsText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (detailsLabel != null) {
						detailsLabel.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (detailsText != null) {
						detailsText.setText(trackInfoAlbum);
						detailsText.setVisibility(View.VISIBLE);
					}
				} else {
					if (detailsLabel != null) {
						detailsLabel.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (detailsText != null) {
						detailsText.setVisibility(View.GONE);
					}
				}
				detailsLabel = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				detailsText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (detailsLabel != null) {
						detailsLabel.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (detailsText != null) {
						detailsText.setText(trackInfoYear);
						detailsText.setVisibility(View.VISIBLE);
					}
				} else {
					if (detailsLabel != null) {
						detailsLabel.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (detailsText != null) {
						detailsText.setVisibility(View.GONE);
					}
				}
				detailsLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				detailsText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (detailsLabel != null) {
						detailsLabel.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (detailsText != null) {
						detailsText.setText(trackInfoShoutcast);
						detailsText.setVisibility(View.VISIBLE);
					}
				} else {
					if (detailsLabel != null) {
						detailsLabel.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (detailsText != null) {
						detailsText.setVisibility(View.GONE);
					}
				}
				detailsLabel = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				detailsText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (detailsLabel != null) {
						detailsLabel.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (detailsText != null) {
						detailsText.setVisibility(View.GONE);
					}
				} else {
					if (detailsLabel != null) {
						detailsLabel.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (detailsText != null) {
						detailsText.setText(trackInfoDescription);
						detailsText.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the new text is laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				return;
			}
		} else if (dialogId == 3) {
			// Runs each time dialog 3 is shown, so each showing starts a fresh fetch for
			// pendingItem.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					// A live stream whose URI equals lastBadHtml skips the network fetch and shows
					// info with empty metadata right away.
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask.DownloadListener listener = new Radio40418TrackDownloadListener(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						pendingTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				pendingItem = item;
				MetadataListener listener = new Radio40418TrackInfoMetadataListener(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					pendingTask = assetTask;
					try {
						String url = item.uri;
						// Assets sit under the playlist folder; folder "music" and URI "a.mp3"
						// open "music/a.mp3".
						String itemPath = (playlist != null) ? playlist.folder : null;
						if (itemPath != null && !"".equals(itemPath)) {
							url = itemPath + '/' + url;
						}
						AssetFileDescriptor afd = this.getAssets().openFd(url);
						assetTask.execute(new AssetFileDescriptor[]{afd});
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The asset could not be opened: the fetch is cleared and a fallback runnable
					// is posted instead.
					pendingTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Radio40418TrackInfoFallbackRunnable(this, item));
					}
					return;
				}
				FileInfoTask fileTask = new FileInfoTask(listener);
				pendingTask = fileTask;
				fileTask.execute(new String[]{item.uri});
				return;
			}
			// No pending item: an error notice is posted and logged.
			if (handler != null) {
				handler.post(new Radio40418TrackInfoErrorNotifier(this));
			}
			Analytics.logAction("Radio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsTone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsTone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsTone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only for expandable playlists: status EXPANDED expands again, SAVED reloads the saved
		// file, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio40418_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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
		// Marks a configuration-change restart; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view only while the dialog shows; otherwise the key is
		// absent and restore uses 0.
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
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerSource = PodcastPreferences.getPlayerMode(this);
		// Binding with auto-create brings up the service with the START action; serviceStarting
		// blocks a second bind before the callback.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent serviceBindIntent = new Intent("com.mivorio.dev28487.app291093.audio.action.START", null, this,
					AudioService.class);
			serviceBindIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
			bindService(serviceBindIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered once, until onStop unregisters it and nulls the field.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app291093.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev28487.app291093.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev28487.app291093.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev28487.app291093.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev28487.app291093.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev28487.app291093.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app291093.Radio40418.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev28487.app291093.Radio40418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev28487.app291093.Radio40418.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev28487.app291093.Radio40418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev28487.app291093.Radio40418.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Uses whatever service reference is already held; the connection callback refreshes again
		// once bound.
		refreshNowPlayingUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the playlist unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio40418_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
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
		// Cached views are dropped, so later calls look them up again and the next refresh reloads
		// the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means no background color; the text color is still applied.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

	// Intentionally does nothing.
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev28487.app291093.Radio40418.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced, so it compares against the old
				// playlist; a service with no playlist also counts.
				boolean wasPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode oldRepeat = getRepeatMode();
				Playlist.ShuffleMode oldShuffle = getShuffleMode();

				// Repeat is reset to OFF through getRepeatMode, and the previous shuffle mode is
				// kept on the new instance.
				Playlist loadedPlaylist = Radio40418_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					// A loaded playlist is saved back at once and given to the service if it was
					// on it, and the time blinks if playback is paused.
					savePlaylistFile();
					if (wasPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshNowPlayingUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev28487.app291093.Radio40418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was saved, so the playlist is expanded from the resource arrays.
				startPlaylistExpand();
			} else if ("com.mivorio.dev28487.app291093.Radio40418.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode oldRepeat = getRepeatMode();
				Playlist.ShuffleMode oldShuffle = getShuffleMode();

				Playlist expandedPlaylist = Radio40418_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					// Same install as for a loaded playlist, but without an explicit save, since
					// the expand request already asked the manager to save; the spinner is hidden
					// afterwards.
					playlist = expandedPlaylist;
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					if (wasPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if (!"com.mivorio.dev28487.app291093.Radio40418.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev28487.app291093.Radio40418.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING hides the spinner; the other error statuses are ignored.
				String statusValue = intent.getStringExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this playlist.
			if (!isPlayingPlaylist()) return;

			if ("com.mivorio.dev28487.app291093.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.STATE");
				intent.getIntExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the pause button, stops blinking and zeroes progress;
					// Stopped resets everything and blanks a real title; Playing restarts polling;
					// Paused blinks the time.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshNowPlayingUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// The list redraws after every state change so rows reflect the new state.
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev28487.app291093.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.mivorio.dev28487.app291093.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev28487.app291093.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev28487.app291093.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while the service is stopped a new text is blanked
				// if a real title is showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					AudioService as = audioService;
					if (as != null && as.getState() == AudioService.PlaybackState.Stopped) {
						String currentText = statusText;
						if (currentText != null && !currentText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.mivorio.dev28487.app291093.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev28487.app291093.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves it unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] listItems) {
			boolean dbWasUpdated = false;
			if (playlist != null && audioCacheService != null) {
				boolean storageReady = NetworkState.isStorageReady();
				boolean online = NetworkState.isOnline();
				// With the service bound it also marks the item the service plays; otherwise only
				// the flag and downloaded states are reconciled.
				if (audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing the bound item is AudioItem.empty(), and
					// the state update below requires this playlist anyway.
					AudioItem boundItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isBoundUrl = audioItem.isSameAs(boundItem);
							if (audioCacheService.hasItem(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								// A flagged item loses its flag when storage is not ready or its
								// file is gone. An unflagged DOWNLOADED item gains the flag if the
								// file exists, else drops to NONE.
								if (cacheItem.pinned) {
									if (!(storageReady && isCachedFileAvailable(cacheItem.path))) {
										audioCacheService.setItemFlag(url, false);
										dbWasUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && isCachedFileAvailable(cacheItem.path)) {
										audioCacheService.setItemFlag(url, true);
									} else {
										audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									dbWasUpdated = true;
								}
								CacheItem.CacheState oldState = cacheItem.state;
								// Queued items start downloading once online, unless they are live
								// streams or not downloadable; a PLAYING or STREAMING record not
								// matching the bound item becomes STOPPED.
								if (online && oldState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
										audioCacheService.startDownload(audioItem.uri);
									}
								} else if ((oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isBoundUrl)) {
									audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									dbWasUpdated = true;
								}
							}
							if (playingThisPlaylist && isBoundUrl) {
								CacheItem.CacheState newState;
								// The bound item becomes STREAMING or PLAYING while playing,
								// PAUSED while paused, and is left unchanged in any other state.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setItemState(url, newState);
								dbWasUpdated = true;
							}
						}
					}
				} else {
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (audioCacheService.hasItem(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								// Without the service only flags and DOWNLOADED states are
								// reconciled; an item that needs no change is skipped before
								// dbWasUpdated is set.
								if (cacheItem.pinned) {
									if (storageReady && isCachedFileAvailable(cacheItem.path)) {
										continue;
									}
									audioCacheService.setItemFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && isCachedFileAvailable(cacheItem.path)) {
										audioCacheService.setItemFlag(url, true);
									} else {
										audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								dbWasUpdated = true;
							}
						}
					}
				}
			}
			return new Boolean(dbWasUpdated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean dbWasUpdated = (Boolean) result;
			// Redraws only when records changed and the task was not cancelled.
			if (!isCancelled() && dbWasUpdated && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
