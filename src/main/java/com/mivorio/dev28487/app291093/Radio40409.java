/*
 * Lists an audio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * while a bound AudioCacheService and a background CacheSyncTask keep each row's cache state in
 * line with storage and playback. The playlist is built from resource arrays or is loaded,
 * expanded and saved by Radio40409_PlaylistManager, whose results come back as local broadcasts,
 * and playback broadcasts update the title, time, seek bar and buttons. The playlist, audioService
 * and the bound flags are shared by these paths, and onStart binds and registers what onStop
 * releases. Context menu actions fetch track info, share, manage cache downloads and set sounds
 * after permission prompts.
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
 * The activity is its own click listener for the control buttons and its own track click and track
 * menu listener, which is why updateRecyclerView builds the AudioListAdapter with this activity
 * passed three times.
 */
public class Radio40409 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * One static helper is shared by all instances, and isParentReachable asks it whether the
     * parent can be reached for the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentResolver = new MivorioActivity.ActivityHelper();
    private int toolbarBackgroundColor;
    private String statusText;
    /**
     * Set only when the player service connects and cleared in onDestroy. The bind is
     * asynchronous, so nearly every method checks it for null, and a control press before the
     * connection arrives does nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service's connection and its disconnection or onStop; onStart binds
     * the cache service again only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Set on connection and used by CacheSyncTask and the cache context actions; where it is null
     * those actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is started on every cache service connection and cancelled and dropped in onStop,
     * so at most one stored task is live per start.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; saved only while the dialog shows and applied by a
     * posted scrollTo when the description section is filled.
     */
    int trackInfoScrollY;
    /**
     * The track info texts are written by fillTrackInfo, saved in onSaveInstanceState and restored
     * in onCreate, so dialog 2 can be refilled after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Group 6 of the context menu sets it before showing dialog
     * 3; a non-null value restored in onCreate means a fetch was running.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo drops it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewTrackInfoHtml; a live stream whose uri equals it gets no fetch and is
     * shown with empty metadata. Being volatile, a write from any thread is seen by later reads.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * True when the resource arrays describe an expandable playlist; it decides whether the
     * playlist goes through the PlaylistManager for loading, saving and refreshing after a
     * restart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays as soon as both the service and the playlist are ready;
     * every path that plays it clears it again.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu applies it, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists set
     * it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to show; both dialog buttons reset it, and
     * onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader cacheStatusListener;
    /**
     * View references are looked up lazily by the methods that use them. The seek bar is looked up
     * only in resetSeekBar, and onStop drops it and the title view so they are found again later.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 marks an unresolved value; onCreate resolves it once, and it is later passed to
     * AppNameResolver.getAppName for share texts.
     */
    int themeColor = -1;
    /**
     * A sound request kept across the write settings screen and permission dialogs: the request
     * code is 1, 2 or 3 and the index is a playlist position, both -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, which changes only its text before
     * showing it again.
     */
    private Toast toast = null;
    /**
     * Both colors start equal and are replaced by applyThemeColor in onCreate and when the toolbar
     * swatch is ready.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
     * serviceBindRequested keeps onStart from binding again while a bind is in flight, and onStop
     * resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the context menu entries: the three sound entries start off and sharing starts
     * on, and onContextItemSelected checks the same switches again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Toggled by the blinker on each tick to flip the time view between visible and hidden.
     */
    private boolean timeHidden = false;
    /**
     * Created with the activity, so it is bound to the main thread's looper and runnables posted
     * to it, such as the track info display, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate when a default display is found; stays -1 otherwise.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
     * consumed once, either on service connection or in updateRecyclerView.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles the player service binding: it stores the service, refreshes the controls and then
     * reconciles the activity's playlist with the one the service holds before any requested auto
     * play.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service instance is taken from its
            // serviceRef; the cast assumes the binder comes from AudioService.
            Radio40409.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio40409.this.serviceBound = true;
            Radio40409.this.updatePlaybackUi();
            // A paused track of this playlist starts the time display blinking, as the Paused
            // broadcast would.
            if (Radio40409.this.audioService != null && Radio40409.this.isPlaylistPlaying() && Radio40409.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio40409.this.startTimeBlink();
            }
            // Reconciling needs both a playlist and a service; if the playlist is still loading,
            // PlaylistManagerReceiver hands it to the service when it arrives.
            if (Radio40409.this.playlist != null && Radio40409.this.audioService != null) {
                Playlist servicePlaylist = Radio40409.this.audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it unless it is the same playlist
                // as ours; a service with none or an empty one receives ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio40409.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // The activity adopts the service's instance, so current index and
                        // playback state are shared, and the adapter is pointed at it so rows
                        // reflect the service's position.
                        Radio40409.this.playlist = servicePlaylist;
                        Radio40409.this.audioService.playerType = 3;
                        Radio40409.this.audioService.setAutoResume(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) Radio40409.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Handing over our playlist here lets the first play press reach the service
                    // without another setPlaylist.
                    Radio40409.this.audioService.setPlaylist(Radio40409.this.playlist);
                    Radio40409.this.audioService.playerType = 3;
                    Radio40409.this.audioService.setAutoResume(false);
                }
                // An explicit track from the intent wins over autoPlayPending; both are cleared so
                // the track plays only once, and the early return skips the pending first-track
                // play.
                if (Radio40409.this.autoPlayTrack >= 0) {
                    Radio40409.this.playTrack(Radio40409.this.autoPlayTrack);
                    Radio40409.this.autoPlayTrack = -1;
                    Radio40409.this.autoPlayPending = false;
                    return;
                }
                // Reached only without an explicit track; plays track 0 when a pending auto play
                // was requested.
                if (Radio40409.this.autoPlayPending) {
                    Radio40409.this.playTrack(0);
                    Radio40409.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old instance until
            // onDestroy.
            Radio40409.this.serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding: it stores the service, prepares its files and starts a
     * CacheSyncTask to bring row states in line with storage.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio40409.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio40409.this.cacheServiceBound = true;
            // switchFile runs before preload and both run before the sync task starts, so the task
            // reads the cache service after those two calls.
            Radio40409.this.audioCacheService.switchFile("audio_cache.dat");
            Radio40409.this.audioCacheService.preload("Radio40409_cache.dat");
            // A task is made per connection; onStop cancels the stored one.
            Radio40409.this.cacheSyncTask = new CacheSyncTask(Radio40409.this);
            Radio40409.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the bound flag lets the next onStart bind the cache service again.
            Radio40409.this.cacheServiceBound = false;
            Radio40409.this.cacheStatusListener = null;
        }
    };

    // Toggles the elapsed time display on and off while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Radio40409.this.timeCurrentView != null) {
                Radio40409.this.timeCurrentView.setVisibility(Radio40409.this.timeHidden ? 0 : 4);
                Radio40409.this.timeHidden = !Radio40409.this.timeHidden;
            }
        }
    });

    /**
     * Refreshes the time text, and the seek bar when known, then reposts itself after 1000 ms
     * while the service reports playing, so the loop ends on its own when playback stops;
     * updatePlaybackUi starts it again.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            // Without a connected service nothing is shown and the loop is not reposted.
            if (Radio40409.this.audioService != null) {
                // The seek bar field is set only by resetSeekBar, so until that has run the
                // text-only branch further down is taken.
                if (Radio40409.this.seekBar != null) {
                    int position = Radio40409.this.audioService.getPosition();
                    // A position of -1 means no position is known; the text then reads "0:00".
                    if (position != -1) {
                        Radio40409.this.seekBar.setProgress(position);
                        Radio40409.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio40409.this.seekBar.setProgress(position);
                        Radio40409.this.setTimeText("0:00");
                    }
                    // The post goes through the seek bar here and through the time view in the
                    // text-only branch, so the next tick runs on the UI thread either way.
                    if (Radio40409.this.audioService.isPlaying()) {
                        Radio40409.this.seekBar.postDelayed(Radio40409.this.positionUpdater, 1000L);
                    }
                    return;
                }
                // Text-only branch: same position rule as above, but only the time view is
                // updated.
                int position = Radio40409.this.audioService.getPosition();
                if (position != -1) {
                    Radio40409.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio40409.this.setTimeText("0:00");
                }
                if (Radio40409.this.audioService.isPlaying()) {
                    Radio40409.this.timeCurrentView.postDelayed(Radio40409.this.positionUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Plays the tapped row and logs a play event; negative positions, such as a row that no longer
     * has an adapter position, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio40409");
    }

    /**
     * Builds a track's context menu with the row position as every item id, so
     * onContextItemSelected can read the track index from the id and the action from the group id:
     * 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                // Track info is offered only for an item that exists; a missing item gets the
                // generic header and only the remaining entries.
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setTrackAsSound.
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the listening_to text for sharing: the title with any artist, album and year in
     * brackets, the uri after it for remote items, or the uri alone when there is no title; a null
     * item gives listening_to with an empty text.
     */
    private String getListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // No title: the uri stands in as the text when it is non-empty, otherwise the text
            // stays empty.
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only present parts are listed, separated by ", ". For title "Song", artist "A",
                // no album and year "1999" this gives "Song (A, 1999)"; with no artist, album or
                // year no brackets are added.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Remote items append their uri after a space, so "Song (A, 1999)" becomes "Song
                // (A, 1999) " followed by the uri; local items use the title alone.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Receives the PlaylistManager's local broadcasts: a loaded or expanded playlist replaces the
     * activity's one and is passed on to the service, a failed load triggers an expand from
     * resources, and an expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasSame;
            String action = intent.getAction();
            if ("com.mivorio.dev28487.app291093.Radio40409.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when a service exists and has no
                // playlist or is playing this one, so only then is the service switched to the new
                // playlist below.
                wasSame = Radio40409.this.audioService != null && (Radio40409.this.audioService.getPlaylist() == null || Radio40409.this.audioService.getPlaylist().isSamePlaylist(Radio40409.this.playlist));
                // Repeat is always reset to OFF, while the shuffle mode is read before the
                // replacement, so it comes from the previous playlist, or the service, or
                // SEQUENTIAL.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio40409.this.getPlaylistMode();
                // The loaded playlist is read from a static slot on the manager class; when it is
                // null nothing changes.
                Playlist loadedPlaylist = Radio40409_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio40409.this.playlist = loadedPlaylist;
                    Radio40409.this.playlist.repeatMode = repeatMode;
                    Radio40409.this.playlist.shuffleMode = shuffleMode;
                    // The service's position is moved to the new playlist before the list is
                    // redrawn, so the highlighted row matches what plays.
                    Radio40409.this.syncPlayerPlaylist(Radio40409.this.playlist);
                    Radio40409.this.updateRecyclerView();
                    // The loaded playlist is written back through the manager right away.
                    Radio40409.this.savePlaylist();
                    // The service gets the new playlist only when it had none or was playing this
                    // one, leaving another screen's playback alone.
                    if (wasSame) {
                        Radio40409.this.audioService.setPlaylist(Radio40409.this.playlist);
                        Radio40409.this.audioService.playerType = 3;
                    }
                    Radio40409.this.updatePlaybackUi();
                    if (Radio40409.this.audioService != null && Radio40409.this.isPlaylistPlaying() && Radio40409.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio40409.this.startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev28487.app291093.Radio40409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load, for example a saved file older than the max age passed to
                // loadPlaylist, falls back to expanding from the resource arrays.
                Radio40409.this.refreshPlaylist();
            } else if ("com.mivorio.dev28487.app291093.Radio40409.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded playlist, but without saving; refreshPlaylist
                // already asks the manager to save after expanding.
                wasSame = Radio40409.this.audioService != null && (Radio40409.this.audioService.getPlaylist() == null || Radio40409.this.audioService.getPlaylist().isSamePlaylist(Radio40409.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio40409.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio40409_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio40409.this.playlist = loadedPlaylist;
                    Radio40409.this.playlist.repeatMode = repeatMode;
                    Radio40409.this.playlist.shuffleMode = shuffleMode;
                    Radio40409.this.syncPlayerPlaylist(Radio40409.this.playlist);
                    Radio40409.this.updateRecyclerView();
                    if (wasSame) {
                        Radio40409.this.audioService.setPlaylist(Radio40409.this.playlist);
                        Radio40409.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the expanded playlist was null.
                Radio40409.this.stopRefreshProgress();
            } else if (!"com.mivorio.dev28487.app291093.Radio40409.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev28487.app291093.Radio40409.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not a
                    // PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Radio40409.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls, and ignores all of them unless the service
     * plays this activity's playlist, so another playlist's playback does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio40409.this.isPlaylistPlaying()) {
                if ("com.mivorio.dev28487.app291093.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; valueOf throws for a null or
                    // unknown one.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is preparing: its title is shown, the pause button replaces
                        // play, blinking stops, and time and seek bar go back to the start.
                        case Preparing:
                            if (Radio40409.this.audioService != null) {
                                Radio40409.this.setTrackTitle(Radio40409.this.audioService.getNowPlayingText());
                            }
                            Radio40409.this.updatePlayPauseButtons(true);
                            Radio40409.this.stopTimeBlink();
                            if (Radio40409.this.seekBar != null) {
                                Radio40409.this.seekBar.setProgress(0);
                            }
                            Radio40409.this.setTimeText("0:00");
                            break;
                        // Playing refreshes title, time and the position loop through
                        // updatePlaybackUi before fixing the buttons.
                        case Playing:
                            Radio40409.this.updatePlaybackUi();
                            Radio40409.this.updatePlayPauseButtons(true);
                            Radio40409.this.stopTimeBlink();
                            break;
                        // Paused shows play again and blinks the time until playback resumes or
                        // stops.
                        case Paused:
                            Radio40409.this.updatePlayPauseButtons(false);
                            Radio40409.this.startTimeBlink();
                            break;
                        // Stopped resets position and buttons; the title is cleared unless it
                        // already shows the no_track text.
                        case Stopped:
                            Radio40409.this.resetSeekBar();
                            Radio40409.this.updatePlayPauseButtons(false);
                            Radio40409.this.stopTimeBlink();
                            if (Radio40409.this.statusText != null && !Radio40409.this.statusText.equals(Radio40409.this.getString(R.string.no_track))) {
                                Radio40409.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so the adapter can mark the current
                    // track's new state.
                    RecyclerView.Adapter adapter = Radio40409.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else if ("com.mivorio.dev28487.app291093.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio40409.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev28487.app291093.extra.SEEK_POSITION", 0);
                        Radio40409.this.seekBar.setProgress(position);
                        Radio40409.this.setTimeText(TimeFormatter.format(position));
                        return;
                    }
                    Radio40409.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev28487.app291093.extra.SEEK_POSITION", 0)));
                } else if ("com.mivorio.dev28487.app291093.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track; a non-empty text arriving after a
                    // stop is blanked, unless no_track is already showing.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Radio40409.this.getString(R.string.no_track);
                    } else if (Radio40409.this.audioService != null && Radio40409.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio40409.this.statusText != null && !Radio40409.this.statusText.equals(Radio40409.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Radio40409.this.setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev28487.app291093.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev28487.app291093.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title; a missing message leaves the title as
                    // it was.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio40409.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on
     * storage and, when the player is connected, with what it is playing; onPostExecute redraws
     * the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio40409 activity;

        CacheSyncTask(Radio40409 radio40409) {
            this.activity = radio40409;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is the changed flag; a cancelled task or an unchanged pass leaves the list as
         * it is.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            if (!isCancelled() && bool.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs off the UI thread and reads the activity's playlist and both services directly.
         * Without a playlist or a cache service nothing is checked and false is returned.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Both checks are taken once per pass, so items later in the loop see the same
                // storage and network state even if it changes during the pass.
                boolean canUseCache = NetworkState.isStorageReady();
                boolean canDownload = NetworkState.isOnline();
                // With a connected player the pass also updates playing states; without one, only
                // the stored-file checks further down run.
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // The current item is only meaningful when the player holds this playlist;
                    // otherwise AudioItem.empty() is compared, so no item counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // Each iteration checks isCancelled, so cancelling in onStop ends the loop
                    // after the current item.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only items with a cache entry are checked; an item without one can
                            // still get a playing state below.
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A pinned entry whose file is gone, or whose storage is not
                                // ready, loses its pin.
                                if (cacheItem.pinned) {
                                    if (!(canUseCache && this.activity.isCachedFileAvailable(cacheItem.path))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned downloaded entry is pinned when its file exists,
                                    // otherwise reset to NONE; either way the list changed.
                                    if (canUseCache && this.activity.isCachedFileAvailable(cacheItem.path)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the entry fetched before the updates
                                // above, so a downloaded entry just reset to NONE still reads as
                                // DOWNLOADED here.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only while online, and only for
                                // downloadable items that are not live streams.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // An entry left as playing or streaming, but not the player's
                                    // current item, is reset to STOPPED.
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current item takes its state from the player: streaming
                            // or playing while it plays, paused while paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // Neither playing nor paused: the entry is left unchanged and
                                    // the changed flag is not set for it.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Player not connected: only the pin and file checks run, with the same rules
                    // as in the branch above.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A pinned entry with its file present is skipped without marking
                                // a change.
                                if (cacheItem.pinned) {
                                    if (canUseCache && this.activity.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    // Unpinned entries other than DOWNLOADED are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canUseCache && this.activity.isCachedFileAvailable(cacheItem.path)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper whether the parent screen can be reached for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio40409_activity_title);
    }

    /**
     * Reports telephony as present when the TelephonyManager is unavailable, so only a device that
     * reports PHONE_TYPE_NONE counts as having none; the ringtone menu entry and setTrackAsSound
     * use this check.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the controls and list, restores the saved state, and then either waits for a load
     * already in progress, starts a load for an expandable playlist, or builds the playlist from
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for registering and unregistering the three receivers in onStart and onStop.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio40409_activity_title);
        // The controls stub is filled with the radio_controls layout; the stub is hidden if
        // inflation returns nothing.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps its own id. The stub is replaced, so
            // later lookups of R.id.music_controls, as in onToolbarSwatchReady, find the controls
            // only if radio_controls gives its root that id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when unset and get listeners only when found, so a layout
        // without one of them does not fail here.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The list view must exist in audio_main; setHasFixedSize tells RecyclerView that adapter
        // changes do not alter its own size.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved only once; -1 is the unresolved marker.
        if (this.themeColor == -1) {
            this.themeColor = AppNameResolver.resolveId(this);
        }
        // True when the saved state holds a fetch in progress; together with showingTrackInfo it
        // sets the max age of the playlist load below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // The keys read here match those written in onSaveInstanceState.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the status text into the title shows the last text without waiting for a
            // broadcast.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // The refresh spinner flag and the expandable flags come back so the options menu and
            // the next load behave as before.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create, so a pending first-track play is never carried over from an
        // earlier instance.
        this.autoPlayPending = false;
        // A load or expand already in progress, for example across a rotation, is not requested
        // again, and its result still arrives by broadcast. Without a saved state the expandable
        // flags are not restored, so they are recomputed here.
        if (Radio40409_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio40409_track_types, R.array.Radio40409_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // The spinner is shown only while expanding, not during a plain load.
            if (Radio40409_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        } else {
            // No load in progress: the resource arrays decide how the playlist is obtained.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio40409_track_types, R.array.Radio40409_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is 24 hours; it is passed as the load's MAX_AGE_MILLISECS extra.
                long j = 86400000;
                // A track info dialog that was showing, or a fetch that was pending, sets the max
                // age to 0.
                if (this.showingTrackInfo || gettingTrackInfo) {
                    j = 0;
                }
                loadPlaylist(j);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // without the PlaylistManager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio40409/radio_playlist_291093_28487_40409";
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Radio40409_track_files, R.array.Radio40409_track_titles, R.array.Radio40409_track_descriptions, R.array.Radio40409_track_types);
                loadedBuilder.addMode = Playlist.AddMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getPlaylistMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the activity's class name, the same as in refreshPlaylist, so both
                // builds carry the same id.
                loadedBuilder.id = getClass().getName();
                this.playlist = loadedBuilder.build();
                updateRecyclerView();
            }
        }
        setVolumeControlStream(3);
        // Loads an ad into the contentAdLayout container; onDelayedAdLoad does the same.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is recorded only when a default display is available.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColor take the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Picks the shuffle mode in order: the activity's playlist, then the service's mode, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        return this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Starts an expand of the resource arrays in the PlaylistManager, which also saves the result,
     * and shows the refresh spinner; the playlist arrives later with the PLAYLIST_EXPANDED
     * broadcast.
     */
    private void refreshPlaylist() {
        // Built with the application context so the request does not hold on to this activity.
        Intent intent = new Intent("com.mivorio.dev28487.app291093.Radio40409.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio40409_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio40409/radio_playlist_291093_28487_40409";
        builder.addMode = Playlist.AddMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // An empty playlist with this screen's name, id and modes is staged in the manager before
        // the service is started.
        Radio40409_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40409_track_files);
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40409_track_titles);
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40409_track_descriptions);
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40409_track_types);
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", "Radio40409_playlist.json");
        // The expanded playlist is saved to the JSON file named above.
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshProgress();
    }

    /**
     * Asks the PlaylistManager to load the saved JSON playlist; the result comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expand.
     */
    private void loadPlaylist(long j) {
        Intent intent = new Intent("com.mivorio.dev28487.app291093.Radio40409.PlaylistManager.action.LOAD", null, this, Radio40409_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", "Radio40409_playlist.json");
        // The age limit in milliseconds; onCreate passes 24 hours or 0, and onRestart passes 24
        // hours.
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * Saves the activity's playlist to the JSON file through the PlaylistManager.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev28487.app291093.Radio40409.PlaylistManager.action.SAVE", null, this, Radio40409_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", "Radio40409_playlist.json");
        // The playlist is staged in the manager's static slot before the save is started.
        Radio40409_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its playback state name and
     * current index in this activity's preferences; updateRecyclerView scrolls back to the stored
     * row.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so the top row is stored instead.
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Attaches or updates the adapter for the current playlist, scrolls to the stored row, and
     * then performs any requested auto play once the service is connected.
     */
    private void updateRecyclerView() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only switch its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio40409));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        // The stored row, 0 when none is stored, is restored on every update.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto play waits for both playlist and service; otherwise the flags stay set for
        // onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on another playlist; a service that is playing, or paused on this
                // playlist, is left as it is.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    playTrack(this.autoPlayTrack);
                }
                // The intent's track is consumed even if playback was not started.
                this.autoPlayTrack = -1;
            } else {
                // Without a pending first-track play there is nothing more to do.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * True when the service holds this activity's playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Shared preferences file for the repeat and shuffle modes, opened in private mode.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev28487.app291093.AudioActivity", 0);
    }

    /**
     * Colors the control buttons, the title and the time text. -1 reads the text color from the
     * toolbar theme and keeps the current one if no theme resolves; any other value is used as
     * given. The accent color is derived from the same theme and falls back to the text color.
     */
    private void applyThemeColor(int i) {
        if (i == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
            }
        } else {
            this.textColor = i;
        }
        // The accent starts as the text color so it has a value even when no toolbar theme
        // resolves.
        this.accentColor = this.textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeResId), this.textColor);
        }
        // Each view is tinted only if it exists in the inflated controls.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.textColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before API 23 there is no runtime write settings check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Brings title, time and buttons in line with the service, but only while the service holds
     * this playlist; with another playlist, or no service, nothing changes.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlaylistPlaying()) {
            // Without a track only the time is reset.
            if (this.audioService.hasTrack()) {
                // The title is set only when the title view is unset, as after onStop or
                // playTrack; otherwise broadcasts keep it current.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                // Starts the position loop only while playing and once the time view has been
                // looked up.
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.positionUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this playlist; otherwise play shows. GONE lets the
        // visible button take the other's place.
        boolean showPause = playing && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the text even when the view is missing, so onSaveInstanceState keeps it and onCreate
     * shows it again.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the time view on first use; a layout without it makes the call do nothing.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Puts the seek bar at 0 when it exists and the time text at "0:00".
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Starts the blinker; its runnable flips the time view between visible and hidden.
     */
    private void startTimeBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stops the blinker and makes the time view visible again, since a tick may have left it
     * hidden; nothing happens before the time view is looked up.
     */
    private void stopTimeBlink() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the toolbar swatch: a background other than -1 colors the music_controls layout, and
     * the text color is passed to applyThemeColor, where -1 means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarBackgroundColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarBackgroundColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Handles the control buttons; play, pause and stop need a connected service, and prev and
     * next fall back to moving the local playlist when the service is not playing it.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands the activity's playlist to the service first, so the press
                    // switches the service to this screen's playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio40409");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service holds this playlist it moves the track; otherwise only the
                // local cursor moves and the rows are redrawn, and without a playlist a toast
                // explains why.
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing playlist
                // or repeat mode as OFF.
                Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Applies a repeat mode to the service, the playlist and the shared preferences, and shows a
     * toast only for a non-empty message; menu calls pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // Stored under REPEAT_MODE as the enum name.
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor edit = appPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        // A null or empty message skips the toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, to the service's playlist, which may be a
     * different object, and to the shared preferences under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist is updated directly, so a service playing another screen's
        // playlist also changes mode.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor edit = appPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the text in the single reused Toast; null or empty texts are ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps or removes the share item, keeps the refresh item only when a refresh action is
     * needed, and starts its spinner if one was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is captured so updateRefreshProgress and stopRefreshProgress can change
        // its action view; without it the field is null and the spinner waits.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies a spinner request made while the menu did not exist yet.
            if (this.startProgressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass's three-argument variant finishes the menu with the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Shows a progress spinner on the refresh item, or, when the item does not exist yet, records
     * that onCreateOptionsMenu should show it.
     */
    private void updateRefreshProgress() {
        boolean startWhenReady = false;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
        } else {
            startWhenReady = true;
        }
        // Cleared once the spinner is applied and set only while it waits.
        this.startProgressWhenReady = startWhenReady;
    }

    /**
     * Removes the spinner from the refresh item and drops any waiting request.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Dispatches context actions by group id, with the item id holding the track index. Group 6
     * shows track info, 1 to 4 set sounds or share, 11 to 19 are cache and playback actions, and
     * other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // -1 is no valid track index, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // A break menuSwitch in the inner switch skips the analytics event and ends at the final
        // return true; a plain break there goes to the analytics block first.
        int groupId = menuItem.getGroupId();
        if (groupId != 6) {
            menuSwitch:
            switch (groupId) {
                // Sound entries run in two steps: write settings permission first if needed, then
                // storage permission, with the request code and track kept in the pending fields
                // between steps.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                    break;
                // Shares the track's listening text as a plain text send intent; without a
                // playlist or item a toast is shown and the menu handling falls through to
                // returning true.
                case 4:
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String listeningText = getListeningText(item);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, new Object[]{AppNameResolver.getAppName(this, this.themeColor)});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        // Downloads the track with auto play: the service is given a PendingIntent
                        // that plays this index of this playlist, carries the PlaylistManager
                        // prefix and title, and holds a second PendingIntent that loads the saved
                        // playlist.
                        case 11: {
                            if (this.playlist != null) {
                                AudioItem item = this.playlist.getItem(itemId);
                                if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                                    // Two IdGenerator codes keep the play and load PendingIntents
                                    // apart, since PendingIntents that differ only in their extras
                                    // would otherwise match.
                                    int requestCode = IdGenerator.next();
                                    Playlist currentPlaylist = this.playlist;
                                    String title = item.title;
                                    Intent playIntent = new Intent("com.mivorio.dev28487.app291093.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_MANAGER_PREFIX", Radio40409_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev28487.app291093.extra.TITLE", title);
                                    }
                                    // The load intent reads the same JSON file that savePlaylist
                                    // writes.
                                    Intent createLoadIntent = Radio40409_PlaylistManager.createLoadIntent(this, "Radio40409_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), createLoadIntent, 0));
                                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (service != null) {
                                        // A bound cache service gets the download directly;
                                        // otherwise the DOWNLOAD action is started with the same
                                        // uri and PendingIntent, both then go to the analytics
                                        // block.
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.download(item.uri, false, true, service);
                                            break;
                                        }
                                        Intent downloadIntent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY_INTENT", service);
                                        startService(downloadIntent);
                                        break;
                                    }
                                    // No PendingIntent could be made, so no download is started.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            break menuSwitch;
                        }
                        // Downloads the track without auto play, directly or by starting the
                        // DOWNLOAD action; live streams and items that cannot be downloaded are
                        // ignored.
                        case 12: {
                            if (this.playlist != null) {
                                AudioItem item = this.playlist.getItem(itemId);
                                if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.startDownload(item.uri);
                                        return true;
                                    }
                                    Intent downloadIntent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    return true;
                                }
                            }
                            break menuSwitch;
                        }
                        // Cancelling a download needs a bound cache service; without one nothing
                        // happens.
                        case 13: {
                            if (this.playlist != null && this.audioCacheService != null) {
                                AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    this.audioCacheService.cancelDownload(item.uri);
                                    return true;
                                }
                            }
                            break menuSwitch;
                        }
                        // Both groups play the track and then log a play event.
                        case 14:
                        case 15:
                            playTrack(itemId);
                            break;
                        // Pause and stop act only when the track is the current one of the
                        // playlist the service holds.
                        case 16:
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoResume(false);
                                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            break menuSwitch;
                        case 17:
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoResume(false);
                                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            break menuSwitch;
                        // Resets the track's stored progress to 0, first stopping playback if it
                        // is the current track of the service's playlist; without a cache service
                        // only the playback is stopped.
                        case 18: {
                            if (this.audioService != null && this.playlist != null) {
                                boolean changed = false;
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoResume(false);
                                    this.audioService.stopPlayback();
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                    }
                                    changed = true;
                                } else if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                    changed = true;
                                }
                                // Rows are redrawn so the reset progress shows.
                                if (changed) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break menuSwitch;
                        }
                        // Deletes the cached file directly or through the DELETE action.
                        case 19: {
                            if (this.playlist != null) {
                                AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.deleteItem(item.uri);
                                        return true;
                                    }
                                    Intent deleteIntent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", item.uri);
                                    startService(deleteIntent);
                                    return true;
                                }
                            }
                            break menuSwitch;
                        }
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
                    // Reached only after a plain break of the inner switch, that is after a
                    // download with auto play started or after group 14 or 15 played a track.
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio40409");
                    return true;
            }
        } else if (this.playlist != null) {
            // Track info: the item is remembered and the progress dialog is shown; its
            // onPrepareDialog starts the fetch.
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
                item.source.isLiveStream();
                this.pendingTrackItem = item;
                showDialog(3);
            }
        }
        // Every group handled here returns true, including those that changed nothing.
        return true;
    }

    /**
     * Makes the track current in the playlist and, when the adapter has that row and the service
     * is connected, gives the service this playlist and starts playing the index.
     */
    private void playTrack(int i) {
        if (this.playlist != null) {
            // The index is set even when playback cannot start, so the list still marks the chosen
            // row.
            this.playlist.setCurrentIndex(i);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        // The adapter's item check rejects indexes outside the list.
        if ((audioListAdapter != null ? (AudioItem) audioListAdapter.getItem(i) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the view makes updatePlaybackUi look it up again and set the title from the
            // service.
            this.trackTitleView = null;
            // A connected but unbound service, as after onServiceDisconnected, is bound again with
            // the play intent, and onServiceConnected refreshes the UI.
            if (this.serviceBound) {
                updatePlaybackUi();
            } else {
                this.serviceBindRequested = true;
                bindService(intent, this.playerServiceConnection, 1);
            }
        }
    }

    /**
     * Handles the return from the system write settings screen, request code 50, and continues a
     * pending sound request only if the permission is now granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // With the permission granted the flow goes on to the storage check; a missing request
            // or track is ignored.
            if (canWriteSettings()) {
                int soundRequest = this.pendingRequestCode;
                if (soundRequest != -1) {
                    int trackIndex = this.pendingTrackIndex;
                    if (trackIndex != -1) {
                        requestStorageThenSetSound(soundRequest, trackIndex);
                    }
                }
            } else {
                // Still not granted: the pending request is dropped.
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Saves the track info state, spinner and expandable flags and the status text under the keys
     * onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        View findViewById;
        super.onSaveInstanceState(bundle);
        // Stored only while a fetch is pending, so onCreate can tell a running fetch from none.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadTrackInfoHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll position is taken only while it shows; otherwise the last stored
        // value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null && (findViewById = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
            this.trackInfoScrollY = findViewById.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Creates dialog 2, which shows track info, and dialog 3, the progress dialog shown while info
     * is fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater from = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
                // shown.
                this.trackInfoView = from.inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so the dialog is not reopened after
                // recreation.
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Radio40409.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Radio40409.this.showingTrackInfo = false;
                    }
                }).create();
            // Indeterminate progress dialog shown while the info fetch runs.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // builds a fresh one; if no fetch is running the dialog is only dismissed.
                        if (Radio40409.this.trackInfoTask != null) {
                            Radio40409.this.trackInfoTask.cancel(true);
                            Radio40409.this.trackInfoTask = null;
                            Radio40409.this.pendingTrackItem = null;
                            Radio40409.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the track info dialog from the stored texts, or starts the fetch when the progress
     * dialog opens.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        // Dialog 2: each section's heading, divider line and text show only when its value is
        // non-empty and are GONE otherwise, so empty sections take no space.
        if (i == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable, so it runs after the
                        // text is laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio40409.this.trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (i == 3) {
            // Dialog 3: starts the fetch that suits the item; a null item posts an error toast and
            // logs an analytics action instead.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                // Live streams are fetched with StreamInfoTask unless their uri is the one
                // recorded as bad, which shows the dialog with empty metadata right away.
                if (audioItem.source.isLiveStream()) {
                    if (isNewTrackInfoHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackDownloadHandler(this, audioItem));
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                // File info for assets and other files goes through one listener bound to this
                // item.
                MetadataListener fileInfoListener = new TrackInfoHandler(this, audioItem);
                // Assets are opened through the asset manager, with the playlist folder as prefix
                // when one is set.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // Folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or empty
                        // folder uses the uri as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // openFd failed: the fetch state is cleared and a fallback for this item
                        // is posted to the handler.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio40409TrackInfoFallback(this, audioItem));
                        }
                        return;
                    }
                }
                // Other items are read by FileInfoTask from their uri.
                FileInfoTask fileInfoTask = new FileInfoTask(fileInfoListener);
                this.trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new TrackInfoToastTask(this));
            }
            Analytics.logAction("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Static entry that forwards to the private instance method, so other classes in the package
     * can reach it.
     */
    static void showTrackInfo(Radio40409 radio, AudioItem audioItem, TrackMetadata trackMetadata) {
        radio.showTrackInfo(audioItem, trackMetadata);
    }

    /** Drops the pending fetch, as showTrackInfo does first. */
    static void clearTrackInfoState(Radio40409 radio) {
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
    }

    /** The dialog's views are filled by onPrepareDialog when it shows. */
    static void populateTrackInfoViews(Radio40409 radio) {
    }

    /**
     * Resets the dialog's scroll offset to the top.
     */
    static void refreshTrackInfoDialog(Radio40409 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Shows fetched info: clears the fetch state at once, then on the handler's thread removes the
     * progress dialog, fills the texts and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        // Posting runs the dialog work on the main thread even when results arrive from a
        // background callback.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio40409.this.removeDialog(3);
                    Radio40409.this.fillTrackInfo(audioItem, trackMetadata);
                    Radio40409.this.trackInfoScrollY = 0;
                    // The flag is set before showDialog because onPrepareDialog fills the views
                    // only while it is true.
                    Radio40409.this.showingTrackInfo = true;
                    Radio40409.this.showDialog(2);
                    // The logged label depends on whether the uri is still different from the last
                    // recorded bad uri.
                    Analytics.logAction("Radio", "Show Track Info", Radio40409.this.isNewTrackInfoHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the stored dialog texts from an item and its metadata: the title, a stream status
     * block, and the item's description, while artist, album and year are always cleared so those
     * sections stay hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
        String shoutcastText;
        // Metadata equal by reference to TrackMetadata.empty() is treated like null: title only
        // and no stream block.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty metadata description is added after the title with a blank line between
            // them; otherwise the title stands alone.
            this.trackInfoTitle = trackMetadata.getDescription().length() > 0 ? audioItem.title + separator + separator + trackMetadata.getDescription() : audioItem.title;
            StringBuilder sb = new StringBuilder();
            // The stream block lists online status, current and unique listeners, peak, maximum
            // and bitrate, one per line, using the formats from the string resources.
            sb.append(getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(separator);
            sb.append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)}));
            sb.append(separator);
            sb.append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackMetadata.peakListeners)}));
            sb.append(separator);
            sb.append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackMetadata.maxListeners)}));
            sb.append(separator);
            sb.append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackMetadata.bitrate)}));
            shoutcastText = sb.toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * True for any non-null uri that differs from the last recorded bad uri; null gives false.
     */
    private boolean isNewTrackInfoHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadTrackInfoHtml);
    }

    /**
     * Checks that a cache entry's file exists at the path the cache service gives for it; without
     * a cache service or with a null or empty name it is false. CacheSyncTask calls this off the
     * UI thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    // Moves the playback position over to the reloaded playlist before handing it to the service
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over.
        if (this.audioService != null && newPlaylist != null) {
            // A service without a playlist simply receives the new one, with no position carried
            // over.
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                // When the service already holds the activity's current playlist, the index is not
                // searched and only the playback state is copied.
                if (!currentPlaylist.isSameAs(this.playlist)) {
                    // The service plays an unrelated playlist: it keeps its own and is not
                    // switched.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept when it points at the item the service
                    // is playing.
                    int index = currentPlaylist.getCurrentIndex();
                    // Otherwise the service's current item is searched in the new playlist, first
                    // as an item and then by uri; a missing item leaves -1.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the new playlist, such as -1, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied whenever the service had a playlist.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Marks the service as playing this screen's playlist after the handover.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Sets a track as a sound once storage permission is granted: at once if already granted,
     * after a rationale dialog if Android asks for one, or by a direct permission request
     * otherwise.
     */
    private void requestStorageThenSetSound(int soundRequest, int trackIndex) {
        this.pendingRequestCode = soundRequest;
        this.pendingTrackIndex = trackIndex;
        // 0 is PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            // Request codes 1, 2 and 3 map to sound types 1, 2 and 4, which getSoundTypeName names
            // ringtone, notification sound and alarm sound.
            switch (soundRequest) {
                case 1:
                    setTrackAsSound(trackIndex, 1);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, 2);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // Done at once, so nothing stays pending.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // The rationale dialog leaves the request pending until the user answers.
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // -2 is the negative button and -1 the positive one; anything but positive
                    // drops the request.
                    if (i == -2) {
                        Radio40409.this.pendingRequestCode = -1;
                        Radio40409.this.pendingTrackIndex = -1;
                    } else if (i != -1) {
                        Radio40409.this.pendingRequestCode = -1;
                        Radio40409.this.pendingTrackIndex = -1;
                    } else {
                        // The pending request code doubles as the permission request code, so
                        // onRequestPermissionsResult can map it back to a sound type.
                        ActivityCompat.requestPermissions(Radio40409.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio40409.this.pendingRequestCode);
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    Radio40409.this.pendingRequestCode = -1;
                    Radio40409.this.pendingTrackIndex = -1;
                }
            });
        } else {
            // Asking without a rationale uses the sound request code directly as the permission
            // request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundRequest);
        }
    }

    /**
     * Completes the storage permission request: a grant for code 1, 2 or 3 sets the pending track
     * as the matching sound type 1, 2 or 4, and any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        switch (i) {
            case 1:
                // An empty result array, as when the request is interrupted, counts as not
                // granted.
                if (iArr.length > 0 && iArr[0] == 0) {
                    setTrackAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setTrackAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setTrackAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        // The pending request is cleared whatever the outcome.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Starts SetRingtoneService for one track, after checking that external storage is mounted,
     * the index is valid, the track is not a live stream, and, for a ringtone, that the device has
     * telephony.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        // Without mounted storage a toast names the sound type that could not be set.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                // Invalid indexes, including -1, give a null item and the error toast.
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == 1) {
                        // Sound type 1 is the ringtone, which needs telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the sound type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the user to allow writing system settings; on OK the system screen for this package
     * opens with request code 50, and onActivityResult resumes the pending request.
     */
    private void requestWriteSettingsPermission(int soundRequest, int trackIndex) {
        this.pendingRequestCode = soundRequest;
        this.pendingTrackIndex = trackIndex;
        // Both buttons share one listener, which tells them apart by the which argument.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == -2) {
                    Radio40409.this.pendingRequestCode = -1;
                    Radio40409.this.pendingTrackIndex = -1;
                } else if (i != -1) {
                    Radio40409.this.pendingRequestCode = -1;
                    Radio40409.this.pendingTrackIndex = -1;
                } else {
                    // The settings screen is opened for this package only.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev28487.app291093"));
                    Radio40409.this.startActivityForResult(intent, 50);
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Radio40409.this.pendingRequestCode = -1;
                Radio40409.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Shows a confirm dialog whose OK and Cancel buttons both call the given click listener;
     * dismissing it calls the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int i) {
        if (i == 1) {
            return getString(R.string.ringtone);
        }
        if (i == 2) {
            return getString(R.string.notification_sound);
        }
        if (i == 4) {
            return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + i);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * When the activity comes back from being stopped, an expandable playlist is brought up to
     * date according to the manager's last status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are managed by the PlaylistManager.
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio40409_PlaylistManager.getStatus(this);
            // After an expand the playlist is expanded again; after a save the saved file is
            // loaded with a 24 hour max age; other statuses start nothing.
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds both services and registers the three local receivers that onStop releases, then
     * refreshes the controls, which stays a no-op until the player service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player mode is reloaded on every start.
        this.playerType = PodcastPreferences.getPlayerMode(this);
        // Binding is skipped while bound or while a bind is in flight, so the connection is not
        // doubled.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // Binding with the START action creates the service if needed and passes this screen's
            // player type.
            Intent intent = new Intent("com.mivorio.dev28487.app291093.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playerServiceConnection, 1);
        }
        // The cache service is bound whenever it is not bound; its connection starts the sync
        // task.
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }
        // Receivers are registered once per start and nulled in onStop, which keeps each
        // registration paired with one unregistration.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev28487.app291093.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app291093.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app291093.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app291093.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app291093.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        // Receives ringtone results and errors from SetRingtoneService.
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev28487.app291093.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        // Receives load, save, expand and error results from the PlaylistManager.
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev28487.app291093.Radio40409.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev28487.app291093.Radio40409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev28487.app291093.Radio40409.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev28487.app291093.Radio40409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev28487.app291093.Radio40409.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Stores the visible row and playlist position whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping the save while the manager is busy avoids starting a second save or expand.
        if (this.playlistExpandable && !Radio40409_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling lets the task's loop stop early and keeps its result from redrawing the list.
        CacheSyncTask cacheSyncTask2 = this.cacheSyncTask;
        if (cacheSyncTask2 != null) {
            cacheSyncTask2.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding resets both player flags so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.playerServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        // Unregistering stops broadcasts reaching a stopped activity; the receivers are nulled so
        // onStart registers new ones.
        BroadcastReceiver broadcastReceiver = this.audioServiceReceiver;
        if (broadcastReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(broadcastReceiver);
            this.audioServiceReceiver = null;
        }
        BroadcastReceiver broadcastReceiver2 = this.setRingtoneReceiver;
        if (broadcastReceiver2 != null) {
            this.localBroadcastManager.unregisterReceiver(broadcastReceiver2);
            this.setRingtoneReceiver = null;
        }
        BroadcastReceiver broadcastReceiver3 = this.playlistManagerReceiver;
        if (broadcastReceiver3 != null) {
            this.localBroadcastManager.unregisterReceiver(broadcastReceiver3);
            this.playlistManagerReceiver = null;
        }
        // These views are looked up again after the restart.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also drops any waiting spinner request, since the menu item may be rebuilt.
        stopRefreshProgress();
    }

    /**
     * Cancels a running info fetch and drops the item and the service reference before the
     * superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        TrackInfoTask trackInfoTask2 = this.trackInfoTask;
        if (trackInfoTask2 != null) {
            trackInfoTask2.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items that are not handled here, including the shuffle items after
     * they apply, also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Jumping to the current track only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Stores the scroll and playlist position before refreshing, so the list can be
            // restored after the expand.
            case R.id.refresh:
                savePlaybackState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio40409");
                Analytics.logAction("Radio", "Refresh", null);
                handled = true;
                break;
            // Repeat items need a playlist; without one they are passed to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Shares what is playing: the service's now-playing text and remote uri, or the
            // playlist's current item, or, when both give nothing, the app name in the
            // listening_to text.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The service's text is used unless it is empty or the no_track text.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    // A remote current item appends its uri after a space.
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item gives the text through
                    // getListeningText.
                    shareText = getListeningText(this.playlist.getCurrentItem());
                }
                // Empty text falls back to the app name resolved with the theme color.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppNameResolver.getAppName(this, this.themeColor)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            // Shuffle items apply the mode silently and then still go to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop sends the stop action only when connected, but the item counts as handled
            // either way.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items return the superclass's answer.
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }
}
