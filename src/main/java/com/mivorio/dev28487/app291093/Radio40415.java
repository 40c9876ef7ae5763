/*
 * Drives a screen that lists audio tracks and streams and controls their playback through a bound
 * AudioService, with cache state kept by a bound AudioCacheService. Playback commands go out as
 * intents to the service, and state comes back through local broadcasts that AudioServiceReceiver
 * turns into title, time, button and blink updates. Loading, expanding and saving the playlist are
 * handed to Radio40415_PlaylistManager; its broadcasts swap in a new playlist, sync it with the
 * service and rebuild the list. Per-track context menu actions cover a ringtone chain gated by
 * write-settings and storage permissions, sharing, cache downloads, and a track info dialog filled
 * by background metadata tasks. Services and receivers are bound in onStart and released in
 * onStop, and track info dialog state survives recreation through the saved instance Bundle.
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

public class Radio40415 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

	/**
	 * Static, so every instance shares it; here only isParentReachable consults it.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();

	private static boolean defaultFlag = true;

	/**
	 * Resource id of the app name, -1 until onCreate resolves it through AppNameResolver; both
	 * share fallbacks pass it to getAppName.
	 */
	int appNameRes = -1;
	/**
	 * Last text given to the title view. It is saved and restored so the title survives
	 * recreation, and compared with the no_track string when playback stops.
	 */
	private String statusText;
	private int toolbarColor;

	private LocalBroadcastManager localBroadcastManager;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Request code and track index carried across permission dialogs and system screens: 1
	 * ringtone, 2 notification, 3 alarm. -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerMode playerMode = PlayerMode.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the visible one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	private int themeColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBound turns true in onServiceConnected. serviceBinding is set when a bind is
	 * requested, so onStart does not bind twice. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Gate the ringtone, notification, alarm and share entries, both when onCreateTrackMenu builds
	 * the menu and again when onContextItemSelected handles a choice.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Background reconciliation started each time the cache service connects; onStop cancels and
	 * drops it.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Visibility phase of the time text while blinking; the blinker flips it on every tick.
	 */
	private boolean blinkState = false;
	/**
	 * Created during construction on the main thread, so runnables posted to it touch views on
	 * that thread.
	 */
	private final Handler handler = new Handler();
	private int initialRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; setupList or
	 * onServiceConnected consumes it once, whichever can play first.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private boolean cacheBound;
	/**
	 * True when the track resources describe a playlist that must go through
	 * Radio40415_PlaylistManager instead of being built directly. It is saved across recreation
	 * and checked in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * The playlist on screen. Loading or expanding replaces it, and so does the service's own
	 * object when both describe the same playlist, so that the two share cursor and state.
	 */
	private Playlist playlist;

	/**
	 * State of the track info dialog (dialog 2), kept in fields so onPrepareDialog can refill the
	 * view and onSaveInstanceState can carry it over recreation.
	 */
	boolean showingTrackInfo;
	View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched behind the progress dialog (dialog 3). A non-null value
	 * means a fetch is pending, and it is saved as a Parcelable under GettingTrackInfo.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch task, held so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream uri remembered as bad; isNewHtml skips the stream info fetch for it. Volatile so that
	 * writes are visible across threads.
	 */
	volatile String lastBadHtml;
	/**
	 * needRefreshAction decides whether the options menu keeps the refresh item.
	 * startProgressWhenReady remembers a progress request made before the menu existed. Both are
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	/**
	 * Set when a non-configuration instance is handed off and cleared again in onPause.
	 */
	private boolean retaining;
	/**
	 * The refresh menu item, or null when the menu has none; stopRefresh and startRefresh swap its
	 * action view.
	 */
	private MenuItem refreshItem;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

	private TrackInfoLoader trackInfoLoader;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The runnable handed to BlinkController toggles the time text between visible and invisible.
	 * It is started while paused, and on other states it is stopped with the text forced visible.
	 */
	private BlinkController blinker =  new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time once a second while the service reports playing. It does
	 * this by reposting itself with a 1000 ms delay, on the seek bar or, without one, on the time
	 * view. A position of -1 shows 0:00. The chain ends at the first tick after playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					final int pos = audioService.getPosition();
					if (pos != -1)
					{
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. It starts with the title, adds the non-empty values of
	 * album, artist and year in parentheses, joined by commas, and then, for a remote item, a
	 * space and the uri. For example title Song, no album, artist Ann and year 1999 gives Song
	 * (Ann, 1999). With no title the uri alone is used. With neither, an empty string is formatted
	 * into listening_to.
	 */
	private String getListeningText(AudioItem audioItem)
	{
		String pt = "";

		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0)
		{
			pt = audioItem.title;

			final String album = audioItem.album;
			final String artist = audioItem.artist;
			final String year = audioItem.year;
			final boolean hasAlbum = album != null && album.length() > 0;
			final boolean hasArtist = artist != null && artist.length() > 0;
			final boolean hasYear = year != null && year.length() > 0;
			if (hasAlbum || hasArtist || hasYear)
			{
				pt += " (";
				if (hasAlbum)
				{
					pt += album;
					if (hasArtist)
					{
						pt += ", " + artist;
					}
					if (hasYear)
					{
						pt += ", " + year;
					}
				}
				else
				{
					if (hasArtist)
					{
						pt += artist;
						if (hasYear)
						{
							pt += ", " + year;
						}
					}
					else
					{
						if (hasYear)
						{
							pt += year;
						}
					}
				}
				pt += ")";
			}

			// A remote item also gets its uri appended, so the recipient receives the address
			// along with the description.
			if (audioItem.isRemote())
			{
				if (pt.length() > 0)
				{
					pt += " ";
				}

				pt += audioItem.uri;
			}
		}
		else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0)
		{
			pt += audioItem.uri;
		}

		return getString(R.string.listening_to, pt);
	}

	/**
	 * Storage step of the ringtone chain. It records reqCode and trackIndex as pending, then
	 * either runs setRingtone at once when WRITE_EXTERNAL_STORAGE is held, or asks for it. When
	 * the system wants a rationale, the confirm dialog comes first and only OK sends the request;
	 * cancel or back clear the pending pair. The answer reaches onRequestPermissionsResult, which
	 * reads pendingTrackIndex.
	 */
	private void checkStoragePermission(int reqCode, int trackIndex)
	{
		pendingRequestCode = reqCode;
		pendingTrackIndex = trackIndex;

		final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case Dialog.BUTTON_POSITIVE:
									// Reads the field rather than reqCode because the listener
									// runs later; the field holds the same value unless another
									// request has replaced it.
									ActivityCompat.requestPermissions(Radio40415.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								case Dialog.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, reqCode);
			}
		}
		else
		{
			// Codes 1, 2 and 3 map to ringtone, notification and alarm, the same mapping
			// onRequestPermissionsResult uses. Other codes do nothing but still clear the pending
			// pair.
			switch (reqCode)
			{
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks Radio40415_PlaylistManager to load the saved playlist file, forwarding maxAge as
	 * MAX_AGE_MILLISECS. PlaylistManagerReceiver handles the result broadcasts.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.mivorio.dev28487.app291093.Radio40415.PlaylistManager.action.LOAD",
				null, this, Radio40415_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", "Radio40415_playlist.json");
		loadIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/** Drops the pending fetch, as showTrackInfo does first. */
	void updateNotification()
	{
		trackInfoTask = null;
		pendingItem = null;
	}

	/** The dialog's views are filled by onPrepareDialog when it shows. */
	void prepareTrackInfo()
	{
	}

	/**
	 * Resets the stored scroll offset so the next track info dialog opens at the top.
	 */
	void dismissPlaylist()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Swaps the progress dialog for the track info dialog, given fetched metadata or
	 * TrackMetadata.empty(). The pending fetch is cleared at once. The view work is posted to the
	 * handler so it runs on the main thread whichever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Removes dialog 3, the progress dialog, so it is built fresh next time
					// instead of being reused.
					removeDialog(3);

					// Compared by reference with the shared empty instance; only real metadata
					// adds the description and the listener statistics. With a description, the
					// title becomes the item title, two line separators, then the description.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						final String nl = System.getProperty("line.separator");
						if (metadata.getDescription().length() > 0)
						{
							trackInfoTitle = item.title + nl + nl + metadata.getDescription();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast =
								getString(metadata.online != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline) + nl +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked so that sections left over from a
					// previous item stay hidden in onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// onPrepareDialog copies these fields into the views before the dialog
					// appears.
					showDialog(2);

					// The event label depends on whether the uri differs from lastBadHtml.
					Analytics.logAction("Radio", "Show Track Info",
							isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio40415_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be
	 * different objects. It then stores the enum name under PLAYLIST_MODE with commit, which
	 * writes synchronously. A null or empty message, as sent from the options menu, shows no
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		Playlist p = null;
		if (audioService != null)
		{
			p = audioService.getPlaylist();
		}
		if (p != null)
		{
			p.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Same pattern for repeat: the service gets the mode through setRepeatMode, the local playlist
	 * directly, and REPEAT_MODE stores the enum name.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back or a
	 * touch outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Shows pause and hides play only when playing is true and the service holds this activity's
	 * playlist. Otherwise it does the reverse, so playback of another playlist leaves a play
	 * button here. The buttons are looked up on first use and then cached.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		final boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playingThisPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playingThisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null uri other than the one stored in lastBadHtml; a null uri counts as not
	 * new.
	 */
	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Write-settings step of the ringtone chain. After OK it opens the system write-settings
	 * screen for this package with request code 50. onActivityResult then rechecks
	 * canWriteSettings and, if it is granted, continues with checkStoragePermission using the
	 * pending pair. Cancel clears the pair.
	 */
	private void requestWriteSettingsPermission(final int reqCode, final int trackIndex)
	{
		pendingRequestCode = reqCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev28487.app291093"));
							startActivityForResult(intent, 50);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Null or empty messages are ignored. The shared Toast is created once with empty text and
	 * then retargeted with setText.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Colors the playback buttons and the title and time text. A customColor of -1 means use the
	 * text color of the theme named by the toolbar_theme attribute; if that attribute resolves to
	 * 0, themeColor keeps its previous value. tintColor becomes the theme's accent, with
	 * themeColor as fallback; it is stored but not applied to these views.
	 */
	private void applyTheme(int customColor)
	{
		if (customColor == -1)
		{
			final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		}
		else
		{
			themeColor = customColor;
		}

		// This local shadows the field until the assignment below copies it over.
		int tintColor = themeColor;
		final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), themeColor);
		}
		this.tintColor = tintColor;

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null)
		{
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
		{
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(themeColor);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(themeColor);
		}

		image = (ImageView) findViewById(R.id.stop);
		if (image != null)
		{
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Final step of the ringtone chain, run once permissions are in place. A toast refuses the
	 * request when external storage is not mounted, there is no playlist, the index is invalid or
	 * the item is a live stream. The ringtone type is also refused when isNonPhone returns false.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (audioItem != null)
			{
				if (audioItem.source.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				// isNonPhone is true when telephony reports a phone type, so this rejects only the
				// ringtone type on devices without one; notification and alarm sounds pass.
				if (!isNonPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the time view on first use. A layout without it makes this a silent no-op.
	 */
	private void setTimeText(String timeText)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Moves the playlist cursor, hands the playlist to the service and starts its play action with
	 * the index. The item is read through the adapter, so nothing plays until the list has an
	 * adapter and the service is connected. If not yet bound, it binds with the same intent and
	 * onServiceConnected refreshes the UI; otherwise refreshPlaybackUi runs at once.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			// Dropping the cached title view makes the next refreshPlaybackUi look it up again and
			// load the new now-playing text, because that method sets the title only while this is
			// null.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Stores the text in statusText before touching the view, so the text is saved even when the
	 * view is absent.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other type throws
	 * IllegalArgumentException, so callers must pass one of these three.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	private static String eventPrefix()
	{
	    return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the track resource arrays through Radio40415_PlaylistManager. A
	 * playlist built from name and modes only is handed over through the static setPlaylist; the
	 * EXPAND intent then names the four arrays and asks for a save afterwards. stopRefresh shows
	 * progress on the refresh item, or defers it, until startRefresh clears it on
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev28487.app291093.Radio40415.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio40415_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio40415/radio_playlist_291093_28487_40415";
		builder.addMode = Playlist.AddMode.AUTOMATIC;
		// getShuffleMode reads the current playlist first, so the user's shuffle setting carries
		// into the rebuilt list.
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio40415_PlaylistManager.setPlaylist(builder.build());

		expandIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40415_track_files);
		expandIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40415_track_titles);
		expandIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40415_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40415_track_types);
		expandIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", "Radio40415_playlist.json");
		expandIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		stopRefresh();
	}

	/**
	 * Attaches the playlist to the list and restores the scroll position saved by savePosition.
	 * Once both the playlist and the service exist, it consumes any pending auto-play. Auto-play
	 * starts only when the service is stopped, or paused on a different playlist, so it never
	 * interrupts playback or a pause of this playlist.
	 */
	private void setupList()
	{
		if (recycler == null)
		{
			return;
		}

		if (recycler.getAdapter() == null)
		{
			recycler.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio40415));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex defaults to 0, the top row, when nothing was saved.
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}

		if (playlist == null || audioService == null)
		{
			return;
		}

		if (autoPlayTrack >= 0)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean matchesServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
			if (audioService.isStopped() || (audioService.isPaused() && !matchesServicePlaylist))
			{
				playTrack(autoPlayTrack);
			}
			// Cleared even when nothing was played, so the launch request is acted on at most
			// once.
			autoPlayTrack = -1;
			autoPlayPending = false;
		}
		else if (autoPlayPending)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean matchesServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
			if (audioService.isStopped() || (audioService.isPaused() && !matchesServicePlaylist))
			{
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * On connect, reconciles playlists with the service. A missing or empty service playlist
	 * receives this one. A matching service playlist replaces the local object, so both share
	 * cursor and state. A different non-empty playlist is left alone. Unlike setupList, pending
	 * auto-play here runs without checking the playback state.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName componentName, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			// Restarts the blinking time text for a paused track of this playlist, as the Paused
			// broadcast handling does.
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if (playlist == null || audioService == null)
			{
				return;
			}
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist == null || servicePlaylist.size() == 0)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoResume(false);
			}
			else if (playlist.isSamePlaylist(servicePlaylist))
			{
				playlist = servicePlaylist;
				audioService.playerType = 3;
				audioService.setAutoResume(false);

				AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(servicePlaylist);
				}
			}

			if (autoPlayTrack >= 0)
			{
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				playTrack(0);
				autoPlayPending = false;
			}
		}

		public final void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, switches the cache service to audio_cache.dat, preloads Radio40415_cache.dat,
	 * and starts a CacheSyncTask that reconciles this playlist's cache entries on a background
	 * thread. A new task starts on every connect, and onStop cancels it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName componentName, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preload("Radio40415_cache.dat");
			syncTask = new CacheSyncTask();
			syncTask.activity = Radio40415.this;
			syncTask.execute();
		}

		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag and the loader are dropped; audioCacheService keeps its last
			// reference.
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Preferences file shared under the AudioActivity name, holding PLAYLIST_MODE and REPEAT_MODE.
	 * It is separate from getPreferences, which holds this activity's list position and track
	 * state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev28487.app291093.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the local playlist's mode when there is a playlist, otherwise the service's mode,
	 * otherwise SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Negative indices are ignored; any other index goes to playTrack and is logged as a Play
	 * event.
	 */
	@Override
	public final void onTrackClick(int trackIndex)
	{
		if (trackIndex < 0)
		{
			return;
		}

		playTrack(trackIndex);

		eventPrefix();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio40415");
	}

	/**
	 * Builds the context menu for a row. Each entry's item id carries the track index and its
	 * group id carries the action, which onContextItemSelected decodes: 6 track info, 1 ringtone,
	 * 2 notification, 3 alarm, 4 share. Track info is added only when the item exists, and
	 * ringtone also needs isNonPhone to be true.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex))
		{
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && isNonPhone())
		{
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed)
		{
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Request code 50 belongs to the write-settings screen opened by
	 * requestWriteSettingsPermission. If the permission is now granted and a request is pending,
	 * the chain goes on to the storage check; otherwise the pending pair is dropped. Every result
	 * also reaches the superclass.
	 */
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent resultData)
	{
		if (reqCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					checkStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(reqCode, resCode, resultData);
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		int id = v.getId();
		if (id == R.id.play)
		{
			// Play sends the playlist's current index, or 0 without a playlist, together with the
			// player type.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
				startService(intent);

				eventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio40415");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// While the service plays this playlist, prev and next go to the service. Otherwise
			// only the local cursor moves and the list redraws, changing the selection without
			// starting playback. isPlayingThisPlaylist also guarantees that audioService is set.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceMode.MANUAL);

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode counts
			// as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode
					: Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Sets up the controls and the list and restores track info and menu state. It then either
	 * asks the playlist manager for the playlist or builds the playlist directly from resources.
	 * atStart records whether a track info dialog or fetch was in progress before recreation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean atStart = false;

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio40415_activity_title);

		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null)
		{
			// Fills the music_controls stub with the radio control layout; if inflation yields no
			// view, the stub is hidden.
			controls.setLayoutResource(R.layout.radio_controls);
			controls.setInflatedId(-1);
			final View inflatedControls = controls.inflate();

			if (inflatedControls == null)
			{
				controls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// savePosition and setupList use this layout manager to save and restore the first visible
		// row.
		recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

		if (appNameRes == -1)
		{
			appNameRes = AppNameResolver.resolveId(this);
		}

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A fetch restored from GettingTrackInfo also sets atStart, so the load below asks for
			// a maximum age of 0.
			atStart = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				atStart = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is idle, an expandable playlist is loaded through it. The load accepts
		// a saved copy up to one day old (1000*60*60*24 = 86,400,000 ms), or uses a maximum age of
		// 0 when track info was in progress. A non-expandable playlist is built straight from the
		// four resource arrays and shown at once.
		if (!Radio40415_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio40415_track_types,
				R.array.Radio40415_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				final long maxAge = (showingTrackInfo || atStart) ? 0 : 1000 * 60 * 60 * 24;
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio40415/radio_playlist_291093_28487_40415";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio40415_track_files, R.array.Radio40415_track_titles, R.array.Radio40415_track_descriptions, R.array.Radio40415_track_types);
				resourceBuilder.addMode = Playlist.AddMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				setupList();
			}
		}
		else
		{
			// The manager is already busy. A fresh start recomputes the expandable and refresh
			// flags, a restored one keeps the saved values, and an expand in progress gets its
			// refresh progress back.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio40415_track_types,
					R.array.Radio40415_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio40415_PlaylistManager.isExpanding(this))
			{
				stopRefresh();
			}
		}

		// Hardware volume keys then adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout)
		);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			initialRotation = display.getRotation();
		}

		applyTheme(-1);
	}

	/**
	 * Dialog 2 shows track info in an inflated view kept in trackInfoView; closing it with OK or
	 * cancel clears showingTrackInfo, so it is not restored later. Dialog 3 is an indeterminate
	 * progress dialog; cancelling it stops the running fetch, forgets the item and removes the
	 * dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

			case 3:
				ProgressDialog result = new ProgressDialog(this);
				result.setMessage(getString(R.string.getting_track_info));
				result.setIndeterminate(true);
				result.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;

							removeDialog(3);
						}
					}
				});

				return result;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Share is pinned to the action bar when visible. The refresh item stays only while
	 * needRefreshAction is set. A progress request made before the menu existed, recorded in
	 * startProgressWhenReady, is applied now through stopRefresh.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				stopRefresh();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Items that end with handled false also go to the superclass, including the shuffle items
	 * after they are applied.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the expand replaces the list.
				savePosition();
				expandPlaylist();

				eventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio40415");
				Analytics.logAction("Radio", "Refresh", null);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.share:
			{
				// The share text prefers the service's now-playing text, ignoring the no_track
				// placeholder, plus the uri of a remote current item. Without a service track it
				// is built from the playlist's current item. As a last resort it names the app.
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = getListeningText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a track info fetch still running so its result does not arrive after the
		// activity is gone.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Decodes entries built by onCreateTrackMenu: the item id is the track index and the group id
	 * is the action. An item id of -1 and unknown groups go to the superclass. Every handled group
	 * returns true even when its guard stops it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		int type = item.getGroupId();
		switch (type)
		{
			default:
				return super.onContextItemSelected(item);
			// Ringtone, notification and alarm each start the permission chain: write-settings
			// when canWriteSettings is false, then storage, then setRingtone.
			case 1:
				if (ringtoneAllowed)
				{
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(1, trackIndex);
					}
					else
					{
						checkStoragePermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationAllowed)
				{
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(2, trackIndex);
					}
					else
					{
						checkStoragePermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmAllowed)
				{
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(3, trackIndex);
					}
					else
					{
						checkStoragePermission(3, trackIndex);
					}
				}
				break;
			case 4:
				if (shareAllowed)
				{
					Intent intent = null;
					int errorRes = 0;

					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String text = getListeningText(audioItem);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameRes));
							}

						    intent = new Intent(Intent.ACTION_SEND);

						    intent.setType("text/plain");
						    intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							errorRes = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						errorRes = R.string.error_no_playlist;
					}

					if (intent != null)
					{
						startActivity(intent);
					}
					else if (errorRes != 0)
					{
						Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Storing the item and showing dialog 3 is enough, because onPrepareDialog starts the
			// fetch for pendingItem.
			case 6:
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						audioItem.source.isLiveStream();

						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Download the track and start playing it when the download is ready
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from IdGenerator.
						// PendingIntents that differ only in extras would otherwise match an
						// existing one, and with flags 0 its old extras would be reused.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.mivorio.dev28487.app291093.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_MANAGER_PREFIX",
								Radio40415_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev28487.app291093.extra.TITLE", title);
						}
						// A PendingIntent that loads the saved playlist file travels inside the
						// play intent.
						Intent loadIntent = Radio40415_PlaylistManager.createLoadIntent(this, "Radio40415_playlist.json");
						playIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly. Otherwise the DOWNLOAD action
						// goes out as an intent carrying the same uri, the autoplay flag and the
						// play PendingIntent.
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}

						eventPrefix();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio40415");
					}
				}
				break;
			// Starts a plain download without autoplay, for downloadable items that are not live
			// streams.
			case 12:
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; without one the choice does nothing.
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(trackIndex);

				eventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio40415");
				break;
			// Groups 16 to 18 act on playback only when the service holds this playlist and
			// trackIndex is its current track. Group 18 still resets the stored progress to 0 for
			// another track when the cache service is bound.
			case 16:
				if (audioService != null && playlist != null)
				{
					final boolean canStart = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex);
					if (canStart)
					{
						audioService.playerType = 3;
						audioService.setAutoResume(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null)
				{
					final boolean canStop = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex);
					if (canStop)
					{
						audioService.playerType = 3;
						audioService.setAutoResume(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean doUpdate = false;
					final boolean atPosition = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex);
					if (atPosition)
					{
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.stopPlayback();

						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						}

						doUpdate = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							doUpdate = true;
						}
					}
					if (doUpdate)
					{
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy, directly through a bound cache service or with a DELETE
			// intent.
			case 19:
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
		}

		return true;
	}

	/**
	 * Saves the list position and track state whenever the screen leaves the foreground, then
	 * clears retaining.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePosition();

		retaining = false;
	}

	/**
	 * Runs each time a managed dialog is about to show. For dialog 2 it copies the track info
	 * fields into the view, hiding the heading, divider and text of every empty section. For
	 * dialog 3 it starts the background fetch that suits pendingItem, with a listener built around
	 * this activity and the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position once the dialog has been laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams query stream info unless their uri is the remembered bad one; in
				// that case the dialog opens at once with empty metadata.
				if (item.source.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						StreamInfoTask.DownloadListener listener = new Radio40415TrackDownloadListener(this, item);
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}

					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				pendingItem = item;
				MetadataListener listener = new Radio40415TrackInfoMetadataListener(this, item);

				// Assets are opened relative to the playlist folder when one is set; for example
				// folder radio and uri a.mp3 give radio/a.mp3. If opening fails, the fetch is
				// cleared and a fallback runnable is posted instead.
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try
					{
						String fileName = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Radio40415TrackInfoFallbackRunnable(this, item));
						}
						return;
					}
				}

				// Items that are neither live streams nor assets pass their uri to FileInfoTask.
				FileInfoTask task = new FileInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// With no pending item, an error notice is posted and the failure is logged.
			if (handler != null)
			{
				handler.post(new Radio40415TrackInfoErrorNotifier(this));
			}
			Analytics.logAction("Radio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only the first grant result is checked, since each request asks for a single permission. On
	 * grant, the pending track gets the sound type for its code; a denial just ends the chain. The
	 * pending pair is cleared afterwards for every code, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults)
	{
		boolean granted = false;

		switch (reqCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					granted = true;
				}
				if (granted)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					granted = true;
				}
				if (granted)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					granted = true;
				}
				if (granted)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(reqCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return from the stopped state with an expandable playlist, refreshes it according to the
	 * manager's stored status. EXPANDED triggers a new expand. SAVED triggers a load that accepts
	 * a copy up to one day old (24*60*60*1000 = 86,400,000 ms). Other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus playlistStatus = Radio40415_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The item is saved only when a fetch is pending, so onCreate can tell that one was in
		// progress.
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read from the live dialog view because trackInfoScrollY does not follow
		// the user's scrolling.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService with a START intent and to AudioCacheService, and registers the three
	 * local receivers, each only if not already held. refreshPlaybackUi then works with the
	 * current service reference, which is null on the first start.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev28487.app291093.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app291093.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev28487.app291093.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev28487.app291093.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev28487.app291093.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev28487.app291093.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev28487.app291093.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app291093.Radio40415.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev28487.app291093.Radio40415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev28487.app291093.Radio40415.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev28487.app291093.Radio40415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev28487.app291093.Radio40415.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
	 * drops cached views. startRefresh clears any refresh progress view and deferred request.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio40415_PlaylistManager.isSavingOrExpanding(Radio40415.this))
		{
			savePlaylist();
		}

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		startRefresh();
	}

	/**
	 * A background of -1 leaves the controls' color alone. The text color goes to applyTheme,
	 * where -1 again means fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(textColor);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout)
		);
	}

	/**
	 * Reconciles cache entries of the activity's playlist with the disk and with playback on a
	 * background thread, reading the activity's fields directly. With the audio service present,
	 * it also starts queued downloads when online and sets playing, streaming, paused or stopped
	 * states. Without the service, only the kept flag and the downloaded state are checked. The
	 * Boolean result tells onPostExecute whether the list must redraw.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio40415 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean doUpdate = false;

			AudioCacheService acs = null;
			Playlist pl = null;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean storageReady = NetworkState.isStorageReady();
				boolean isOnline = NetworkState.isOnline();

				if (activity.audioService != null)
				{
					AudioService as = activity.audioService;

					Playlist sharedPlaylist = as.getPlaylist();
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(sharedPlaylist);
					AudioItem currentAudioItem = isSamePlaylist ? as.getCurrentItem()
						: AudioItem.empty();
					int nItems = activity.playlist.size();
					// The loop checks isCancelled, so onStop's cancel ends the pass early.
					for (int index = 0; index < nItems && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem == null)
						{
							continue;
						}

						String key = audioItem.uri;
						boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);
						if (activity.audioCacheService.hasItem(key))
						{
							CacheItem item = activity.audioCacheService.getItem(key);

							// A kept entry stays kept only while the storage is ready, with its file
							// still on disk. Otherwise the flag is cleared.
							if (item.pinned)
							{
								if (!(storageReady && activity.isCachedFile(item.path)))
								{
									activity.audioCacheService.setItemFlag(key, false);
									doUpdate = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded entry becomes kept while the storage is ready, with its
								// file present. Otherwise it is reset to NONE.
								if (storageReady && activity.isCachedFile(item.path))
								{
									activity.audioCacheService.setItemFlag(key, true);
								}
								else
								{
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
								}
								doUpdate = true;
							}

							CacheItem.CacheState state = item.state;
							// Queued entries start downloading only while online, and only when
							// downloadable and not a live stream.
							if (isOnline && state == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isDownloadable() && !audioItem.source.isLiveStream())
								{
									activity.audioCacheService.startDownload(audioItem.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(!isSamePlaylist || (isSamePlaylist && !isCurrentAudioItem)))
							{
								activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
								doUpdate = true;
							}
						}

						// The service's current item gets its live state: STREAMING or PLAYING
						// while playing, PAUSED while paused. A stopped service leaves the entry
						// as it is.
						if (isSamePlaylist && isCurrentAudioItem)
						{
							if (activity.audioService.isPlaying())
							{
								activity.audioCacheService.setItemState(key,
										activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
												: CacheItem.CacheState.PLAYING);
								doUpdate = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemState(key,
										CacheItem.CacheState.PAUSED);
								doUpdate = true;
							}
						}
					}
				}
				else
				{
					// Without the service only flags are reconciled. continue skips doUpdate for
					// entries left unchanged: kept entries whose file is present, and entries
					// neither kept nor downloaded.
					int nItems = (pl = activity.playlist).size();
					for (int index = 0; index < nItems && !isCancelled(); index++)
					{
						AudioItem audioItem = pl.getItem(index);
						if (audioItem == null)
						{
							continue;
						}

						String key = audioItem.uri;
						if (activity.audioCacheService.hasItem(key))
						{
							CacheItem item = activity.audioCacheService.getItem(key);
							if (item.pinned)
							{
								if (!(storageReady && activity.isCachedFile(item.path)))
								{
									activity.audioCacheService.setItemFlag(key, false);
								}
								else
								{
									continue;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (storageReady && activity.isCachedFile(item.path))
								{
									activity.audioCacheService.setItemFlag(key, true);
								}
								else
								{
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
								}
							}
							else
							{
								continue;
							}

							doUpdate = true;
						}
					}
				}
			}
			else if ((pl = activity.playlist) != null && (acs = activity.audioCacheService) != null)
			{
			}

			// Boxed because the AsyncTask is raw; onPostExecute unboxes it.
			return new Boolean(doUpdate);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread and skips the redraw when the task was cancelled or nothing
		 * changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean doUpdate = (Boolean) result;
			if (!isCancelled() && doUpdate && activity.recycler != null)
			{
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True only with a bound cache service and a non-empty path that the service resolves to an
	 * existing file.
	 */
	private boolean isCachedFile(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * Sets the refresh_progress layout as the refresh item's action view. If the menu has not been
	 * built yet, it sets startProgressWhenReady so onCreateOptionsMenu applies the view later.
	 */
	private void stopRefresh()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Removes the action view from the refresh item and drops any deferred progress request.
	 */
	private void startRefresh()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Updates title, time and buttons only while the service plays this playlist; otherwise the
	 * screen is left untouched. The title is set only while trackTitleView is null, and the
	 * once-a-second updater is started while playing.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				final int pos = audioService.getPosition();
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands the current playlist to the manager through its static slot and asks it to save to
	 * Radio40415_playlist.json, the file loadPlaylist reads.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev28487.app291093.Radio40415.PlaylistManager.action.SAVE",
			null, this, Radio40415_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", "Radio40415_playlist.json");
		Radio40415_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	// Carries the current track and playback state of the service's playlist over to a newly loaded one
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist p = audioService.getPlaylist();
			if (p != null)
			{
				Playlist.checkState();
				// When the service holds another object for the same playlist, its current track
				// carries over. The service playlist's index is used if it still points at the
				// service's current item; otherwise the item is looked up in the new playlist,
				// first as an object, then by uri. A different playlist returns early and leaves
				// the service untouched.
				if (!p.isSameAs(playlist))
				{
					if (!p.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int newIndex = p.getCurrentIndex();
					if (newIndex == -1 ||
						!AudioItem.areSame(p.getItem(newIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							newIndex = newPlaylist.indexOf(item);
							if (newIndex == -1)
							{
								newIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex))
					{
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// Copied whenever the service has a playlist, whether or not the index changed.
				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service had no playlist, which then receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Stores the first fully visible row as listIndex for setupList, using 0 when no row is fully
	 * visible. It also stores the playlist's playback state name and current index.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
			{
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Also serves as a null guard: a true result means audioService and playlist are both set.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From Android M on this asks Settings.System.canWrite; on older versions the final expression
	 * is always true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
	}

	/**
	 * Returns true when TelephonyManager reports any phone type other than NONE, and also when no
	 * TelephonyManager is available.
	 */
	private boolean isNonPhone()
	{
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * Ignores every broadcast unless the service holds this screen's playlist, so playback started
	 * from another screen does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev28487.app291093.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.STATE");
				intent.getIntExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 0);

				// valueOf throws on a missing or unknown state name.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// Stopping clears the title unless it already shows no_track.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Each state change redraws the list so the rows can show the new playback state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev28487.app291093.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev28487.app291093.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev28487.app291093.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev28487.app291093.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// Non-empty text arriving while the service is stopped is blanked when the
					// title shows something other than no_track, matching the Stopped handling
					// above.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev28487.app291093.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev28487.app291093.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev28487.app291093.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the manager's result broadcasts. LOADED and EXPANDED adopt the manager's playlist
	 * with repeat OFF and the current shuffle mode, sync it with the service and rebuild the list.
	 * If the service had no playlist or the same one, it is also handed over. LOADED also saves
	 * the playlist and refreshes the playback UI. NOT_LOADED falls back to expanding from
	 * resources, and an expand error clears the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev28487.app291093.Radio40415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean doUpdate = false;

				if (audioService != null)
				{
					Playlist candidate = audioService.getPlaylist();
					// Decided before the playlist is replaced, so it compares the service's
					// playlist with the previous local one. A true value implies audioService is
					// set, which the setPlaylist below relies on.
					doUpdate = candidate == null || candidate.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the reassignment, so the previous playlist's shuffle mode survives
				// the swap.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist savedPlaylist = Radio40415_PlaylistManager.getPlaylist();
				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupList();

					savePlaylist();

					if (doUpdate)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev28487.app291093.Radio40415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev28487.app291093.Radio40415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean doUpdate = false;

				if (audioService != null)
				{
					Playlist apl = audioService.getPlaylist();
					if (apl == null || apl.isSamePlaylist(playlist))
					{
						doUpdate = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Radio40415_PlaylistManager.getPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupList();

					if (doUpdate)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when the manager returned no playlist, so the refresh progress never
				// stays on after an expand finishes.
				startRefresh();
			}
			else if ("com.mivorio.dev28487.app291093.Radio40415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev28487.app291093.Radio40415.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a status name the enum lacks.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							startRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
