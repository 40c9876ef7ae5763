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

/**
 * Listens to its own play, pause and stop buttons and receives the adapter's track click and track
 * menu callbacks; refreshPlaylistView passes this activity three times when it builds the
 * AudioListAdapter.
 */
public class Radio40412 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
  /**
   * Background color from onToolbarSwatchReady, which paints the music controls container with it;
   * a background of -1 leaves the old value in place.
   */
  private int toolbarColor;
  /**
   * Stays -1 until onCreate fills it from AppNameResolver.resolveId; it is then passed to
   * AppNameResolver.getAppName for the fallback share text.
   */
  int listTheme = -1;
  /**
   * Replaced by applyToolbarTheme at the end of onCreate and again on each toolbar swatch, except
   * when the toolbar theme attribute resolves to 0 and no explicit color is given.
   */
  private int textColor = -536870913;
  /**
   * Starts from textColor inside applyToolbarTheme and is then overridden by the theme's accent
   * color when a toolbar theme resolves.
   */
  private int accentColor = -536870913;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True only between onServiceConnected and onStop or a disconnect; playTrack uses it to choose
   * between binding and just syncing the UI.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called, so a second onStart before the connection arrives does
   * not bind twice; onStop clears it together with serviceBound.
   */
  private boolean serviceBindRequested = false;
  /**
   * Guards the cache binding in onStart and the unbind in onStop; it is set in the cache
   * connection callback, not when bindService is called.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing; it is saved across
   * recreation and compared against the no_track string when playback stops.
   */
  private String statusText;
  private Playlist playlist;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; whichever of
   * onServiceConnected or refreshPlaylistView first has both a playlist and a service consumes it
   * and resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * When set and no explicit index is pending, the track at index 0 is played by the same two
   * consumers; onCreate clears it.
   */
  private boolean autoPlayPending;
  /**
   * Request code of a pending ringtone, notification or alarm request (1, 2 or 3), carried across
   * the permission dialogs, the system settings screen and the result callbacks; -1 means nothing
   * is pending.
   */
  private int permissionRequestCode = -1;
  /**
   * Playlist index that the pending request applies to; reset to -1 together with
   * permissionRequestCode.
   */
  private int permissionTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerMode playbackMode = PlayerMode.STREAM;
  /**
   * Created on first use by showToast and then reused, so a new message replaces the text of the
   * same toast instead of queuing another.
   */
  private Toast toast = null;
  /**
   * Each of these flags decides whether onCreateTrackMenu adds an entry and whether
   * onContextItemSelected acts on it.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;
  /**
   * True when Playlist.isExpandable says the resource track list must go through the playlist
   * manager service; it selects the loading path in onCreate, the save in onStop and the reload in
   * onRestart, and survives recreation.
   */
  private boolean playlistExpandable;
  /**
   * Remembers that the refresh spinner was asked for before the options menu existed, so
   * onCreateOptionsMenu can show it once the refresh item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu; without it onCreateOptionsMenu removes the item.
   */
  private boolean needRefreshAction;
  /**
   * These views are looked up lazily with findViewById and cached; onStop clears the title view so
   * that syncPlaybackUi sets the title again after the next start.
   */
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Visibility phase of the time text while it blinks; flipped on each tick of statusBlinkTimer.
   */
  private boolean statusBlinkState = false;
  /**
   * Blinks the elapsed time while playback is paused: AudioServiceReceiver starts it on Paused and
   * stops it on Playing, Stopped and Preparing, then forces the view visible.
   */
  private BlinkController statusBlinkTimer = new BlinkController(new Runnable() {
    @Override
    public void run() {
        // Nothing happens until the time view has been looked up by setTimeText.
        if (currentTimeView != null) {
          if (statusBlinkState) {
            currentTimeView.setVisibility(View.VISIBLE);
          } else {
            currentTimeView.setVisibility(View.INVISIBLE);
          }

          // Flipping after the update makes the next tick show the opposite state, giving one
          // visible and one hidden phase per two ticks.
          statusBlinkState = !statusBlinkState;
        }
      }
  });
  /**
   * Looked up only when a Stopped broadcast arrives and cleared in onStop, so the progress updater
   * may run with or without it.
   */
  private SeekBar seekBar;
  /**
   * Inflated once in onCreateDialog(2) and kept so onPrepareDialog can fill its rows and
   * onSaveInstanceState can read its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog's scroll view; saved across recreation and applied after
   * the dialog has been laid out.
   */
  int trackInfoScrollY;
  /**
   * True from showTrackInfo until the info dialog's OK or cancel; saved across recreation, and
   * when restored it makes onCreate load the playlist with a maximum age of 0.
   */
  boolean showingTrackInfo;
  /**
   * These strings are the rows of the info dialog; showTrackInfo fills them and onPrepareDialog
   * hides each row whose string is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched; it is saved as a parcelable so a recreated activity
   * still has it when the managed progress dialog is prepared again.
   */
  AudioItem pendingTrackItem;
  /**
   * Compared with an item's uri by isNewTrackInfoHtml so a matching live stream skips the network
   * lookup; volatile so a write is visible across threads.
   */
  volatile String lastBadTrackInfoHtml;
  /**
   * The running lookup task; cancelled with interruption when the progress dialog is cancelled and
   * in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * The refresh menu item, or null when the menu has not been built or the action was removed;
   * showRefreshAnimation and hideRefreshAnimation swap its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Display rotation read once in onCreate; -1 when the display is unavailable.
   */
  private int displayRotation = -1;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  /**
   * Created with no Looper argument, so it posts to the thread that built the activity;
   * showTrackInfo and the dialog error paths use it to run dialog work there.
   */
  private final Handler handler = new Handler();
  /**
   * Polls the service position and reposts itself every 1000 ms on the seek bar or, when there is
   * none, on the time view, for as long as the service reports playing.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
        if (audioService != null) {
          if (seekBar != null) {
            int targetPosition = audioService.getPosition();
            // A position of -1 is shown as 0:00 instead of being formatted.
            if (targetPosition != -1) {
              seekBar.setProgress(targetPosition);
              setTimeText(TimeFormatter.format(targetPosition));
            } else {
              seekBar.setProgress(targetPosition);
              setTimeText("0:00");
            }

            // The loop ends on its own once playback is no longer playing; syncPlaybackUi posts it
            // again after a later start.
            if (audioService.isPlaying()) {
              seekBar.postDelayed(progressUpdater, 1000);
            }
          } else {
            int targetPosition = audioService.getPosition();
            if (targetPosition != -1) {
              setTimeText(TimeFormatter.format(targetPosition));
            } else {
              setTimeText("0:00");
            }

            // Same stop rule as the seek bar branch, but the repost goes through the time view
            // because no seek bar has been found.
            if (audioService.isPlaying()) {
              currentTimeView.postDelayed(progressUpdater,1000);
            }
          }
        }
      }
  };
  /**
   * Gets the AudioService instance and merges this activity's playlist with the one the service
   * already holds.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
        // The instance comes from the binder's serviceRef; the null checks on audioService below
        // cover a get() that returns nothing.
        audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        serviceBound = true;
        // Syncing first makes the title, time and buttons reflect whatever the service is already
        // doing before any auto-play starts.
        syncPlaybackUi();
        // Reconnecting to a service that is paused on this same playlist restarts the blinking
        // time text that the Paused broadcast would normally start.
        if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
          if (statusBlinkTimer != null) {
            statusBlinkTimer.start();
          }
        }

        if (playlist != null && audioService != null) {
          // A non-empty service playlist that is the same list wins, so its current index and
          // state survive; an empty or missing one receives this activity's playlist; a non-empty
          // different list is left untouched.
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null && servicePlaylist.size() != 0) {
            if (playlist.isSamePlaylist(servicePlaylist)) {
              playlist = servicePlaylist;
              // Every path here that hands a playlist to the service also sets playerType to 3 and
              // turns auto-resume off.
              audioService.playerType = 3;
              audioService.setAutoResume(false);
              AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          } else {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
          }

          // Auto-play runs only after the playlist handoff above, so playTrack finds the service
          // holding this list; both flags are cleared so it fires once.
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
    public void onServiceDisconnected(ComponentName arg0) {
        // Only the flag is cleared; audioService still points at the old instance until onDestroy.
        serviceBound = false;
      }
  };
  /**
   * Gets the AudioCacheService instance, points it at its data files and starts a CacheSyncTask to
   * reconcile cache entries with this playlist.
   */
  private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
        audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        cacheServiceBound = true;
        // The file switch and preload happen before the sync task starts, so the task reads cache
        // entries from these files.
        audioCacheService.switchFile("audio_cache.dat");
        audioCacheService.preload("Radio40412_cache.dat");
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.radio = Radio40412.this;
        // The task keeps a reference to this activity in its radio field and is cancelled in
        // onStop.
        cacheSyncTask.execute();
      }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        cacheServiceBound = false;
        // Besides clearing the flag, the loader reference is dropped; audioCacheService itself
        // keeps its last value.
        trackInfoLoader = null;
      }
  };
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private TrackInfoLoader trackInfoLoader;
  private static boolean defaultEnabled = true;
  private Radio40412.CacheSyncTask cacheSyncTask;
  /**
   * Static, so one helper is shared by every instance of this activity; isParentReachable asks it.
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

  /**
   * Builds the share text for an item as "title (artist, album, year)", leaving out empty parts,
   * adds the uri for remote items and wraps it all in the listening_to string.
   */
  private String getListeningText(AudioItem item) {
    String text = "";
    // A null item leaves the text empty, but it is still passed through the listening_to format
    // below.
    if (item != null) {
      text = item.title;
      if (text != null && text.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Example: title "Song", no artist, album "Live", year "1999" gives "Song (Live, 1999)";
        // with only a year it gives "Song (1999)".
        if (hasArtist || hasAlbum || hasYear) {
          text = text + " (";
          if (hasArtist) {
            text = text + artist;
            if (hasAlbum) {
              text = text + ", " + album;
            }

            if (hasYear) {
              text = text + ", " + year;
            }
          } else if (hasAlbum) {
            text = text + album;
            if (hasYear) {
              text = text + ", " + year;
            }
          } else if (hasYear) {
            text = text + year;
          }

          text = text + ")";
        }

        // Remote items get their uri after a space, e.g. "Song (Live) " followed by the stream
        // address.
        if (item.isRemote()) {
          if (text.length() > 0) {
            text = text + " ";
          }

          text = text + item.uri;
        }
      } else {
        text = item.uri;
        if (text == null || text.length() <= 0) {
          text = "";
        }
      }
    }

    String listeningText = this.getString(R.string.listening_to, new Object[]{text});
    return listeningText;
  }

  /**
   * Saves the request, then makes sure write access to external storage is granted before a track
   * is set as a sound; when it is already granted the work runs at once.
   */
  private void requestStoragePermissionForTrack(int requestCode, int trackIndex) {
    this.permissionRequestCode = requestCode;
    this.permissionTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale is due, the request waits for the user to confirm in a
      // dialog; otherwise it is made straight away and answered in onRequestPermissionsResult.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showConfirmDialog(
            this.getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  // showConfirmDialog gives both buttons this listener, so which tells them apart:
                  // -1 is the positive button, -2 the negative one.
                  switch (which) {
                    case -1:
                      ActivityCompat.requestPermissions(
                          Radio40412.this,
                          new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                          Radio40412.this.permissionRequestCode);
                      break;
                    case -2:
                      Radio40412.this.permissionRequestCode = -1;
                      Radio40412.this.permissionTrackIndex = -1;
                      break;
                    default:
                      Radio40412.this.permissionRequestCode = -1;
                      Radio40412.this.permissionTrackIndex = -1;
                    }

                }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                  Radio40412.this.permissionRequestCode = -1;
                  Radio40412.this.permissionTrackIndex = -1;
                }
            });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      }
    } else {
      // Request codes map to sound types: 1 to 1 (ringtone), 2 to 2 (notification) and 3 to 4
      // (alarm), the type that getSoundTypeName names alarm_sound.
      switch (requestCode) {
      case 1:
        this.setTrackAsSound(trackIndex, 1);
        break;
      case 2:
        this.setTrackAsSound(trackIndex, 2);
        break;
      case 3:
        this.setTrackAsSound(trackIndex, 4);
      }

      // Cleared after the synchronous path too, so a later onActivityResult finds nothing pending.
      this.permissionRequestCode = -1;
      this.permissionTrackIndex = -1;
    }

  }

  /**
   * Asks the playlist manager service to load the saved playlist file, passing the maximum age it
   * should accept; the answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
   * PLAYLIST_NOT_LOADED, which starts an expansion.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent pmIntent = new Intent("com.mivorio.dev28487.app291093.Radio40412.PlaylistManager.action.LOAD", null, this, Radio40412_PlaylistManager.class);
    pmIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", "Radio40412_playlist.json");
    pmIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    this.startService(pmIntent);
  }

  /** Drops the pending fetch, as showTrackInfo does first. */
  void stopTrackUpdate() {
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
  }

  /** The dialog's views are filled by onPrepareDialog when it shows. */
  void updateTrackMetadata() {
  }

  /**
   * Resets the saved scroll so the next info dialog opens at the top.
   */
  void startTrackUpdate() {
    this.trackInfoScrollY = 0;
  }

  /**
   * Shows the info dialog for an item with stream statistics from metadata, or with only the item
   * title when metadata is missing or the empty instance.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    // The lookup is marked finished right away, before the posted work runs.
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null) {
      // The dialog work is posted to the handler so it runs on the handler's thread, whichever
      // thread called this method.
      this.handler.post(new Runnable() {
        @Override
        public void run() {
            // Removing the progress dialog also drops it as a managed dialog, so the next
            // showDialog(3) builds a fresh one.
            Radio40412.this.removeDialog(3);
            String description = "";
            // The empty metadata is recognised by identity with TrackMetadata.empty(), not by its
            // content.
            if (metadata != null && metadata != TrackMetadata.empty()) {
              String lineSep = System.getProperty("line.separator");
              // A non-empty stream description goes under the title after a blank line, e.g.
              // "Morning Show", two line separators, then "Talk and music".
              Radio40412.this.trackInfoTitle = metadata.getDescription().length() > 0 ? item.title + lineSep + lineSep + metadata.getDescription() : item.title;
              // Five lines follow: online or offline status, current and unique listeners, peak
              // listeners, maximum listeners and bitrate, each from a formatted string resource.
              description = Radio40412.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + Radio40412.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + lineSep + Radio40412.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + lineSep + Radio40412.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + lineSep + Radio40412.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
            } else {
              Radio40412.this.trackInfoTitle = item.title;
            }

            Radio40412.this.trackInfoShoutcast = description;
            // Artist, album and year are blanked so onPrepareDialog hides those rows for radio
            // items.
            Radio40412.this.trackInfoArtist = "";
            Radio40412.this.trackInfoAlbum = "";
            Radio40412.this.trackInfoYear = "";
            Radio40412.this.trackInfoDescription = item.description;
            Radio40412.this.trackInfoScrollY = 0;
            Radio40412.this.showingTrackInfo = true;
            // The first call creates dialog 2 through onCreateDialog; each call then runs
            // onPrepareDialog, which copies these fields into the views.
            Radio40412.this.showDialog(2);
            // The analytics label records whether the uri differs from lastBadTrackInfoHtml.
            Analytics.logAction("Radio", "Show Track Info", Radio40412.this.isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
          }
      });
    }

  }

  /**
   * Applies a shuffle mode to this activity's playlist and to the service's playlist, which may be
   * the same object, and stores it in the player preferences.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
    }

    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }

    SharedPreferences prefs = this.getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously on the calling thread.
        editor.commit();
      }
    }

    // Options-menu callers pass null, so only the indicator button shows a toast.
    if (message != null && message.length() > 0) {
      this.showToast(message);
    }

  }

  /**
   * Applies a repeat mode through the service's setter and to the local playlist, then stores it
   * under REPEAT_MODE; a reloaded or expanded playlist is set back to OFF by
   * PlaylistManagerReceiver.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }

    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }

    SharedPreferences prefs = this.getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      this.showToast(message);
    }

  }

  /**
   * True when the uri is present and differs from the last one recorded as bad; while nothing is
   * recorded, any non-null uri counts as new.
   */
  private boolean isNewTrackInfoHtml(String html) {
    return html != null && !html.equals(this.lastBadTrackInfoHtml);
  }

  // Hands a freshly loaded playlist to the service, keeping its current position when it is the same playlist.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (this.audioService != null && newPlaylist != null) {
      Playlist existingPlaylist = this.audioService.getPlaylist();
      if (existingPlaylist != null) {
        // When isSameAs holds, the index recovery is skipped and only the playback state is
        // copied; otherwise a new list that is not the same playlist makes the method return
        // without touching the service.
        Playlist.checkState();
        if (!existingPlaylist.isSameAs((Object) this.playlist)) {
          if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          // The service's own index is kept only while it still points at the service's current
          // item; otherwise the current item is searched in the new list, first as an item and
          // then by uri.
          int existingPosition = existingPlaylist.getCurrentIndex();
          if (existingPosition == -1 || !AudioItem.areSame(existingPlaylist.getItem(existingPosition),
              this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              // Example: the service says index 4 but is playing "b.mp3", which sits at index 2 in
              // the new list, so the new list is set to index 2.
              existingPosition = newPlaylist.indexOf(currentItem);
              if (existingPosition == -1) {
                existingPosition = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              existingPosition = -1;
            }
          }

          // An index of -1 or one out of range leaves the new list's own current index in place.
          if (newPlaylist.isValidIndex(existingPosition)) {
            newPlaylist.setCurrentIndex(existingPosition);
          }
        }

        // Copying the service state lets code that reads newPlaylist.playbackState, such as
        // savePlaybackState, see what the service is doing.
        newPlaylist.playbackState = this.audioService.getState();
      }

      // Reached also when the service had no playlist, which simply receives the new one.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * Shows an OK/Cancel dialog in which both buttons call the same listener and back or
   * outside-touch dismissal calls cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows the pause button and hides play only when the flag is true and the service holds this
   * playlist; callers pass the service's isPlaying result or a literal.
   */
  private void updatePlayPauseButtons(boolean updateDelay) {
    boolean showingPause = false;
    if (updateDelay && this.isPlayingThisPlaylist()) {
      showingPause = true;
    }

    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }

    if (this.playButton != null) {
      if (showingPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      if (showingPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * Asks the user to allow system settings writes, which setting a ringtone, notification or alarm
   * sound needs; OK opens the system screen, and its return is handled in onActivityResult with
   * request code 50.
   */
  private void requestWriteSettingsForTrack(int requestCode, int trackIndex) {
    this.permissionRequestCode = requestCode;
    this.permissionTrackIndex = trackIndex;
    this.showConfirmDialog(
      this.getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case -1:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  // The package: URI sends the settings screen straight to this application's
                  // entry.
                  intent.setData(Uri.parse("package:com.mivorio.dev28487.app291093"));
                  Radio40412.this.startActivityForResult(intent, 50);
                  break;
                case -2:
                  Radio40412.this.permissionRequestCode = -1;
                  Radio40412.this.permissionTrackIndex = -1;
                  break;
                default:
                  Radio40412.this.permissionRequestCode = -1;
                  Radio40412.this.permissionTrackIndex = -1;
              }

            }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
              Radio40412.this.permissionRequestCode = -1;
              Radio40412.this.permissionTrackIndex = -1;
            }
        });
  }

  /**
   * Empty or null messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }

  }

  /**
   * Colors the play, pause and stop icons and the title and time texts with one text color: -1
   * means take it from the toolbar theme attribute, anything else is used as given.
   */
  private void applyToolbarTheme(int titleTextColor) {
    if (titleTextColor == -1) {
      int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
        this.textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
      }
    } else {
      this.textColor = titleTextColor;
    }

    this.accentColor = this.textColor;
    // The accent color starts equal to the text color and is replaced by the theme's accent when a
    // toolbar theme resolves.
    int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
      this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), this.textColor);
    }

    ImageView playButton = (ImageView) this.findViewById(R.id.play);
    if (playButton != null) {
      // SRC_IN keeps each icon's shape and alpha but replaces its pixels with the text color.
      playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.textColor);
    }

    TextView currentTime = (TextView) this.findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(this.textColor);
    }

    ImageView stopButton = (ImageView) this.findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

  }

  /**
   * Checks, in this order, mounted external storage, a playlist, a valid index, a non-live item
   * and, for ringtones, isPhoneIdle, then passes the item, the playlist folder and the type to
   * SetRingtoneService; each failed check shows its own toast.
   */
  private void setTrackAsSound(int trackIndex, int type) {
    String storageState = Environment.getExternalStorageState();
    if ("mounted".equals(storageState)) {
      if (this.playlist != null) {
        AudioItem item = null;
        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        }

        if (item != null) {
          boolean isLiveStream = item.source.isLiveStream();

          // Live streams are refused for every sound type, with the type's name from
          // getSoundTypeName in the message.
          if (isLiveStream) {
            Toast.makeText(this,
                this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}),
                Toast.LENGTH_LONG).show();
          } else if (!this.isPhoneIdle() && type == 1) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(intent);
          }
        } else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}),
          Toast.LENGTH_LONG).show();
    }

  }

  /**
   * Does nothing when the layout has no time_current view.
   */
  private void setTimeText(String text) {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
    }

    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }

  }

  /**
   * Makes the playlist current at trackIndex and has the service play it, binding first when no
   * connection exists.
   */
  private void playTrack(int trackIndex) {
    if (this.playlist != null) {
      // The index is set on the playlist before it is handed to the service, so the service
      // receives the selected position.
      this.playlist.setCurrentIndex(trackIndex);
    }

    AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      // The item is taken from the adapter, so nothing starts when there is no adapter or it has
      // no item at that index.
      item = (AudioItem) adapter.getItem(trackIndex);
    }

    if (item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoResume(false);
      Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      startIntent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", trackIndex);

      // Starting the service, not just binding it, keeps playback running after onStop unbinds.
      this.startService(startIntent);
      // Clearing the cached title view makes syncPlaybackUi set the now-playing title again,
      // because it only does so when that view is null.
      this.trackTitleView = null;
      if (!this.serviceBound) {
        this.serviceBindRequested = true;
        // The flag value 1 is Context.BIND_AUTO_CREATE, so the service is created if it is not
        // running; onServiceConnected then syncs the UI.
        this.bindService(startIntent, this.audioServiceConnection, 1);
      } else {
        this.syncPlaybackUi();
      }
    }

  }

  private void setTrackTitle(String title) {
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
    }

    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }

  }

  /**
   * Returns the display name of a sound type; only 1, 2 and 4 are accepted and any other value, 3
   * included, throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int stringResId;
    switch (type) {
    case 1:
      stringResId = R.string.ringtone;
      break;
    case 2:
      stringResId = R.string.notification_sound;
      break;
    case 3:
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    case 4:
      stringResId = R.string.alarm_sound;
    }

    return this.getString(stringResId);
  }

  /**
   * Returns "radio_event", built by lowercasing "Radio".
   */
  private static String getPlaybackEventName() {
    String playbackEventName = "Radio".toLowerCase() + "_event";
    return playbackEventName;
  }

  /**
   * Starts a fresh expansion of the playlist from the resource arrays: an empty playlist with the
   * shuffle mode from getShuffleMode and repeat off is published through
   * Radio40412_PlaylistManager.setPlaylist, and the service is asked to fill it and then save it.
   */
  private void expandPlaylist() {
    Intent pmIntent = new Intent("com.mivorio.dev28487.app291093.Radio40412.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio40412_PlaylistManager.class);
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.name = "Radio40412/radio_playlist_291093_28487_40412";
    playlistBuilder.addMode = Playlist.AddMode.AUTOMATIC;
    playlistBuilder.shuffleMode = this.getShuffleMode();
    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    // The class name is the playlist id, the same id that onCreate gives the playlist built
    // directly from resources.
    playlistBuilder.id = this.getClass().getName();
    Playlist currentPlaylist = playlistBuilder.build();
    Radio40412_PlaylistManager.setPlaylist(currentPlaylist);
    pmIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40412_track_files);
    pmIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40412_track_titles);
    pmIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40412_track_descriptions);
    pmIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40412_track_types);
    pmIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", "Radio40412_playlist.json");
    pmIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(pmIntent);
    // The spinner is hidden again when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    this.showRefreshAnimation();
  }

  /**
   * Shows the current playlist in the list, restores the scroll position saved by
   * savePlaybackState and, once a service is connected, consumes any pending auto-play.
   */
  private void refreshPlaylistView() {
    if (this.recyclerView != null) {
      if (this.recyclerView.getAdapter() == null) {
        // The adapter is created only once; later refreshes swap the playlist inside it.
        this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio40412));
      } else {
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }

      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        // listIndex is the first fully visible row saved in onPause, 0 when nothing was saved.
        int listIndex = prefs.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }

      if (this.playlist != null && this.audioService != null) {
        boolean servicePlaylist;
        if (this.autoPlayTrack >= 0) {
          Playlist servicePlaylist1 = this.audioService.getPlaylist();
          servicePlaylist = this.playlist.isSamePlaylist(servicePlaylist1);
          // && binds tighter than ||, so auto-play runs when the service is stopped, or when it is
          // paused on a different playlist; a playing service is not interrupted, but the request
          // is still cleared.
          if (this.audioService.isStopped() || this.audioService.isPaused() && !servicePlaylist) {
            this.playTrack(this.autoPlayTrack);
          }

          this.autoPlayTrack = -1;
          this.autoPlayPending = false;
        } else if (this.autoPlayPending) {
          Playlist servicePlaylist1 = this.audioService.getPlaylist();
          servicePlaylist = this.playlist.isSamePlaylist(servicePlaylist1);
          if (this.audioService.isStopped() || this.audioService.isPaused() && !servicePlaylist) {
            this.playTrack(0);
          }

          this.autoPlayPending = false;
        }
      }
    }

  }

  /**
   * Player settings live in a separate private preferences file named after AudioActivity, not in
   * this activity's own preferences.
   */
  private SharedPreferences getPlayerPreferences() {
    return this.getSharedPreferences("com.mivorio.dev28487.app291093.AudioActivity", 0);
  }

  /**
   * Saves the first fully visible row, the playback state and the current index into this
   * activity's own preferences; it runs in onPause and before a manual refresh.
   */
  private void savePlaybackState() {
    if (this.layoutManager != null) {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, for example with an empty list, and is stored as 0.
      if (listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }

  }

  /**
   * True when the service holds the same playlist as this activity, whether it is playing, paused
   * or stopped.
   */
  private boolean isPlayingThisPlaylist() {
    if (this.audioService != null && this.playlist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (this.playlist.isSamePlaylist(servicePlaylist)) {
        return true;
      }
    }

    return false;
  }

  /**
   * The mode comes from this activity's playlist first, then from the service, and falls back to
   * SEQUENTIAL when neither exists.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * From API 23 the write-settings grant is checked with Settings.System.canWrite; on older
   * versions the method returns true.
   */
  private boolean canWriteSettings() {
    Object result = null;
    if (Build.VERSION.SDK_INT >= 23) {
      result = Boolean.valueOf(Settings.System.canWrite(this));
    } else {
      result = Boolean.valueOf(true);
    }

    return ((Boolean) result).booleanValue();
  }

  /**
   * Reports false only when TelephonyManager says the device has no phone radio; it is true when
   * there is a radio, whatever the call state, and when the manager is unavailable.
   */
  private boolean isPhoneIdle() {
    boolean idle = true;
    TelephonyManager telManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
    if (telManager != null) {
      if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        idle = false;
      } else {
        idle = true;
      }
    }

    return idle;
  }

  /**
   * Replaces the refresh item with a progress view; before the menu exists it only sets
   * startProgressWhenReady so onCreateOptionsMenu can do it later.
   */
  private void showRefreshAnimation() {
    boolean showInProgress = true;
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
      showInProgress = false;
    }

    this.startProgressWhenReady = showInProgress;
  }

  /**
   * Restores the plain refresh item and drops any deferred request to show the spinner.
   */
  private void hideRefreshAnimation() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
    }

    this.startProgressWhenReady = false;
  }

  /**
   * Copies the service state into the title, time and buttons, but only while the service holds
   * this playlist.
   */
  private void syncPlaybackUi() {
    if (this.audioService != null && this.isPlayingThisPlaylist()) {
      if (this.audioService.hasTrack()) {
        // The title is set only when the cached title view is null, which playTrack and onStop
        // arrange.
        if (this.trackTitleView == null) {
          this.setTrackTitle(this.audioService.getNowPlayingText());
        }

        int sbProgress = this.audioService.getPosition();
        String timeText;
        if (sbProgress != -1) {
          timeText = TimeFormatter.format(sbProgress);
        } else {
          timeText = "0:00";
        }

        this.setTimeText(timeText);
        // The once-per-second progress loop starts here only when the service is playing.
        if (this.audioService.isPlaying() && this.currentTimeView != null) {
          this.currentTimeView.postDelayed(this.progressUpdater, 1000);
        }
      } else {
        this.setTimeText("0:00");
      }

      this.updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  /**
   * Publishes the current playlist through the manager's static setter and asks its service to
   * write it to the playlist file; the PLAYLIST_SAVED broadcast gets no reaction.
   */
  private void savePlaylist() {
    Intent pmIntent = new Intent("com.mivorio.dev28487.app291093.Radio40412.PlaylistManager.action.SAVE", null, this, Radio40412_PlaylistManager.class);
    pmIntent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", "Radio40412_playlist.json");
    Radio40412_PlaylistManager.setPlaylist(this.playlist);
    this.startService(pmIntent);
  }

  @Override
  public void onTrackClick(int trackIndex) {
    // Negative indices are ignored.
    if (trackIndex >= 0) {
      this.playTrack(trackIndex);
      Radio40412.getPlaybackEventName();
      this.getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio40412");
    }

  }

  /**
   * Builds the long-press menu for a row: the group id names the action and the item id carries
   * the track index, and onContextItemSelected decodes both.
   */
  @Override
  public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
    if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
      AudioItem item = this.playlist.getItem(trackIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Group 6 opens the track info lookup; it is offered only when the item exists.
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtone needs both the flag and a device that has a phone radio, the same rule
      // setTrackAsSound applies.
      if (this.ringtoneAllowed && this.isPhoneIdle()) {
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }

      if (this.notificationSoundAllowed) {
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }

      if (this.alarmSoundAllowed) {
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (this.shareAllowed) {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }

  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Radio40412_activity_title);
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

  /**
   * Asks the shared static helper whether the parent screen can be reached, passing the string
   * "material".
   */
  @Override
  protected boolean isParentReachable() {
    return Radio40412.activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Continues a ringtone, notification or alarm request after the user returns from the
   * write-settings screen (request code 50), deciding by re-checking canWriteSettings rather than
   * by resultCode.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (this.canWriteSettings()) {
        // With the grant in place, the storage permission step comes next, using the request saved
        // before the settings screen opened.
        if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
          this.requestStoragePermissionForTrack(this.permissionRequestCode, this.permissionTrackIndex);
        }
      } else {
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches the control buttons: play, pause and stop become service intents; previous and next
   * go to the service when it holds this playlist and otherwise only move the local index; the two
   * indicators change shuffle and repeat.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          int startIndex = 0;
          if (this.playlist != null) {
            // Play resumes at the playlist's current index, or 0 when there is no playlist.
            startIndex = this.playlist.getCurrentIndex();
          }

          startIntent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", startIndex);
          startIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
          this.startService(startIntent);
          Radio40412.getPlaybackEventName();
          this.getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio40412");
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          Intent startIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          this.startService(startIntent);
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          Intent startIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(startIntent);
        }
      } else if (id == R.id.prev) {
        if (this.isPlayingThisPlaylist()) {
          Intent startIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          this.startService(startIntent);
        } else if (this.playlist != null) {
          // When the service is busy with another list, only the highlighted position changes, and
          // the list is redrawn to show it.
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (this.isPlayingThisPlaylist()) {
          Intent startIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          this.startService(startIntent);
        } else if (this.playlist != null) {
          this.playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle is a two-way toggle; any mode other than SEQUENTIAL switches back to SEQUENTIAL.
        if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
        } else {
          this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
        // counts as OFF.
        Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
        if (this.playlist != null && this.playlist.repeatMode != null) {
          currentRepeatMode = this.playlist.repeatMode;
        }
          switch (currentRepeatMode) {
          case OFF:
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
          }
      }
    }

  }

  /**
   * Decodes context menu picks: getItemId is the track index and getGroupId the action, as set up
   * in onCreateTrackMenu.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    int menuAction = item.getItemId();
    if (menuAction != -1) {
      switch (item.getGroupId()) {
      // Sound actions first need the write-settings grant and then storage access; each step
      // stores the request so the callbacks can continue it.
      case 1:
        if (this.ringtoneAllowed) {
          if (this.canWriteSettings()) {
            this.requestStoragePermissionForTrack(1, menuAction);
          } else {
            this.requestWriteSettingsForTrack(1, menuAction);
          }

          return true;
        }
        break;
      case 2:
        if (this.notificationSoundAllowed) {
          if (this.canWriteSettings()) {
            this.requestStoragePermissionForTrack(2, menuAction);
          } else {
            this.requestWriteSettingsForTrack(2, menuAction);
          }

          return true;
        }
        break;
      case 3:
        if (this.alarmSoundAllowed) {
          if (this.canWriteSettings()) {
            this.requestStoragePermissionForTrack(3, menuAction);
          } else {
            this.requestWriteSettingsForTrack(3, menuAction);
          }

          return true;
        }
        break;
      // Share sends the same listening text as the options-menu share but for the long-pressed
      // track.
      case 4:
        if (this.shareAllowed) {
          Intent intent = null;
          AudioItem audioItem;
          String shareText;
          if (this.playlist != null) {
            audioItem = this.playlist.getItem(menuAction);
            if (audioItem != null) {
              shareText = this.getListeningText(audioItem);
              if (shareText.length() == 0) {
                shareText = this.getString(R.string.listening_to, new Object[]{AppNameResolver.getAppName(this, this.listTheme)});
              }

              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            this.startActivity(intent);
            return true;
          }
        }
        break;
      // Track info records the item and shows the progress dialog; onPrepareDialog(3) then starts
      // the lookup.
      case 6:
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(menuAction);
          if (audioItem != null) {
            audioItem.source.isLiveStream();
            this.pendingTrackItem = audioItem;
            this.showDialog(3);
          }
        }
        break;
      // Download-then-play: the cache service is given a PendingIntent that starts AudioService
      // with this track index and playlist id, plus a second PendingIntent that reloads the
      // playlist file.
      case 11:
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(menuAction);
          if (audioItem != null && audioItem.isDownloadable()) {
              if (!audioItem.source.isLiveStream()) {
              // Each PendingIntent gets a fresh request code from IdGenerator, so it is not merged
              // with an earlier one that has an equal intent.
              int autoPlayIntentId = IdGenerator.next();
              Playlist currentPlaylist = this.playlist;
              String title = audioItem.title;
              Intent autoPlayIntent = new Intent("com.mivorio.dev28487.app291093.audio.action.PLAY", null, this, AudioService.class);
              autoPlayIntent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", menuAction);
              autoPlayIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
              if (currentPlaylist != null) {
                autoPlayIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_ID", currentPlaylist.id);
              }

              autoPlayIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_MANAGER_PREFIX", Radio40412_PlaylistManager.getPrefix());
              if (title != null && !title.isEmpty()) {
                autoPlayIntent.putExtra("com.mivorio.dev28487.app291093.extra.TITLE", title);
              }

              Intent playlistLoadIntent = Radio40412_PlaylistManager.createLoadIntent(this, "Radio40412_playlist.json");
              autoPlayIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
              PendingIntent autoPlayResultIntent = PendingIntent.getService(this, autoPlayIntentId, autoPlayIntent, 0);
              if (autoPlayResultIntent != null) {
                // A bound cache service is called directly; otherwise the same request is sent as
                // a DOWNLOAD intent to a newly started service.
                if (this.audioCacheService != null) {
                  this.audioCacheService.download(audioItem.uri, false, true, autoPlayResultIntent);
                } else {
                  Intent cacheIntent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", audioItem.uri);
                  cacheIntent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY_INTENT", autoPlayResultIntent);
                  this.startService(cacheIntent);
                }

                Radio40412.getPlaybackEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio40412");
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }

              return true;
            }
          }
        }
        break;
      // Plain download without auto-play, with the same direct-or-intent choice as group 11.
      case 12:
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(menuAction);
          if (audioItem != null && audioItem.isDownloadable()) {
              if (!audioItem.source.isLiveStream()) {
              if (this.audioCacheService != null) {
                this.audioCacheService.startDownload(audioItem.uri);
              } else {
                Intent cacheIntent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", false);
                this.startService(cacheIntent);
              }

              return true;
            }
          }
        }
        break;
      // Cancelling needs the bound cache service; there is no intent fallback.
      case 13:
        if (this.playlist != null && this.audioCacheService != null) {
          AudioItem audioItem = this.playlist.getItem(menuAction);
          if (audioItem != null) {
            this.audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        break;
      case 14:
      case 15:
        this.playTrack(menuAction);
        Radio40412.getPlaybackEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio40412");
        return true;
      // Pause and stop act only when the service holds this playlist and the long-pressed track is
      // its current one.
      case 16:
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuAction)) {
          this.audioService.playerType = 3;
          this.audioService.setAutoResume(false);
          Intent startIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          this.startService(startIntent);
          return true;
        }
        break;
      case 17:
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuAction)) {
          this.audioService.playerType = 3;
          this.audioService.setAutoResume(false);
          Intent startIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(startIntent);
          return true;
        }
        break;
      // Resets the stored progress of the track to 0 and, when it is the one playing, stops
      // playback first; the list is redrawn when anything was done.
      case 18:
        if (this.audioService != null && this.playlist != null) {
          boolean handled = false;
          if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuAction)) {
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            this.audioService.stopPlayback();
            if (this.audioCacheService != null) {
              this.audioCacheService.setItemProgress(this.playlist.getUri(menuAction), 0);
            }

            handled = true;
          } else if (this.audioCacheService != null) {
            this.audioCacheService.setItemProgress(this.playlist.getUri(menuAction), 0);
            handled = true;
          }

          if (handled) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      // Deletes the cached copy, through the bound service or a DELETE intent.
      case 19:
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(menuAction);
          if (audioItem != null) {
            if (this.audioCacheService != null) {
              this.audioCacheService.deleteItem(audioItem.uri);
            } else {
              Intent cacheIntent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", audioItem.uri);
              this.startService(cacheIntent);
            }

            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
      }

      // Groups that break out of the switch without acting are still reported as handled.
      return true;
    } else {
      return super.onContextItemSelected(item);
    }
  }

  /**
   * Sets up the controls and the list, restores saved state, then either builds the playlist from
   * resources or asks the manager service to load it, unless the manager is already loading or
   * expanding.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Radio40412_activity_title);
    ViewStub controlStub = (ViewStub) this.findViewById(R.id.music_controls);
    if (controlStub != null) {
      // The radio control layout is inflated into the stub before the play, pause and stop buttons
      // are looked up below.
      controlStub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
      controlStub.setInflatedId(-1);
      View controlView = controlStub.inflate();
      if (controlView == null) {
        controlStub.setVisibility(View.GONE);
      }
    }

    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }

    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    if (this.stopButton == null) {
      this.stopButton = (ImageButton) this.findViewById(R.id.stop);
    }

    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }

    this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    // The recycler view and its layout manager must exist before refreshPlaylistView runs further
    // down.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.listTheme == -1) {
      this.listTheme = AppNameResolver.resolveId(this);
    }

    boolean autoPlay = false;
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
      AudioItem gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      this.pendingTrackItem = gettingTrackInfo;
      // A lookup that was running when the activity was destroyed makes the playlist load ask for
      // a fresh copy below.
      if (gettingTrackInfo != null) {
        autoPlay = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    if (intent != null) {
      // A launching intent may name a track to start once the playlist and service are both ready.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    this.autoPlayPending = false;
    if (!Radio40412_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio40412_track_types, R.array.Radio40412_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // 86400000 ms is 24 hours; an open info dialog or a pending lookup lowers the accepted age
        // to 0.
        long maxAge = 86400000L;
        if (this.showingTrackInfo || autoPlay) {
          maxAge = 0L;
        }

        this.loadPlaylist(maxAge);
      } else {
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio40412/radio_playlist_291093_28487_40412";
        // Non-expandable lists are built straight from the four resource arrays and shown at once,
        // with no broadcast round trip.
        Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Radio40412_track_files, R.array.Radio40412_track_titles, R.array.Radio40412_track_descriptions, R.array.Radio40412_track_types);
        resourceBuilder.addMode = Playlist.AddMode.AUTOMATIC;
        resourceBuilder.shuffleMode = this.getShuffleMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.id = this.getClass().getName();
        this.playlist = resourceBuilder.build();
        this.refreshPlaylistView();
      }
    } else {
      // When the manager is busy, the expandable flags are recomputed only on a fresh start; a
      // recreation keeps the restored values, and the spinner is shown while an expansion runs.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio40412_track_types, R.array.Radio40412_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }

      if (Radio40412_PlaylistManager.isExpanding(this)) {
        this.showRefreshAnimation();
      }
    }

    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
    this.setVolumeControlStream(3);
    AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }

    // -1 makes applyToolbarTheme take the text color from the toolbar theme.
    this.applyToolbarTheme(-1);
  }

  /**
   * Builds the two managed dialogs: 2 is the track info dialog around the inflated info view, 3
   * the indeterminate progress dialog shown while a lookup runs.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog = builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              // OK and cancel both clear the flag so the dialog is not treated as open across
              // recreation.
              Radio40412.this.showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
              Radio40412.this.showingTrackInfo = false;
            }
        }).create();
        return dialog;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
              // Cancelling stops the running task and removes the dialog so the next lookup gets a
              // fresh one; with no task, the dialog just closes.
              if (Radio40412.this.trackInfoTask != null) {
                Radio40412.this.trackInfoTask.cancel(true);
                Radio40412.this.trackInfoTask = null;
                Radio40412.this.pendingTrackItem = null;
                Radio40412.this.removeDialog(3);
              }
            }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Inflates the options menu, pins the share action to the bar with its icon (2 is
   * SHOW_AS_ACTION_ALWAYS) and keeps the refresh item only when needRefreshAction is set.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.showShareAction) {
      Object shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        ((MenuItem) shareMenuItem).setShowAsAction(2);
        if (shareMenuItem != null) {
          ((MenuItem) shareMenuItem).setShowAsAction(2);
          ((MenuItem) shareMenuItem).setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner requested before the menu existed is shown now that the refresh item is known.
      if (this.startProgressWhenReady) {
        this.showRefreshAnimation();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running lookup and drops the service reference; unbinding already happened in
   * onStop.
   */
  @Override
  protected void onDestroy() {
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }

    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Handles the options menu: repeat and shuffle modes, jump to current track, stop, share and
   * refresh; items not handled here go to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    boolean done = false;
    Playlist.ShuffleMode shuffleMode;
    int itemId = item.getItemId();
    if (itemId != R.id.repeat_mode_all) {
      if (itemId != R.id.repeat_mode_off) {
        if (itemId != R.id.repeat_mode_single) {
          if (itemId != R.id.shuffle_mode_off) {
            // The shuffle items set the mode but leave done false, so the superclass still
            // receives them.
            if (itemId != R.id.shuffle_mode_on) {
              if (itemId != R.id.goto_current_track) {
                if (itemId != R.id.stop) {
                  if (itemId != R.id.share) {
                    if (itemId == R.id.refresh) {
                      // The list position is saved before expansion replaces the playlist.
                      this.savePlaybackState();
                      this.expandPlaylist();
                      Radio40412.getPlaybackEventName();
                      this.getActivityTitleForAnalytics();
                      Analytics.logEvent("Radio", "Refresh", "Radio40412");
                      Analytics.logAction("Radio", "Refresh", null);
                      done = true;
                    }
                  } else {
                    // The service's now-playing text is used first, except when it is the no_track
                    // string, with the uri of a remote current item added; with no service track
                    // the local current item goes through getListeningText; otherwise the app name
                    // is used.
                    String track = "";
                    if (this.audioService != null && this.audioService.hasTrack()) {
                      String nowPlaying = this.audioService.getNowPlayingText();
                      if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        track = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                      }

                      AudioItem currentItem = this.audioService.getCurrentItem();
                      if (currentItem != null && currentItem.isRemote()) {
                        if (track.length() > 0) {
                          track = track + " ";
                        }

                        track = track + currentItem.uri;
                      }
                    } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                      AudioItem currentItem = this.playlist.getCurrentItem();
                      track = this.getListeningText(currentItem);
                    }

                    if (track.length() == 0) {
                      track = this.getString(R.string.listening_to, new Object[]{AppNameResolver.getAppName(this, this.listTheme)});
                    }

                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra("android.intent.extra.TEXT", track);
                    this.startActivity(shareIntent);
                    done = true;
                  }
                } else {
                  if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                  }

                  done = true;
                }
              } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                done = true;
              }
            } else {
              shuffleMode = Playlist.ShuffleMode.SHUFFLE;
              this.setShuffleMode(shuffleMode, null);
            }
          } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            this.setShuffleMode(shuffleMode, null);
          }
        } else {
          if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            done = true;
          }
        }
      } else {
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          done = true;
        }
      }
    } else {
      if (this.playlist != null) {
        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        done = true;
      }
    }

    if (!done) {
      result = super.onOptionsItemSelected(item);
    } else {
      result = true;
    }

    return result;
  }

  /**
   * Saving in onPause covers every way of leaving the screen, before onStop unbinds.
   */
  @Override
  protected void onPause() {
    super.onPause();
    this.savePlaybackState();
    this.retainingInstance = false;
  }

  /**
   * Runs each time a managed dialog is shown, including after recreation: for 2 it copies the
   * saved strings into the info view, and for 3 it starts the lookup suited to the pending item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Each section is hidden when its string is null or empty; its heading, divider line and
      // text change visibility together.
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty title is shown as the track_has_no_title string.
          titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
        }

        Object artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        Object artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            ((View) artistHeading).setVisibility(View.VISIBLE);
          }

          if (artistLine != null) {
            ((View) artistLine).setVisibility(View.VISIBLE);
          }

          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            ((View) artistHeading).setVisibility(View.GONE);
          }

          if (artistLine != null) {
            ((View) artistLine).setVisibility(View.GONE);
          }

          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        Object albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        Object albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            ((View) albumHeading).setVisibility(View.VISIBLE);
          }

          if (albumLine != null) {
            ((View) albumLine).setVisibility(View.VISIBLE);
          }

          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            ((View) albumHeading).setVisibility(View.GONE);
          }

          if (albumLine != null) {
            ((View) albumLine).setVisibility(View.GONE);
          }

          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        Object yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        Object yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            ((View) yearHeading).setVisibility(View.VISIBLE);
          }

          if (yearLine != null) {
            ((View) yearLine).setVisibility(View.VISIBLE);
          }

          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            ((View) yearHeading).setVisibility(View.GONE);
          }

          if (yearLine != null) {
            ((View) yearLine).setVisibility(View.GONE);
          }

          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        Object shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        Object shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            ((View) shoutcastHeading).setVisibility(View.VISIBLE);
          }

          if (shoutcastLine != null) {
            ((View) shoutcastLine).setVisibility(View.VISIBLE);
          }

          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            ((View) shoutcastHeading).setVisibility(View.GONE);
          }

          if (shoutcastLine != null) {
            ((View) shoutcastLine).setVisibility(View.GONE);
          }

          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        Object descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        Object descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            ((View) descriptionHeading).setVisibility(View.VISIBLE);
          }

          if (descriptionLine != null) {
            ((View) descriptionLine).setVisibility(View.VISIBLE);
          }

          if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted because the view has not been laid out yet, and scrolling
              // before layout would be lost.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, Radio40412.this.trackInfoScrollY);
                  }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            ((View) descriptionHeading).setVisibility(View.GONE);
          }

          if (descriptionLine != null) {
            ((View) descriptionLine).setVisibility(View.GONE);
          }

          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // The lookup depends on the item: a live stream is queried over the network, an asset is
      // opened as a file descriptor and any other item is read by its uri.
      final AudioItem currentPendingAudioItem = this.pendingTrackItem;
      if (currentPendingAudioItem != null) {
        if (currentPendingAudioItem.source.isLiveStream()) {
          // A stream whose uri equals lastBadTrackInfoHtml skips the network and gets the info
          // dialog with empty metadata.
          if (this.isNewTrackInfoHtml(currentPendingAudioItem.uri)) {
            this.pendingTrackItem = currentPendingAudioItem;
            Radio40412TrackDownloadListener streamCallback = new Radio40412TrackDownloadListener(this, currentPendingAudioItem);
            StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
            this.trackInfoTask = streamTask;
            streamTask.execute(new String[]{currentPendingAudioItem.uri});
          } else {
            this.showTrackInfo(currentPendingAudioItem, TrackMetadata.empty());
          }
        } else {
          this.pendingTrackItem = currentPendingAudioItem;
          Radio40412TrackInfoMetadataListener executor = new Radio40412TrackInfoMetadataListener(this, currentPendingAudioItem);
          boolean assetFile = currentPendingAudioItem.isAsset();
          if (assetFile) {
            AssetInfoTask executorTask = new AssetInfoTask(executor);
            this.trackInfoTask = executorTask;

            try {
              String assetPath = currentPendingAudioItem.uri;
              // Example: folder "radio" and uri "a.mp3" open the asset "radio/a.mp3"; with no
              // folder the uri is used as it is.
              String playlistDir = (this.playlist != null) ? this.playlist.folder : null;
              if (playlistDir != null && !"".equals(playlistDir)) {
                assetPath = playlistDir + "/" + assetPath;
              }

              AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
              AssetFileDescriptor[] params = new AssetFileDescriptor[]{afd};
              executorTask.execute(params);
            } catch (IOException ex) {
              ex.printStackTrace();
              this.trackInfoTask = null;
              this.pendingTrackItem = null;
              AudioItem errorItem = currentPendingAudioItem;
              if (this.handler != null) {
                this.handler.post(new Radio40412TrackInfoFallbackRunnable(this, errorItem));
              }
            }
          } else {
            FileInfoTask executorTask1 = new FileInfoTask(executor);
            this.trackInfoTask = executorTask1;
            executorTask1.execute(new String[]{currentPendingAudioItem.uri});
          }
        }
      } else {
        // With no pending item an error notifier is posted and the failure is logged.
        if (this.handler != null) {
          this.handler.post(new Radio40412TrackInfoErrorNotifier(this));
        }

        Analytics.logAction("Radio", "Show Track Info", "Error (AudioItem null)");
      }
    }

  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean result = super.onPrepareOptionsMenu(menu);
    return result;
  }

  /**
   * Continues a sound request after the system permission dialog, with the same code-to-type
   * mapping as requestStoragePermissionForTrack and the track index stored before the request.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode1, String[] permissions, int[] grantResults) {
    switch (requestCode1) {
    case 1:
      // 0 is PackageManager.PERMISSION_GRANTED; a denial or an empty result does nothing.
      if (grantResults.length > 0 && grantResults[0] == 0) {
        this.setTrackAsSound(this.permissionTrackIndex, 1);
      }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == 0) {
        this.setTrackAsSound(this.permissionTrackIndex, 2);
      }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == 0) {
        this.setTrackAsSound(this.permissionTrackIndex, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode1, permissions, grantResults);
    }

    // The pending request is cleared whatever the outcome, including codes passed to the
    // superclass.
    this.permissionRequestCode = -1;
    this.permissionTrackIndex = -1;
  }

  /**
   * For expandable lists, returning to the screen repeats the last manager work: an EXPANDED
   * status expands again and a SAVED one reloads with a 24-hour limit.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdManager.reset();
      PlaylistStatus status = Radio40412_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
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
    // Marks that a configuration change is retaining this instance; onPause clears it.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track info state, the refresh flags and the title under the keys that onCreate reads
   * back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }

    outState.putString("LastBad7Html", this.lastBadTrackInfoHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live view only while the info dialog is open; otherwise
    // the key is omitted and onCreate falls back to 0.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View content = this.trackInfoView.findViewById(R.id.scrollview);
      if (content != null) {
        this.trackInfoScrollY = content.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the audio and cache services, registers the three local receivers and syncs the UI;
   * onStop reverses each step.
   */
  @Override
  protected void onStart() {
    super.onStart();
    this.playbackMode = PodcastPreferences.getPlayerMode(this);
    if (!this.serviceBound && !this.serviceBindRequested) {
      this.serviceBindRequested = true;
      // The binding intent carries the START action and player type 3, the same type the other
      // play paths set.
      Intent intent = new Intent("com.mivorio.dev28487.app291093.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
      this.bindService(intent, this.audioServiceConnection, 1);
    }
    if (!this.cacheServiceBound) {
      this.bindService(new Intent(this, AudioCacheService.class), this.audioCacheServiceConnection, 1);
    }

    if (this.audioServiceReceiver == null) {
      IntentFilter pmFilter = new IntentFilter("com.mivorio.dev28487.app291093.broadcast.STATE_CHANGED");
      pmFilter.addAction("com.mivorio.dev28487.app291093.broadcast.NOW_PLAYING_TEXT_CHANGED");
      pmFilter.addAction("com.mivorio.dev28487.app291093.broadcast.POSITION_CHANGED");
      pmFilter.addAction("com.mivorio.dev28487.app291093.broadcast.TRACK_CHANGED");
      pmFilter.addAction("com.mivorio.dev28487.app291093.broadcast.ERROR");
      pmFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new Radio40412.AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, pmFilter);
      }
    }

    if (this.setRingtoneReceiver == null) {
      IntentFilter pmFilter = new IntentFilter("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_SET");
      pmFilter.addAction("com.mivorio.dev28487.app291093.SetRingtoneService.ERROR");
      pmFilter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new Radio40412.SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, pmFilter);
      }
    }

    // Playlist manager outcomes (loaded, not loaded, saved, expanded, error) all arrive through
    // this one receiver.
    if (this.playlistManagerReceiver == null) {
      IntentFilter pmFilter = new IntentFilter("com.mivorio.dev28487.app291093.Radio40412.PlaylistManager.broadcast.PLAYLIST_LOADED");
      pmFilter.addAction("com.mivorio.dev28487.app291093.Radio40412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      pmFilter.addAction("com.mivorio.dev28487.app291093.Radio40412.PlaylistManager.broadcast.PLAYLIST_SAVED");
      pmFilter.addAction("com.mivorio.dev28487.app291093.Radio40412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      pmFilter.addAction("com.mivorio.dev28487.app291093.Radio40412.PlaylistManager.broadcast.ERROR");
      pmFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new Radio40412.PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, pmFilter);
      }
    }

    // Runs here as well as in onServiceConnected, so a service that stayed bound is reflected at
    // once.
    this.syncPlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
   * the cache sync, unbinds both services, unregisters the receivers and drops cached views.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (this.playlistExpandable && !Radio40412_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }

    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // Both audio flags reset together so the next onStart binds again.
    if (this.serviceBound) {
      this.unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    if (this.cacheServiceBound) {
      this.unbindService(this.audioCacheServiceConnection);
      this.cacheServiceBound = false;
    }

    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.setRingtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    // A null title view makes syncPlaybackUi set the title after the next start; the seek bar is
    // looked up again on the next Stopped broadcast.
    this.trackTitleView = null;
    this.seekBar = null;
    this.hideRefreshAnimation();
  }

  /**
   * Paints the controls container with the toolbar's background color, unless it is -1, and
   * recolors the icons and texts with the title color.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
    if (backgroundColor != -1) {
      this.toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }

    this.applyToolbarTheme(titleTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  /**
   * Reconciles cache entries with the files on storage and with the service's playback state in
   * the background, returning whether any entry changed so onPostExecute can redraw the list.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Radio40412 radio;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean cacheChanged = false;
      // Nothing is checked until both a playlist and the cache service exist; the result is then
      // false.
      if (this.radio.playlist != null && this.radio.audioCacheService != null) {
        boolean storageReady = NetworkState.isStorageReady();
        boolean downloadAllowed = NetworkState.isOnline();
        if (this.radio.audioService != null) {
          boolean hasFile = false;
          boolean isServicePlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
          // When the service plays another list, currentItem is AudioItem.empty(), and the
          // live-state code below also requires isServicePlaylist.
          AudioItem currentItem = isServicePlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
          int itemCount = this.radio.playlist.size();

          // Only the service's current item, in the service's own playlist, gets a live state
          // below.
          for (int index = 0; index < itemCount && !this.isCancelled(); ++index) {
            AudioItem item = this.radio.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              CacheItem cacheItem;
              if (this.radio.audioCacheService.hasItem(uri)) {
                cacheItem = this.radio.audioCacheService.getItem(uri);
                // A pinned entry whose file is gone, or whose storage is not ready, is unpinned.
                if (cacheItem.pinned) {
                  hasFile = storageReady && this.isCachedFile(this.radio, cacheItem.path);
                  if (!hasFile) {
                    this.radio.audioCacheService.setItemFlag(uri, false);
                    cacheChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  hasFile = storageReady && this.isCachedFile(this.radio, cacheItem.path);
                  if (hasFile) {
                    this.radio.audioCacheService.setItemFlag(uri, true);
                  } else {
                    this.radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }

                  cacheChanged = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued downloads resume only while online, and only for downloadable items that
                // are not live streams.
                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.source.isLiveStream()) {
                    this.radio.audioCacheService.startDownload(item.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrentItem)) {
                  this.radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  cacheChanged = true;
                }
              }

              // The current item gets STREAMING or PLAYING while the service plays it and PAUSED
              // while it is paused; a stopped service leaves its entry alone.
              if (isServicePlaylist && isCurrentItem) {
                if (this.radio.audioService.isPlaying()) {
                  if (this.radio.audioService.isStreaming()) {
                    this.radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    this.radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                  }

                  cacheChanged = true;
                } else if (this.radio.audioService.isPaused()) {
                  this.radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                  cacheChanged = true;
                }
              }
            }
          }
        } else {
          // Without a service only the file checks run; playback states are not touched.
          int itemCount = this.radio.playlist.size();

          for (int index = 0; index < itemCount && !this.isCancelled(); ++index) {
            AudioItem playlistItem = this.radio.playlist.getItem(index);
            if (playlistItem != null) {
              String itemUri = playlistItem.uri;
              if (this.radio.audioCacheService.hasItem(itemUri)) {
                CacheItem cacheItem = this.radio.audioCacheService.getItem(itemUri);
                boolean hasFile;
                if (cacheItem.pinned) {
                  hasFile = storageReady && this.isCachedFile(this.radio, cacheItem.path);
                  if (!hasFile) {
                    this.radio.audioCacheService.setItemFlag(itemUri, false);
                    cacheChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  hasFile = storageReady && this.isCachedFile(this.radio, cacheItem.path);
                  if (hasFile) {
                    this.radio.audioCacheService.setItemFlag(itemUri, true);
                  } else {
                    this.radio.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                  }

                  cacheChanged = true;
                }
              }
            }
          }
        }
      } else if (this.radio.playlist != null) {
        AudioCacheService service = this.radio.audioCacheService;
      }

      Boolean changed = new Boolean(cacheChanged);
      return changed;
    }

    /**
     * True when the cache service maps the stored path to a file that exists; a null or empty path
     * gives false.
     */
    private boolean isCachedFile(Radio40412 radio, String audioFile) {
      boolean cached = false;
      if (radio.audioCacheService != null && audioFile != null && audioFile.length() > 0) {
        String cachePath = radio.audioCacheService.getItemPath(audioFile);
        File checkFile = new File(cachePath);
        if (checkFile.exists()) {
          cached = true;
        }
      }

      return cached;
    }

    @Override
    protected void onPostExecute(Boolean cacheChanged) {
      // A cancelled run or an unchanged cache leaves the list as it is.
      if (!this.isCancelled() && cacheChanged.booleanValue() && this.radio.recyclerView != null) {
        RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Mirrors audio service broadcasts into the title, time text, buttons and blinking, ignoring all
   * of them while the service holds another playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (Radio40412.this.isPlayingThisPlaylist()) {
        String text;
        if ("com.mivorio.dev28487.app291093.broadcast.STATE_CHANGED".equals(action)) {
          text = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.STATE");
          intent.getIntExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 0);
          // The state extra is parsed with Enum.valueOf, so a name that is not a PlaybackState
          // constant throws IllegalArgumentException.
          switch (AudioService.PlaybackState.valueOf(text)) {
          case Playing:
            Radio40412.this.syncPlaybackUi();
            Radio40412.this.updatePlayPauseButtons(true);
            if (Radio40412.this.statusBlinkTimer != null && Radio40412.this.currentTimeView != null) {
              Radio40412.this.statusBlinkTimer.stop();
              Radio40412.this.currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            Radio40412.this.updatePlayPauseButtons(false);
            if (Radio40412.this.statusBlinkTimer != null) {
              Radio40412.this.statusBlinkTimer.start();
            }
            break;
          case Stopped:
            // Stopping resets the seek bar and time to zero and stops the blinking; the title is
            // cleared unless it already shows no_track.
            if (Radio40412.this.seekBar == null) {
              Radio40412.this.seekBar = (SeekBar) Radio40412.this.findViewById(R.id.seekbar);
            }

            if (Radio40412.this.seekBar != null) {
              Radio40412.this.seekBar.setProgress(0);
            }

            Radio40412.this.setTimeText("0:00");
            Radio40412.this.updatePlayPauseButtons(false);
            if (Radio40412.this.statusBlinkTimer != null && Radio40412.this.currentTimeView != null) {
              Radio40412.this.statusBlinkTimer.stop();
              Radio40412.this.currentTimeView.setVisibility(View.VISIBLE);
            }

            if (Radio40412.this.statusText != null && !Radio40412.this.statusText.equals(Radio40412.this.getString(R.string.no_track))) {
              Radio40412.this.setTrackTitle("");
            }
            break;
          // Preparing shows the pause button early and resets progress, so the controls look
          // active while the stream starts.
          case Preparing:
            if (Radio40412.this.audioService != null) {
              Radio40412.this.setTrackTitle(Radio40412.this.audioService.getNowPlayingText());
            }

            Radio40412.this.updatePlayPauseButtons(true);
            if (Radio40412.this.statusBlinkTimer != null && Radio40412.this.currentTimeView != null) {
              Radio40412.this.statusBlinkTimer.stop();
              Radio40412.this.currentTimeView.setVisibility(View.VISIBLE);
            }

            if (Radio40412.this.seekBar != null) {
              Radio40412.this.seekBar.setProgress(0);
            }

            Radio40412.this.setTimeText("0:00");
            break;
          default:
            break;
          }

          // The list is redrawn after every state change.
          RecyclerView.Adapter adapter = Radio40412.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          String timeText1;
          // The seek position is formatted with TimeFormatter the same way progressUpdater formats
          // the service position.
          if ("com.mivorio.dev28487.app291093.broadcast.POSITION_CHANGED".equals(action)) {
            if (Radio40412.this.seekBar != null) {
              int seekPosition = intent.getIntExtra("com.mivorio.dev28487.app291093.extra.SEEK_POSITION", 0);
              Radio40412.this.seekBar.setProgress(seekPosition);
              timeText1 = TimeFormatter.format(seekPosition);
              Radio40412.this.setTimeText(timeText1);
            } else {
              int seekPosition = intent.getIntExtra("com.mivorio.dev28487.app291093.extra.SEEK_POSITION", 0);
              timeText1 = TimeFormatter.format(seekPosition);
              Radio40412.this.setTimeText(timeText1);
            }
          } else if ("com.mivorio.dev28487.app291093.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            text = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.NOW_PLAYING_TEXT");
            // An empty text becomes no_track; while the service is stopped, a new text is blanked
            // whenever the current title is something other than no_track.
            if (text == null || text.length() == 0) {
              text = Radio40412.this.getString(R.string.no_track);
            } else if (Radio40412.this.audioService != null && Radio40412.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
              if (Radio40412.this.statusText != null && !Radio40412.this.statusText.equals(Radio40412.this.getString(R.string.no_track))) {
                text = "";
              }
            }

            Radio40412.this.setTrackTitle(text);
          } else if (!"com.mivorio.dev28487.app291093.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev28487.app291093.broadcast.ERROR".equals(action)) {
            text = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.ERROR_MESSAGE");
            if (text != null) {
              Radio40412.this.setTrackTitle(text);
            }
          }
        }
      }

    }
  }

  /**
   * Adopts playlists that the manager service loaded or expanded, falls back to expansion when
   * loading fails and hides the spinner when an expansion ends or fails.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String target;
      boolean wasPlaying;
      if ("com.mivorio.dev28487.app291093.Radio40412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the swap: true when the service has no playlist or holds the same list as
        // the old one, so it keeps getting the new list.
        wasPlaying = Radio40412.this.audioService != null && (Radio40412.this.audioService.getPlaylist() == null || Radio40412.this.audioService.getPlaylist().isSamePlaylist(Radio40412.this.playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Read before this.playlist is replaced, so the new list keeps the old list's shuffle
        // mode; repeat is reset to OFF.
        Playlist.ShuffleMode shuffleMode = Radio40412.this.getShuffleMode();
        Playlist newPlaylist = Radio40412_PlaylistManager.getPlaylist();
        if (newPlaylist != null) {
          Radio40412.this.playlist = newPlaylist;
          Radio40412.this.playlist.repeatMode = repeatMode;
          Radio40412.this.playlist.shuffleMode = shuffleMode;
          Radio40412.this.syncServicePlaylist(Radio40412.this.playlist);
          Radio40412.this.refreshPlaylistView();
          // A loaded list is saved again at once, which stores the playlist as changed above.
          Radio40412.this.savePlaylist();
          if (wasPlaying) {
            Radio40412.this.audioService.setPlaylist(Radio40412.this.playlist);
            Radio40412.this.audioService.playerType = 3;
          }

          Radio40412.this.syncPlaybackUi();
          if (Radio40412.this.audioService != null && Radio40412.this.isPlayingThisPlaylist() && Radio40412.this.audioService
                  .getState() == AudioService.PlaybackState.Paused) {
            if (Radio40412.this.statusBlinkTimer != null) {
              Radio40412.this.statusBlinkTimer.start();
            }
          }
        }

      } else if ("com.mivorio.dev28487.app291093.Radio40412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Radio40412.this.expandPlaylist();
      } else if ("com.mivorio.dev28487.app291093.Radio40412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same adoption as for a loaded list but without the save, since expandPlaylist asked the
        // manager to save after expanding.
        wasPlaying = Radio40412.this.audioService != null && (Radio40412.this.audioService.getPlaylist() == null || Radio40412.this.audioService.getPlaylist().isSamePlaylist(Radio40412.this.playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio40412.this.getShuffleMode();
        Playlist newPlaylist = Radio40412_PlaylistManager.getPlaylist();
        if (newPlaylist != null) {
          Radio40412.this.playlist = newPlaylist;
          Radio40412.this.playlist.repeatMode = repeatMode;
          Radio40412.this.playlist.shuffleMode = shuffleMode;
          Radio40412.this.syncServicePlaylist(Radio40412.this.playlist);
          Radio40412.this.refreshPlaylistView();
          if (wasPlaying) {
            Radio40412.this.audioService.setPlaylist(Radio40412.this.playlist);
            Radio40412.this.audioService.playerType = 3;
          }
        }

        Radio40412.this.hideRefreshAnimation();
      } else if (!"com.mivorio.dev28487.app291093.Radio40412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Only ERROR_EXPANDING changes the UI, by hiding the spinner; save and load errors are
        // ignored.
        if ("com.mivorio.dev28487.app291093.Radio40412.PlaylistManager.broadcast.ERROR".equals(action)) {
          target = intent.getStringExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.STATUS");
          if (target != null) {
            PlaylistStatus status = PlaylistStatus.valueOf(target);
            switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              Radio40412.this.hideRefreshAnimation();
              return;
            default:
              return;
            }
          }
        }

      }
    }
  }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; the body
   * only compares the action and shows nothing.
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
}
