/*
 * Shows a radio station playlist, plays and pauses its streams through a bound AudioService, and
 * keeps each track's cache state in step with a bound AudioCacheService. The playlist is built
 * directly from resource arrays, or, when those arrays are expandable, obtained from
 * Radio40411_PlaylistManager. That manager is driven by intents, its results arrive as local
 * broadcasts handled by PlaylistManagerReceiver, and the playlist object itself passes through its
 * static last-playlist slot. onStart binds both services and registers three local receivers, and
 * onStop undoes each of these, so service updates reach the UI only while the activity is started.
 * Both service references arrive asynchronously through ServiceConnection callbacks, which is why
 * most methods null-check them and why the playlist field can be swapped for the service's own
 * copy once it connects.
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the play, pause and stop buttons, and the adapter
 * calls back into it for row taps and for building each row's context menu.
 */
public class Radio40411 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
	/**
	 * Runtime permission request codes for external storage. Each is passed to
	 * ActivityCompat.requestPermissions and comes back as the requestCode in
	 * onRequestPermissionsResult, which maps it to a RingtoneManager type.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
	/**
	 * These share the values 1 to 3 with the storage request codes above.
	 * requestWriteSettingsPermission stores one of them in permissionType, and onActivityResult
	 * later passes that same number to checkPermissionAndSet, which reads it as the matching
	 * storage code. Each pair must therefore keep equal values.
	 */
	private static final int REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_SETTINGS_FOR_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult only resumes a pending
	 * ringtone request when it sees this code.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Context menu group ids pick the action, while the menu item's own id carries the track's
	 * position in the playlist, as set in onCreateTrackMenu and read back in
	 * onContextItemSelected.
	 */
	private static final int GROUP_ID_SET_AS_RINGTONE = 1;
	private static final int GROUP_ID_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ID_SET_AS_ALARM_SOUND = 3;
	private static final int GROUP_ID_SHARE_TRACK = 4;
	private static final int GROUP_ID_TRACK_INFO = 6;
	private static final int GROUP_ID_PREFETCH = 11;
	private static final int GROUP_ID_PRELOAD_TRACK = 12;
	private static final int GROUP_ID_REMOVE_FROM_PRELOAD = 13;
	private static final int GROUP_ID_PLAY = 14;
	private static final int GROUP_ID_PLAY_ALTERNATE = 15;
	private static final int GROUP_ID_PLAYER_PAUSE = 16;
	private static final int GROUP_ID_PLAYER_STOP = 17;
	private static final int GROUP_ID_STOP_AND_RESET = 18;
	private static final int GROUP_ID_DELETE_CACHED_TRACK = 19;
	/**
	 * Ids for the managed dialogs created in onCreateDialog and refilled in onPrepareDialog each
	 * time showDialog is called.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Keys in the shared audio preferences file. The stored values are enum names written by
	 * setShuffleMode and setRepeatMode.
	 */
	private static final String PREF_AUDIO_PLAY_MODE = "PLAYLIST_MODE";
	private static final String PREF_AUDIO_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Used only by isParentReachable to test reachability against the "material" theme name.
	 */
	private final static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

    private static boolean enabled = true;

	// Service binding
	private AudioService audioService = null;
	/**
	 * Each receiver field is non-null exactly while it is registered: onStart creates and
	 * registers a receiver only when its field is null, and onStop unregisters it and sets the
	 * field back to null.
	 */
	private AudioServiceReceiver audioReceiver = null;
	private SetRingtoneReceiver ringtoneReceiver = null;
	private PlaylistManagerReceiver playlistReceiver = null;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Resource id of the app name, resolved once in onCreate while still -1. The share actions use
	 * it to build a fallback message.
	 */
	int appNameResId = -1;
	
	// Permission requests
	private int permissionType = -1;
	private int permissionTrack = -1;
	
	// Caching
	private AudioCacheService cacheService = null;
	/**
	 * Set only in cacheConnection.onServiceConnected and cleared in onStop or on disconnect. It
	 * decides whether onStart binds the cache service and whether onStop unbinds it.
	 */
	private boolean cacheBound = false;
	private TrackInfoLoader cacheSession = null;
	/**
	 * Started each time the cache service connects and cancelled in onStop, so it never outlives
	 * the binding it reads from.
	 */
	private CacheSyncTask cacheSyncTask = null;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode streamType = PlayerMode.STREAM;

    /**
     * A single Toast is kept and reused by showToast, so a new shuffle or repeat message replaces
     * the text of the same toast.
     */
    private Toast toast = null;
    
    /**
     * Default colours, white at alpha 0xdf. applyThemeColors overwrites both once the toolbar
     * theme or swatch is known.
     */
    private int textColor = 0xdfffffff;
    private int highlightColor = 0xdfffffff;
    
	// UI elements
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private String statusText;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * bindPending is set when bindService is called and cleared only in onStop. Because
     * serviceBound turns true only in onServiceConnected, this flag is what stops onStart or
     * playTrack from binding a second time while a connection is still in progress.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * The ringtone, notification and alarm flags start false and nothing in this class sets them.
     * Their menu entries are therefore never added, and the matching branches in
     * onContextItemSelected fall through to the break. Sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareMenuShown = true;

    /**
     * The track info dialog's content view. It is inflated in onCreateDialog, filled in
     * onPrepareDialog, and read again in onSaveInstanceState to capture its scroll offset.
     */
    private View trackInfoView;
	/**
	 * Vertical scroll of the track info text. It is restored from instance state in onCreate,
	 * applied in onPrepareDialog, and reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	
	/**
	 * True when the resource track list must be expanded by the playlist manager rather than read
	 * directly. It controls the refresh menu item, saving in onStop, and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item and leaves refreshItem null.
	 */
	private boolean needRefresh;
	/**
	 * Records a request to show the refresh spinner made before the options menu existed.
	 * onCreateOptionsMenu replays it once refreshItem is known.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshItem;

	/**
	 * True while the track info dialog is meant to be on screen. onPrepareDialog fills the
	 * dialog's views only when it is set.
	 */
	boolean showingTrackInfo;

	// Blinking of the time display
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * Each run flips the time view's visibility. The Paused handlers start the controller and the
	 * other playback states stop it and force the view visible again, so a paused track shows a
	 * flashing time.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	
	// Music playlist
	private Playlist playlist;

	/**
	 * Display rotation captured in onCreate, or -1 when no display is returned.
	 */
	private int rotation = -1;	
	/**
	 * Set while the framework retains state for a configuration change, and reset in onPause.
	 */
	private boolean configChanging;

	// Track info requests
	AudioItem trackInfoItem;
	/**
	 * The running metadata task. The progress dialog's cancel and onDestroy cancel it through this
	 * field.
	 */
	TrackInfoTask downloadAssetTask;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, with -1 meaning none. It is consumed
	 * once, either when the service connects or in refreshTrackList, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Compared against an item's uri by isNewBadHtml, and kept across recreation under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

    private int toolbarColor;

    /**
     * True only when the service is bound and its playlist is this activity's playlist. The
     * receivers and the prev and next buttons use it so that a service playing some other playlist
     * does not drive this screen.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so the result stays
     * true. From M onward the user must grant it on a system screen, and Settings.System.canWrite
     * reports the current grant.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A null manager is treated as having telephony. PHONE_TYPE_NONE, as on a Wi-Fi only tablet,
     * returns false, which hides the ringtone menu entry and makes setAsSound refuse the ringtone
     * type.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Replaces the refresh action with the progress layout. If the menu is not built yet, the
     * request is remembered in progressWhenReady and onCreateOptionsMenu calls back in here.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears progressWhenReady whether or not the menu exists, so a spinner cancelled before the
     * menu was built is not replayed later.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressWhenReady = false;
    }

    /**
     * Brings the title, time and buttons in line with the service, but only when the service is
     * playing this playlist. It is called after binding, from onStart, after playlist loads, and
     * when playback starts.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    // trackTitleView is null only after playTrack or onStop cleared it. The title
                    // is therefore re-read from the service at those times, and between them the
                    // NOW_PLAYING_TEXT_CHANGED broadcasts keep it current.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    // The service reports -1 when it has no position, which shows as "0:00".
                    setCurrentTime((position != -1) ? TimeFormatter.format(position) : "0:00");

                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // Starts the one-second progressUpdater loop. The runnable reposts
                            // itself only while the service is still playing.
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else {
                    setCurrentTime("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist travels to the manager through its static setLastPlaylist slot, not in the
     * intent. The intent carries only the action and the JSON file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev28487.app291093.Radio40411.PlaylistManager.action.SAVE", null, this, Radio40411_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", "Radio40411_playlist.json");
        Radio40411_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * ttl is the maximum age in milliseconds the saved file may have. If the manager reports
     * PLAYLIST_NOT_LOADED, PlaylistManagerReceiver falls back to refreshPlaylist.
     */
    private void loadPlaylist(long ttl) {
        Intent intent = new Intent("com.mivorio.dev28487.app291093.Radio40411.PlaylistManager.action.LOAD", null, this, Radio40411_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", "Radio40411_playlist.json");
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
        startService(intent);
    }

    /**
     * The view is looked up lazily and cached, because onStop does not clear this field and the
     * receivers may update the time before any other lookup has happened.
     */
    private void setCurrentTime(String theTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(theTime);
        }
    }

	/**
	 * Moves the local playlist's cursor to trackNum and asks the service to play that index. The
	 * item is read from the adapter, so nothing happens until refreshTrackList has installed one,
	 * or while the service is unbound.
	 */
	private void playTrack(int trackNum) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }

        AudioListAdapter listAdapter = (AudioListAdapter) trackList.getAdapter();
        AudioItem playTrack = (listAdapter != null) ? (AudioItem) listAdapter.getItem(trackNum) : null;

        if (playTrack != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);

                // The service supplies its own play action and class, and the index travels as
                // TRACK_INDEX. startService keeps the service running after this activity unbinds.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", trackNum);
                startService(intent);
                // Forces refreshPlaybackUi to fetch the new track's title from the service instead
                // of keeping the previous one.
                trackTitleView = null;

                // When not yet bound, the same play intent is used to bind. refreshPlaybackUi then
                // runs from onServiceConnected once the service reference arrives.
                if (!serviceBound) {
                    bindPending = true;

                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause. Pause appears only when isPlaying is true and the
     * service is on this playlist, so a service playing another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText keeps the last title shown. It is saved in instance state and lets the Stopped
     * handler tell the no_track text apart from an error message left on screen.
     */
    private void setTrackTitle(String theTitle) {
        statusText = theTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(theTitle);
        }
    }

    /**
     * A null value always gives false. Any other value gives true unless it equals lastBadHtml,
     * which starts null and is restored from instance state.
     */
    private boolean isNewBadHtml(String html) {
		return ((html != null) && !html.equals(lastBadHtml));
	}

    // Preferences
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev28487.app291093.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local playlist, persists its enum name with a
	 * synchronous commit, and shows the message only when it is non-empty. The options menu passes
	 * null to skip the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_AUDIO_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

    /**
     * The service's playlist may be a different object from the local one until onServiceConnected
     * adopts it, so both are updated before the mode is persisted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_AUDIO_PLAY_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

	/**
	 * Precedence is the local playlist's mode, then the service's, then SEQUENTIAL. The saved
	 * preference is not read here.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers Back and taps outside the dialog, where no button is pressed.
     */
    private void showConfirmDialog(String theMessage,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(theMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog confirmDialog = builder.create();

        confirmDialog.show();
    }

    /**
     * Records the pending request and index, then asks the user to confirm before leaving for the
     * system screen. Negative, cancel and any other button clear the pending state. The positive
     * path's result arrives in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        permissionType = requestCode;
        permissionTrack = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionType = -1;
                                permissionTrack = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // ACTION_MANAGE_WRITE_SETTINGS opens the settings page for the
                                // package named in this package: URI.
                                intent.setData(Uri.parse("package:com.mivorio.dev28487.app291093"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            default:
                                permissionType = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionTrack = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and its text
     * is replaced on each call.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1 the text colour comes from the toolbar theme attribute, and if that attribute is
     * missing textColor keeps its previous value. The highlight is the theme's accent colour,
     * falling back to textColor. Play, pause and stop are tinted with SRC_IN, which keeps each
     * icon's shape and replaces its colour.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                textColor = swatchColor;
            }
        }
        else {
            textColor = swatchColor;
        }

        highlightColor = textColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            highlightColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), textColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);

        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);

        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

    	TextView tv = (TextView) findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(textColor);
        }

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(textColor);
        }

        button = (ImageView) findViewById(R.id.stop);

        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs a chain of checks before handing the item, the playlist folder and the RingtoneManager
     * type to SetRingtoneService: external storage mounted, a playlist present, the index valid,
     * the item found, not a live stream, and telephony available for the ringtone type. Each
     * failed check shows its own long toast instead.
     */
    private void setAsSound(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG)
                             .show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG)
                            .show();
                    }
                    else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                        serviceIntent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                }
                else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG)
                         .show();
                }
            }
            else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG)
                     .show();
            }
        }
        else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                           Toast.LENGTH_LONG)
                 .show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted and any other value throws. Every call in
     * this class passes one of these three constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        int result;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(result);
    }

    /**
     * When storage access is already granted, the sound is set at once and the pending request is
     * cleared. Otherwise the request stays pending until onRequestPermissionsResult, either after
     * a rationale dialog or straight away when no rationale is needed.
     */
    private void checkPermissionAndSet(final int requestCode, final int index) {
        permissionType = requestCode;
        permissionTrack = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the permissionType field as the request code. It
                                        // was set to requestCode on entry, so the result comes
                                        // back under the same code.
                                        ActivityCompat.requestPermissions(Radio40411.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionType = -1;
                                        permissionTrack = -1;
                                        break;

                                    default:
                                        permissionType = -1;
                                        permissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionType = -1;
                                permissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionType = -1;
            permissionTrack = -1;
        }
    }
	
    // Audio service message receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();

    		if (isPlaylistPlaying()) {
                if ("com.mivorio.dev28487.app291093.broadcast.STATE_CHANGED".equals(action)) {
                    String playStateStr = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws if the STATE extra is missing or is not a constant name,
                    // so every STATE_CHANGED broadcast must carry a valid state name.
                    switch (AudioService.PlaybackState.valueOf(playStateStr)) {
                        // Preparing already shows the pause button and resets the seek bar and
                        // time to zero before any audio plays.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            // Stop blinking and make the time view visible
                            if ((blinkController != null) && (timeCurrentView != null)) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);

                            // Stop blinking and make the time view visible
                            if ((blinkController != null) && (timeCurrentView != null)) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Keeps the current time shown and starts it blinking. Playing, Preparing
                        // and Stopped all stop the blinking again.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;

                        // The seek bar is looked up here because onStop clears the cached field.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            // Stop blinking and make the time view visible
                            if ((blinkController != null) && (timeCurrentView != null)) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // If the track title was changed by an error, clear it
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Refresh the item list view
                    RecyclerView.Adapter listAdapter = trackList.getAdapter();

                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev28487.app291093.broadcast.POSITION_CHANGED".equals(action)) {
                    // Service has updated position indicator so update the seek bar and current time view
                    int position = intent.getIntExtra("com.mivorio.dev28487.app291093.extra.SEEK_POSITION", 0);

                    if (seekBar != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        // Seek bar not yet initialized so just update current time view
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev28487.app291093.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.NOW_PLAYING_TEXT");

                    // Empty or missing text shows no_track. While the service is stopped, new text
                    // replaces no_track but blanks any other title, so the title area stays empty
                    // after a stop.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        // Keep the title cleared while the player is stopped.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.mivorio.dev28487.app291093.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev28487.app291093.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
    	}
    }

    /**
     * Reacts to the playlist manager's results, swapping in the loaded or expanded playlist and
     * controlling the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev28487.app291093.Radio40411.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean swapPlaylist = false;

                // The swap is decided before the playlist field is replaced, by comparing the
                // service's playlist with the old local one. It is also true when the service has
                // no playlist at all.
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    swapPlaylist = true;
                }

                // A freshly loaded playlist always starts with repeat off. The shuffle mode is
                // carried over from the playlist or service being replaced.
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio40411_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // The order matters: the service gets the new playlist, then the list view is
                    // rebuilt, where any pending auto-play runs, and then the result is saved back
                    // to the file.
                    transferPlaylistToService(playlist);
                    refreshTrackList();
                    savePlaylist();

                    if (swapPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After a load the service may already be paused on this playlist, so the
                    // blinking is resumed here as onServiceConnected does.
                    refreshPlaybackUi();

                    // If the service is paused, start blinking.
                    if ((audioService != null) && isPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev28487.app291093.Radio40411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the track list is expanded afresh from the resource
                // arrays.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev28487.app291093.Radio40411.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the LOADED branch without saving, because refreshPlaylist already asks
                // the manager to save after expanding. The spinner is hidden even when no playlist
                // came back.
                boolean swapPlaylist = false;

                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    swapPlaylist = true;
                }

                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio40411_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    transferPlaylistToService(playlist);
                    refreshTrackList();

                    if (swapPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.mivorio.dev28487.app291093.Radio40411.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev28487.app291093.Radio40411.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum.valueOf throws for a status name it does not know. Only an expansion error
                // changes the UI, by dropping the refresh spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev28487.app291093.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Publishes an empty template playlist carrying the name, id and modes through
     * setLastPlaylist. The intent then points the manager at the four resource arrays to fill it,
     * asks it to save afterwards, and starts the spinner that the EXPANDED or ERROR_EXPANDING
     * broadcast later hides.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev28487.app291093.Radio40411.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio40411_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Radio40411/radio_playlist_291093_28487_40411";
        builder.addMode = Playlist.AddMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;

        // onCreate's builder sets the same class-name id, so playlists built directly and through
        // the manager carry the same id.
        builder.id = getClass().getName();

        Playlist lastPlaylist = builder.build();

        Radio40411_PlaylistManager.setLastPlaylist(lastPlaylist);

        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40411_track_files);
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40411_track_titles);
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40411_track_descriptions);
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40411_track_types);
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", "Radio40411_playlist.json");
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Stores the first fully visible row, the playback state and the current track in this
     * activity's private preferences. When no row is completely visible, for example in an empty
     * list, position 0 is stored.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter only on the first call and afterwards just gives it the current
     * playlist. It then scrolls to the row saved by savePlaylistState, whose key equals
     * LIST_INDEX_KEY, and performs any pending auto-play.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new AudioListAdapter(this,
                                                      this,
                                                      this,
                                                      playlist,
                                                      R.layout.audio_list_row_radio40411));
        }
        else {
            AudioListAdapter listAdapter = (AudioListAdapter) trackList.getAdapter();

            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If service is playing, start playing that track in the playlist.
        if ((playlist != null) && (audioService != null)) {
            // An explicit track wins over autoPlayFirst. Playback starts only when the service is
            // stopped, or is paused on a different playlist, so a pause on this playlist is left
            // alone. Either way both requests are cleared and run at most once.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean autoPlayIt = audioService.isStopped();

                if (autoPlayIt || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean autoPlayIt = audioService.isStopped();

                if (autoPlayIt || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                autoPlayFirst = false;
            }
        }
    }

    /**
     * Lower-cases the fixed word and appends a suffix, giving "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

// Cache synchronization
final class CacheSyncTask extends AsyncTask {
    Radio40411 activity;

    @Override
    protected Object doInBackground(Object[] params) {
        // Brings the cache states of the playlist items in line with the files on disk
        // and with the player's current state.
        Playlist playlist = activity.playlist;
        boolean somethingChanged = false;

        // Nothing is reconciled until both the playlist and the cache service are present. The
        // result then stays false and the list is not redrawn.
        if ((playlist != null) && (activity.cacheService != null)) {
            // storageReady decides whether downloaded files are kept. online decides
            // whether queued downloads start.
            boolean storageReady = NetworkState.isStorageReady();
            boolean online = NetworkState.isOnline();

            // With the player bound, playing and streaming states are reconciled too. Without it,
            // only pinned and downloaded entries are checked against the disk.
            if (activity.audioService != null) {
                boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When another playlist is playing, the current item comes from AudioItem.empty()
                // rather than from the service, so no entry here is treated as the one being
                // played.
                AudioItem currentItem = (isPlaylistPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();

                for (int i = 0; (i < size) && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item != null) {
                        String fromUri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.cacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                            // A pinned entry loses its flag when storage is not ready or its
                            // cached file is gone.
                            if (cacheItem.pinned) {
                                boolean keepDown = false;

                                if (storageReady && activity.cacheFileExists(cacheItem.path)) {
                                    keepDown = true;
                                }

                                if (!keepDown) {
                                    activity.cacheService.setItemFlag(fromUri, false);
                                    somethingChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean keepDown = false;

                                if (storageReady && activity.cacheFileExists(cacheItem.path)) {
                                    keepDown = true;
                                }

                                if (keepDown) {
                                    activity.cacheService.setItemFlag(fromUri, true);
                                }
                                else {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                }

                                somethingChanged = true;
                            }

                            // Start a queued download if allowed.
                            CacheItem.CacheState playState = cacheItem.state;

                            // A queued download starts only when the device is online and the item
                            // is downloadable and not a live stream.
                            if (online && (playState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            }
                            else {
                                // Now see if we had "streaming" or "playing" but aren't really streaming or playing.
                                if (((playState == CacheItem.CacheState.PLAYING) ||
                                        (playState == CacheItem.CacheState.STREAMING)) &&
                                        (!isPlaylistPlaying || !isCurrentItem)) {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    somethingChanged = true;
                                }
                            }
                        }

                        // The entry for the track now playing is overwritten with STREAMING,
                        // PLAYING or PAUSED from the service. Any other player state leaves
                        // playState at NONE and writes nothing.
                        if (isPlaylistPlaying && isCurrentItem) {
                            CacheItem.CacheState playState = CacheItem.CacheState.NONE;

                            if (activity.audioService.isPlaying()) {
                                playState = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused()) {
                                playState = CacheItem.CacheState.PAUSED;
                            }

                            if (playState != CacheItem.CacheState.NONE) {
                                activity.cacheService.setItemState(fromUri, playState);
                                somethingChanged = true;
                            }
                        }
                    }
                }
            }
            else {
                int size = activity.playlist.size();

                for (int i = 0; (i < size) && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item != null) {
                        String fromUri = item.uri;

                        if (activity.cacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                            if (cacheItem.pinned) {
                                boolean keepDown = false;

                                if (storageReady && activity.cacheFileExists(cacheItem.path)) {
                                    keepDown = true;
                                }

                                if (!keepDown) {
                                    activity.cacheService.setItemFlag(fromUri, false);
                                    somethingChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean keepDown = false;

                                if (storageReady && activity.cacheFileExists(cacheItem.path)) {
                                    keepDown = true;
                                }

                                if (keepDown) {
                                    activity.cacheService.setItemFlag(fromUri, true);
                                }
                                else {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                }

                                somethingChanged = true;
                            }
                        }
                    }
                }
            }
        }
        else if (activity.playlist != null) {
            AudioCacheService temp = activity.cacheService;
        }

        // onPostExecute reads this Boolean to decide whether to redraw the list.
        return new Boolean(somethingChanged);
    }

    @Override
    protected void onCancelled() {

    }

    @Override
    protected void onPostExecute(Object changes) {
        // A cancelled task, or a pass that changed nothing, leaves the list as it is.
        if (!isCancelled() && ((Boolean) changes).booleanValue()) {
            if (activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
	 * TrackClickListener interface method implementation.
	 */
	@Override
	public void onTrackClick(int clickPosition) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1 for a row being removed,
		// are ignored.
		if (clickPosition < 0) {
			return;
		}
		
		playTrack(clickPosition);
		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio40411");
	}

    /**
     * TrackMenuListener interface method implementation.
     *
     * @param menu
     * @param clickPosition
     */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int clickPosition) {
		// Provide context menu
		if ((playlist != null) && playlist.isValidIndex(clickPosition)) {
			AudioItem clickedItem = playlist.getItem(clickPosition);

			if (clickedItem != null) {
				menu.setHeaderTitle(clickedItem.title);
				menu.add(GROUP_ID_TRACK_INFO, clickPosition, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            // Ringtone also needs telephony, matching the check that setAsSound makes later.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_ID_SET_AS_RINGTONE, clickPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(GROUP_ID_SET_AS_NOTIFICATION_SOUND, clickPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(GROUP_ID_SET_AS_ALARM_SOUND, clickPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(GROUP_ID_SHARE_TRACK, clickPosition, 0, R.string.audio_context_menu_share);
            }
        }
	}

	/**
	 * Check permission results
	 * 
	 * @param requestCode The request code passed to requestPermissions().
	 * @param permissions The requested permissions. Never null.
	 * @param grantResults The grant results for the corresponding permissions
	 *            which is either PERMISSION_GRANTED or PERMISSION_DENIED.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The track comes from permissionTrack, saved when the request was made. An empty
		// grantResults array, which is given when the request is interrupted, counts as a denial.
		// The pending state is cleared on every path.
		switch (requestCode) {
		case REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(permissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(permissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
            break;
        }

        permissionType = -1;
        permissionTrack = -1;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is not consulted. canWrite is checked afresh, and on
        // success the same pending type and track move on to the storage permission step.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((permissionType != -1) && (permissionTrack != -1)) {
                    checkPermissionAndSet(permissionType, permissionTrack);
                }
            }
            else {
                permissionType = -1;
                permissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio40411_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Get the names of the parent activities from resources
	 * 
	 * @return Names of parent activities.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper, passing the "material" theme name.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads an ad into the content ad layout once the base class's delayed load runs.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View v) {
        // The play button re-sends the local current index, or 0 without a playlist. Prev and next
        // go through the service only when it is playing this playlist, and otherwise just move
        // the local cursor and redraw the rows.
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        intent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio40411");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    break;

                case R.id.next:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG)
                            .show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode with a
                    // toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A
                    // missing playlist or mode counts as OFF, so the first press gives ONE_TRACK.
                    Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
                    break;

                default:
                    break;
            }
        }
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position put there by onCreateTrackMenu. An id of -1 means the
		// item did not come from that menu and goes to the superclass.
		int itemIndex = item.getItemId();

		if (itemIndex != -1) {
			int itemGroup = item.getGroupId();

			// The track info group is handled in the else branch below. Every other group is
			// dispatched by this switch.
			if (itemGroup != GROUP_ID_TRACK_INFO) {
				Intent intent = null;
				boolean handled = false;

				// Handled here based on item group.
				switch (itemGroup) {
					// Write-settings access is checked first. Without it the user is sent to the
					// settings screen, and onActivityResult resumes with the storage permission
					// step.
					case GROUP_ID_SET_AS_RINGTONE:
                        if (ringtoneAllowed) {
                           if (canWriteSettings()) {
                               checkPermissionAndSet(REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE, itemIndex);
                           }
                           else {
                               requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_FOR_RINGTONE, itemIndex);
                           }

                            return true;
                        }
						break;

                    case GROUP_ID_SET_AS_NOTIFICATION_SOUND:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                checkPermissionAndSet(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, itemIndex);
                            }
                            else {
                                requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND, itemIndex);
                            }

                            return true;
                        }
                        break;

                    case GROUP_ID_SET_AS_ALARM_SOUND:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                checkPermissionAndSet(REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND, itemIndex);
                            }
                            else {
                                requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_FOR_ALARM_SOUND, itemIndex);
                            }

                            return true;
                        }
                        break;

                    case GROUP_ID_SHARE_TRACK:
						if (shareAllowed) {
							if (playlist != null) {
								AudioItem item2 = playlist.getItem(itemIndex);
								
								if (item2 != null) {
									// Builds the share text from the item's title, album, artist,
									// year and remote uri, with the app name as the fallback.
									String trackDescription = describeTrack(item2);

									if (trackDescription.length() == 0) {
										trackDescription = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
									}

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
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
								return true;
							}
						}
						break;
						
					// Builds a PendingIntent that will start AudioService playing this track,
					// carrying the playlist id, manager prefix, title and a second PendingIntent
					// that reloads the playlist file. It then hands that to the cache download as
					// its autoplay action.
					case GROUP_ID_PREFETCH:
						// Download the track and play it when ready
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(itemIndex);
							
							if ((item2 != null) && item2.isDownloadable() && !item2.source.isLiveStream()) {
								// The two PendingIntents get separate request codes from
								// IdGenerator, because PendingIntents that differ only in extras
								// would otherwise be matched to the same one.
								int requestId = IdGenerator.next();
								Playlist playlist = this.playlist;
								String title = item2.title;
								Intent intent2 = new Intent("com.mivorio.dev28487.app291093.audio.action.PLAY", null, this, AudioService.class);

								intent2.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", itemIndex);
								intent2.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
								
								if (playlist != null) {
									intent2.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_ID", playlist.id);
								}

								intent2.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_MANAGER_PREFIX", Radio40411_PlaylistManager.getPrefix());
								
								if ((title != null) && !title.isEmpty()) {
									intent2.putExtra("com.mivorio.dev28487.app291093.extra.TITLE", title);
								}

								Intent playlistIntent = Radio40411_PlaylistManager.createLoadIntent(this, "Radio40411_playlist.json");

								intent2.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
								
								PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent2, 0);

								if (pendingIntent != null) {
									if (cacheService != null) {
										cacheService.download(item2.uri, false, true, pendingIntent);
									}
									else {
										// When the cache service is not bound, the same download
										// is requested through an intent to AudioCacheService,
										// with AUTOPLAY set and the play PendingIntent attached.
										Intent downloadIntent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", item2.uri);
										downloadIntent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(downloadIntent);
									}

									analyticsEventName();
									getActivityTitleForAnalytics();
									Analytics.logEvent("Radio", "Play", "Radio40411");
									return true;
								}

								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break;
					
					// Preloading downloads without autoplay, directly through the bound cache
					// service or through a DOWNLOAD intent with AUTOPLAY false. Items that are not
					// downloadable, and live streams, are skipped.
					case GROUP_ID_PRELOAD_TRACK:
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(itemIndex);

							// Have to make sure this is on an item that can actually be preloaded!
							if ((item2 != null) && item2.isDownloadable() && !item2.source.isLiveStream()) {
								if (cacheService != null) {
									cacheService.startDownload(item2.uri);
									return true;
								}
								else {
									intent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", item2.uri);
									intent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", false);
									startService(intent);
									return true;
								}
							}
						}
						break;

					// Cancelling a preload needs the bound cache service. There is no intent route
					// for it.
					case GROUP_ID_REMOVE_FROM_PRELOAD:
						if ((playlist != null) && (cacheService != null)) {
							AudioItem item2 = playlist.getItem(itemIndex);

							if (item2 != null) {
								cacheService.cancelDownload(item2.uri);
								return true;
							}
						}
						break;

					case GROUP_ID_PLAY:
					case GROUP_ID_PLAY_ALTERNATE:
						playTrack(itemIndex);
						analyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio40411");
						return true;

					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing. Any other row falls through to the break.
					case GROUP_ID_PLAYER_PAUSE:
						if ((audioService != null) && (playlist != null) &&
								playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);

							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);

							return true;
						}
						break;

					case GROUP_ID_PLAYER_STOP:
						if ((audioService != null) && (playlist != null) &&
								playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);

							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);

							return true;
						}
						break;

					// For the current track, playback stops and its saved progress returns to 0.
					// For any other row, only the progress is reset, which needs the cache
					// service. The rows are redrawn either way.
					case GROUP_ID_STOP_AND_RESET:
						if ((audioService != null) && (playlist != null)) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
								audioService.playerType = 3;
								audioService.setAutoResume(false);
								audioService.stopPlayback();

								if (cacheService != null) {
									cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
								}

								handled = true;
							}
							else if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
								handled = true;
							}

							if (handled) {
								RecyclerView.Adapter adapter = trackList.getAdapter();

								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break;

					case GROUP_ID_DELETE_CACHED_TRACK:
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(itemIndex);

							if (item2 != null) {
								if (cacheService != null) {
									cacheService.deleteItem(item2.uri);
									return true;
								}
								else {
									intent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", item2.uri);
									startService(intent);
									return true;
								}
							}
						}
						break;
						
					// Unknown groups go to the superclass. Cases that break out of this switch
					// still end at the return true below, so the menu event counts as handled.
					default:
						return super.onContextItemSelected(item);
				}
			}
			else {
				// Track info
				if (playlist != null) {
					// Only the item is recorded here. The progress dialog's onPrepareDialog starts
					// the actual metadata fetch for trackInfoItem.
					AudioItem item2 = playlist.getItem(itemIndex);

					if (item2 != null) {
						item2.source.isLiveStream();
						trackInfoItem = item2;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}

			return true;
		}
			
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the controls, list and colours, restores the track info and refresh state, then
	 * creates the playlist in one of three ways: waiting for a load already running in the
	 * manager, loading or expanding through the manager, or building it straight from the resource
	 * arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio40411_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID, which is -1, tells the stub to leave the inflated view with the id it
			// has in its own layout.
			musicControls.setInflatedId(-1);

			View ctrlView = musicControls.inflate();

			if (ctrlView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Get play/pause button state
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

		// Set up the UI.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// Lets the RecyclerView skip relayout of itself when the adapter's contents change.
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppNameResolver.resolveId(this);
		}

		boolean gettingTrackInfo;

		// These keys mirror the ones written in onSaveInstanceState, so a rename must be made in
		// both places.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Retrieve state of track info
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

			// A saved pending item means a fetch was under way, which affects the playlist's
			// maximum age below.
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			// These three flags are restored here and recomputed below only when the manager is
			// busy and there is no saved state.
			progressWhenReady = savedInstanceState.getBoolean(PROGRESS_WHEN_READY_KEY);
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

        // If the manager is already working on this playlist, for example after recreation during
        // a load, no second request is sent and the result arrives later through
        // PlaylistManagerReceiver.
        if (!Radio40411_PlaylistManager.isLoading(this)) {
            // Create a playlist object.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio40411_track_types,
                    R.array.Radio40411_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Try to load the playlist from a previously saved file.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;

                loadPlaylist(maxAge);
            }
            else {
                // A playlist that needs no expansion is built synchronously and shown at once. The
                // auto-play request is then handled by refreshTrackList or by onServiceConnected,
                // whichever finds both the playlist and the service first.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Radio40411/radio_playlist_291093_28487_40411";

                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Radio40411_track_files,
                        R.array.Radio40411_track_titles,
                        R.array.Radio40411_track_descriptions,
                        R.array.Radio40411_track_types);

                trackBuilder.addMode = Playlist.AddMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();

                playlist = trackBuilder.build();

                refreshTrackList();
            }
        }
        else {
            // Without saved state these flags were never restored, so they are worked out from the
            // resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio40411_track_types, R.array.Radio40411_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio40411_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}

		applyThemeColors(-1);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// The framework creates a managed dialog once and keeps it until removeDialog, calling
			// onPrepareDialog before each show. That is where the text is filled in. OK and cancel
			// both clear showingTrackInfo.
			case DIALOG_TRACK_INFO:		// Track information.
				// Set up the track info view.
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder trackInfoDialogBuilder =
						new AlertDialog.Builder(this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										showingTrackInfo = false;
									}
								})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							});

				return trackInfoDialogBuilder.create();
				
			// Cancelling the progress dialog stops the fetch and removes the dialog, so the next
			// request builds a fresh one. If no task is running, cancelling does nothing more.
			case DIALOG_GETTING_TRACK_INFO:
				// Get track information.
				ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);

				trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
				trackInfoProgressDialog.setIndeterminate(true);
				trackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (downloadAssetTask != null) {
							downloadAssetTask.cancel(true);
							downloadAssetTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return trackInfoProgressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cancels any running metadata task and drops the service reference, so the destroyed
		// activity is not used afterwards.
		if (downloadAssetTask != null) {
			downloadAssetTask.cancel(true);
			downloadAssetTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Pins or removes share, and keeps the refresh item only when the playlist can be
        // refreshed. A spinner requested earlier is replayed now that refreshItem exists.
        MenuInflater inflater = getMenuInflater();

        // Add radio-specific menu items.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Share uses the service's now-playing text and remote uri when it has a track, and otherwise
     * the local current item through describeTrack. When both give nothing, it falls back to the
     * app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share:
                String shareString = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String playingText = audioService.getNowPlayingText();

                    if ((playingText != null) && (playingText.length() > 0) &&
                            !playingText.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, playingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }

                        shareString += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareString = describeTrack(playlist.getCurrentItem());
                }

                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                break;

            // The shuffle items set handled to false, so the superclass's onOptionsItemSelected
            // also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Each repeat item needs a playlist. Without one, the item is passed on to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }

                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The scroll position is saved first, so refreshTrackList can restore it after the
            // expanded playlist arrives.
            case R.id.refresh:
                savePlaylistState();

                refreshPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio40411");
                Analytics.logAction("Radio", "Refresh", null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }

        // See if we can handle it.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Saves the list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Fills each section of the info dialog. A null or empty value hides that section's
		// heading, divider and text, and a missing title shows track_has_no_title.
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView textView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (textView != null) {
						textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
										? trackInfoTitle
										: getString(R.string.track_has_no_title));
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);

					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}

						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}

						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);

					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}

						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}

						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);

					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}

						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}

						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);

					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}

						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}

						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);

					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}

						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the text's height
							// is known and the saved offset can be reached.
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
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}

						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Starts the fetch that fills the info dialog. A live stream whose uri differs from
			// lastBadHtml is queried with StreamInfoTask, and any other live stream is shown at
			// once with empty metadata. A bundled asset is read through an AssetInfoTask, and
			// anything else goes to a FileInfoTask.
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = trackInfoItem;

				if (item != null) {
					if (item.source.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							trackInfoItem = item;

							StreamInfoTask.DownloadListener listener = new RadioActivityTrackListener(this, item);
							StreamInfoTask task = new StreamInfoTask(listener);

							downloadAssetTask = task;
							task.execute(new String[]{item.uri});
							return;
						}

						// Populate the track info dialog.
						showTrackInfo(item, TrackMetadata.empty());
						return;
					}

					trackInfoItem = item;

					MetadataListener listener = new RadioActivityMetadataListener(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);

						downloadAssetTask = task;

						try {
							String filename = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null
							// or empty folder leaves "a.mp3" as it is.
							String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + filename : filename;

							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							e.printStackTrace();

							downloadAssetTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new RadioActivityTrackInfoTask(this, item));
							}
							return;
						}
					}

					FileInfoTask task = new FileInfoTask(listener);

					downloadAssetTask = task;
					task.execute(new String[]{item.uri});
					return;
				}

				// With no item to query, an error task is posted and the failure is logged.
				if (handler != null) {
					handler.post(new RadioActivityErrorTask(this));
				}

				Analytics.logAction("Radio", "Show Track Info", "Error (AudioItem null)");
				break;
			}

			default:
				break;
		}
	}
	
	// Called when track info is retrieved.
	/** Drops the pending fetch, as showTrackInfo does first. */
	void resetTrackInfoState() {
		downloadAssetTask = null;
		trackInfoItem = null;
	}

	/** The dialog's views are filled by onPrepareDialog when it shows. */
	void updateTrackInfoViews() {
	}

	/**
	 * Resets the info dialog's scroll so new content starts at the top.
	 */
	void prepareTrackInfoDisplay() {
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the pending fetch at once, then builds the dialog text on the handler. The handler
	 * was created with the activity on the main thread, so this is safe to call from task
	 * callbacks.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        downloadAssetTask = null;
		trackInfoItem = null;
	    
	    if (handler != null) {
    		handler.post(new Runnable() {
    			@Override
    			public void run() {
    				String lineSep = System.getProperty("line.separator");
    				String blankLine = lineSep + lineSep;

    				removeDialog(DIALOG_GETTING_TRACK_INFO);

    				String shoutcastStr = "";

					// Metadata counts only when it is not the shared empty instance. A non-empty
					// description is appended after a blank line. Example: title "Jazz" and
					// description "Live" give "Jazz", two line separators, then "Live".
					if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty())) {
    					trackInfoTitle = (trackMetadata.getDescription().length() > 0) ?
    							item.title + blankLine + trackMetadata.getDescription() :
    							item.title;
    					
    					// Builds one line each for online status, current and unique listeners,
    					// peak, maximum and bitrate, separated by the platform line separator.
    					shoutcastStr = getString((trackMetadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
    								   getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSep +
    								   getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSep +
    								   getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSep +
    								   getString(R.string.metadata_bitrate, trackMetadata.bitrate);
    				}
					else {
						trackInfoTitle = item.title;
					}
					
    				trackInfoArtist = "";
    				trackInfoYear = "";
    				trackInfoAlbum = "";
    				trackInfoShoutcast = shoutcastStr;
    				trackInfoDescription = item.description;
    				trackInfoScrollY = 0;
    				showingTrackInfo = true;
    				showDialog(DIALOG_TRACK_INFO);
    				// The analytics label depends on whether the item's uri differs from
    				// lastBadHtml.
    				Analytics.logAction("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
    			}
    		});
	    }
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Coming back to a stopped activity reloads an expandable playlist. An EXPANDED status
		// re-expands from the resources, and a SAVED status reloads the file if it is at most a
		// day old.
		if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio40411_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept for a configuration change. onPause clears the
		// mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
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
	 * Saves the pending info item, the dialog text, the refresh flags and the status text. The
	 * dialog's scroll offset is read only while it is showing, and otherwise the last stored value
	 * is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		AudioItem infoItem = trackInfoItem;

		if (infoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, infoItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		View infoView = trackInfoView;
		
		if (showingTrackInfo && (infoView != null)) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			
			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();
				
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(PROGRESS_WHEN_READY_KEY, progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void onStart() {
		// Binds the player with START and the player type, binds the cache, and registers the
		// three local receivers. The final refreshPlaybackUi does nothing until the service has
		// connected.
		super.onStart();

        streamType = PodcastPreferences.getPlayerMode(this);

        // Set up audio service
		if (!serviceBound && !bindPending) {
			bindPending = true;

            Intent intent = new Intent("com.mivorio.dev28487.app291093.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound turns true only once the connection callback runs.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Receive broadcasts from AudioService
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev28487.app291093.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.mivorio.dev28487.app291093.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev28487.app291093.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev28487.app291093.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev28487.app291093.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev28487.app291093.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Receive broadcasts from PlaylistManager
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev28487.app291093.Radio40411.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev28487.app291093.Radio40411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev28487.app291093.Radio40411.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev28487.app291093.Radio40411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev28487.app291093.Radio40411.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		// Saves an expandable playlist unless a save is already running, cancels the cache sync,
		// unbinds both services, and unregisters every receiver. The cached title and seek bar
		// views are then dropped, so the next start looks them up again.
		super.onStop();

		// Save the playlist unless a save is already in progress.
		if (playlistExpandable && !Radio40411_PlaylistManager.isSaving(this)) {
            savePlaylist();
		}
		
		// Stop messing around with the cache.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbind from the audio service and stop receiving broadcasts
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		trackTitleView = null;
		seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A swatch colour of -1 leaves the controls' background unchanged. The toolbarColor argument,
     * not the swatch, is what applyThemeColors receives.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(toolbarColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Service connections
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Transfer playlist from audio service
            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // A missing or empty service playlist is replaced with ours. When the service
                // already holds this playlist, the activity and adapter adopt the service's
                // object, so both share one current index and state. A different non-empty
                // playlist in the service is left alone.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    AudioListAdapter listAdapter = (AudioListAdapter) trackList.getAdapter();

                    if (listAdapter != null) {
                        listAdapter.setPlaylist(audioPlaylist);
                    }
                }

                // Unlike refreshTrackList, this plays the requested track whatever state the
                // service is in.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at the shared data file, preloads this screen's cache
     * file, then starts a CacheSyncTask bound to this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.preload("Radio40411_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio40411.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Example: title "Song", album "A", no artist and year "1999" give "Song (A, 1999)", and a
     * remote item adds a space and its uri. Without a title the uri alone is used. The result is
     * always wrapped in the listening_to string, even for a null item.
     */
    private String describeTrack(AudioItem item) {
		String trackDescription = "";

		if (item != null) {
			String trackTitle = item.title;

			if ((trackTitle != null) && (trackTitle.length() > 0)) {
				String albumTitle = item.album;
				String trackArtist = item.artist;
				String trackYear = item.year;
				boolean hasAlbum = ((albumTitle != null) && (albumTitle.length() > 0));
				boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
				boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));

				if (hasAlbum || hasArtist || hasYear) {
					trackDescription = trackTitle + " (";

					if (hasAlbum) {
						trackDescription += albumTitle;

						if (hasArtist) {
							trackDescription += ", " + trackArtist;
						}

						if (hasYear) {
							trackDescription += ", " + trackYear;
						}
					}
					else if (hasArtist) {
						trackDescription += trackArtist;

						if (hasYear) {
							trackDescription += ", " + trackYear;
						}
					}
					else if (hasYear){
						trackDescription += trackYear;
					}

					trackDescription += ")";
				}
				else {
					trackDescription = trackTitle;
				}

				if (item.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}

					trackDescription += item.uri;
				}
			}
			else {
				String fromUri = item.uri;

				if ((fromUri != null) && (fromUri.length() > 0)) {
					trackDescription = item.uri;
				}
			}
		}

		trackDescription = getString(R.string.listening_to, trackDescription);

		return trackDescription;
	}

    // Hands the new playlist to the audio service, keeping the current track when it is the same playlist.
    private void transferPlaylistToService(Playlist newPlaylist) {
        // When the service's playlist is the activity's own playlist object, only the playback
        // state is copied before the hand-over. When it is a different object that is not the same
        // playlist, the method returns without changing the service.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.checkState();

                if (!oldPlaylist.isSameAs(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old index is kept if it still points at the service's current item.
                    // Otherwise the item is searched for in the new playlist, first as an item and
                    // then by uri, and -1 means not found. The index is applied only when it is
                    // valid.
                    int playlistPos = oldPlaylist.getCurrentIndex();

                    if ((playlistPos == -1) || !AudioItem.areSame(oldPlaylist.getItem(playlistPos),
                                                               audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            playlistPos = newPlaylist.indexOf(currentItem);

                            if (playlistPos == -1) {
                                playlistPos = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            playlistPos = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playlistPos)) {
                        newPlaylist.setCurrentIndex(playlistPos);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise the cache
     * service maps the name to a path and the file's existence is checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Keys for the per-activity preferences and the instance state Bundle, shared by the save and
     * restore paths.
     */
    final static String LIST_INDEX_KEY = "listIndex";
    final static String PLAYER_STATE_KEY = "playerState";
    final static String CURRENT_TRACK_KEY = "currentTrack";
    final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    final static String PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";

    /**
     * Updates the seek bar and time once a second and reposts itself only while the service
     * reports playing, so the loop ends on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        Radio40411.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        Radio40411.this.setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        Radio40411.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        Radio40411.this.setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
