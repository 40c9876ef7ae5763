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
import android.graphics.Color;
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

public class Radio40407 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener  {

    /**
     * Playlist file name passed to the playlist manager for load, save and expand, and to
     * createLoadIntent when a track is cached for later playback.
     */
    private static final String FILE_PLAYLIST = "Radio40407_playlist.json";

    /**
     * Every Analytics call here uses this as the activity type, and getEventName builds its
     * lower-case event name from it.
     */
    private static final String ANALYTICS_ACTIVITY_TYPE = "Radio";
    private static final String ANALYTICS_ACTIVITY_TITLE = "Radio40407";

    private static final String ANALYTICS_CATEGORY_REFRESH = "Refresh";
    private static final String ANALYTICS_CATEGORY_TRACK_METADATA = "Show Track Info";
    /**
     * Result labels for the track metadata action: showTrackInfo picks valid or invalid depending
     * on whether the item's URI matches lastBadTrackInfoUrl, and onPrepareDialog logs the
     * null-item error.
     */
    private static final String ANALYTICS_RESULT_VALID_7_HTML = "Valid 7.html";
    private static final String ANALYTICS_RESULT_INVALID_7_HTML = "Invalid 7.html";
    private static final String ANALYTICS_RESULT_ERROR_NULL_ITEM = "Error (AudioItem null)";

    /**
     * Codes for requesting write settings permission
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Codes for requesting storage permission per sound type
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    /**
     * The same value serves as the Android permission request code and as pendingRequestCode, so
     * requestSetSound and onRequestPermissionsResult can map it back to a RingtoneManager type.
     */
    private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;

    /**
     * Context menu group ids
     */
    private static final int ID_RINGTONE = 1;
    /**
     * The group id picks the branch in onContextItemSelected, and the item id of each entry
     * carries the track position. onCreateTrackMenu adds only the track info, sound and share
     * entries, while the switch also handles the cache, pin, playback and progress ids.
     */
    private static final int ID_NOTIFICATION_SOUND = 2;
    private static final int ID_ALARM_SOUND = 3;
    private static final int ID_SHARE = 4;
    private static final int ID_TRACK_INFO = 6;
    private static final int ID_CACHE = 11;
    private static final int ID_PIN = 12;
    private static final int ID_CANCEL_DOWNLOAD = 13;
    private static final int ID_PLAY_TRACK = 14;
    private static final int ID_PLAY_CACHED_TRACK = 15;
    private static final int ID_PAUSE_TRACK = 16;
    private static final int ID_STOP_TRACK = 17;
    private static final int ID_TRACK_PROGRESS = 18;
    private static final int ID_UNPIN = 19;

    private static boolean enabled = true;

    /**
     * Static, so all instances share one helper; isParentReachable asks it with the tag
     * "material".
     */
    private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();

    /**
     * Item index to auto play
     */
    private int autoPlayTrack = -1;

    /**
     * Index used to resolve the app name for sharing
     */
    int appNameIndex = -1;

    /**
     * The color for the title, time and control buttons
     */
    private int controlColor = 0xdfffffff;

    /**
     * The tint derived from the toolbar theme
     */
    private int controlTint = 0xdfffffff;

    /**
     * Interface to the audio service
     */
    private AudioService audioService;

    /**
     * Connection to the audio service
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to ServiceBinder and its serviceRef is dereferenced, so the
            // result can be null, which is why each later step checks audioService again.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            // The flag is set before updateNowPlaying, so a playTrack issued from that path sees
            // the service as bound and does not bind a second time.
            serviceBound = true;
            updateNowPlaying();

            // Start blinker if needed
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() ==
                    AudioService.PlaybackState.Paused) {
                // A paused track from this playlist gets the same blinking time display that the
                // Paused broadcast starts.
                startBlinking();
            }

            // Reconciles the two playlists. If the service has none or an empty one, it receives
            // this activity's list. If it holds the same playlist, this activity adopts the
            // service's object and the adapter is pointed at it. A different playlist in the
            // service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList == null || serviceList.size() == 0) {
                    // Create playlist in service
                    audioService.setPlaylist(playlist);
                    // Each place in this class that hands the service a playlist sets this same
                    // player type value together with auto-resume off.
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // From here on both sides share one object, so index and state changes made by
                    // the service show in this list without copying.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    // Set playlist
                    final AudioListAdapter adapter = getTrackAdapter();

                    // The adapter is null until setupPlaylistView has run, so when the playlist is
                    // still loading only the service side is updated here.
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Pending playback starts only after the service is connected and a playlist
                // exists. An AutoPlayTrack index takes priority over startPlaybackPending, and
                // both are cleared so playback starts once. For example, an extra of 2 plays index
                // 2 and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy, and
            // bindRequested stays set, so onStart does not bind again while it is true.
            serviceBound = false;
        }
    };

    /**
     * Audio cache service
     */
    private AudioCacheService cacheService;

    /**
     * Service bound flag
     */
    private boolean serviceBound = false;

    /**
     * Bind requested flag
     */
    private boolean bindRequested = false;

    /**
     * Connection to the cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder cast matches the audio connection. The cache service is switched to its
            // shared data file and preloaded with this activity's cache file before the sync task
            // is started.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.preload("Radio40407_cache.dat");
            // owner is set before execute because doInBackground reads the playlist and both
            // services through it. onStop cancels the task, and onDestroy does not.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Radio40407.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // cacheService keeps its reference here, so isCachedFile and the context menu actions
            // can still call it after the connection drops.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Cache service bound flag
     */
    private boolean cacheBound;

    /**
     * SetRingtoneService BroadcastReceiver
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * AudioService BroadcastReceiver
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * PlaylistManager BroadcastReceiver
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Listener tied to the cache service connection
     */
    private TrackInfoLoader cacheListener;

    /**
     * Broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Task for managing cache items
     */
    private CacheSyncTask cacheTask;

    /**
     * Pending request code for requesting storage permission
     */
    private int pendingRequestCode = -1;

    /**
     * Track position for pending request code
     */
    private int pendingTrackIndex = -1;

    /**
     * Track info dialog view
     */
    private View trackInfoView;

    /**
     * Track info scroll view offset
     */
    int trackInfoScrollY;

    /**
     * Track info sections
     */
    String trackInfoTitle;
    /**
     * showTrackInfo sets album, artist and year to empty strings, so their rows are hidden after
     * it runs. All six sections are saved in onSaveInstanceState and read back in onCreate, so a
     * recreated info dialog shows the same text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track for which info is currently being retrieved
     */
    AudioItem trackInfoItem;

    /**
     * Task that is currently retrieving track info
     */
    TrackInfoTask trackInfoTask;

    /**
     * Last 7.html URL with no info
     */
    volatile String lastBadTrackInfoUrl;

    /**
     * Whether the playlist can be expanded at runtime
     */
    private boolean playlistExpandable;

    /**
     * Flag to indicate that playback should be started when playback is
     * connected to the service and the playlist is ready
     */
    private boolean startPlaybackPending;

    /**
     * Flag indicating that this instance is retaining state
     */
    private boolean retainingInstance;

    /**
     * The playlist for this activity
     */
    private Playlist playlist;

    /**
     * Whether to show the dialog
     */
    boolean showingTrackInfo;

    /**
     * Display rotation read once in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotationValue = -1;

    /**
     * Created in onCreate. savePlaylistState reads the first fully visible row from it, and
     * setupPlaylistView scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Expected to be non-null after onCreate: getTrackAdapter, the broadcast receiver and several
     * click branches call getAdapter on it without a check.
     */
    protected RecyclerView recyclerView;

    /**
     * Found lazily by setTitleText. A null value also tells updateNowPlaying to fetch the title
     * from the service, which is why playTrack and onStop clear it.
     */
    private TextView titleView;

    /**
     * Last toolbar background from onToolbarSwatchReady, also applied to the controls bar.
     */
    private int toolbarColor;

    /**
     * The play, pause and stop buttons are looked up once in onCreate and wired to onClick.
     * updatePlayButtons repeats the lookup if a reference is missing.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Only resetProgress looks this up, so it can stay null. progressRunnable and the position
     * broadcast then update the time text alone.
     */
    private SeekBar seekBar;

    /**
     * Found lazily by setTimeText. The blinker and stopBlinking do nothing to visibility while it
     * is null.
     */
    private TextView timeView;

    /**
     * Last text passed to setTitleText, kept even when no view exists. It is saved across
     * recreation, and the Stopped and now-playing handlers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it by
     * showTrackInfo and onPrepareDialog run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Flipped on each blink tick so the time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Gates the ringtone context entry (which also needs telephony) and its handler. It starts
     * false, like the notification and alarm flags below.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    /**
     * Gates the per-track share entry and its handler. It starts true.
     */
    private boolean shareAllowed = true;

    /**
     * When true, onCreateOptionsMenu pins the share item as an always-visible action. When false,
     * the item is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Controller for timeView blink effect
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick shows the time if blinkVisible was true and hides it otherwise, then flips the
        // flag, so consecutive ticks alternate. BlinkController sets the tick timing.
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runnable that updates the progress bar and current time every second
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Runs once per second only while the service reports playing: each run reposts
            // itself, so the ticks stop on their own after a pause or stop. A position of -1 means
            // no position, and the text then shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    // With a seek bar the position drives both the bar and the text. For example,
                    // a position of 75000 passed to TimeFormatter becomes the elapsed-time string.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // In the -1 case the seek bar also receives -1 while the text is reset.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Posting through the view ties the next tick to that view's message queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the repost goes
                    // through timeView, which setTimeText has just tried to find.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * One Toast is reused, so a new message replaces the text of the current toast instead of
     * queueing another one.
     */
    private Toast toast = null;

    /**
     * Builds the share text for one item, for example title "Song", artist "A", album "B", year
     * "1999" gives "Song (A, B, 1999)". With only a year it gives "Song (1999)". A remote item
     * gets " " plus its URI appended. An empty title falls back to the bare URI. A null item gives
     * an empty string. Whatever the result, it is wrapped in the listening_to format.
     */
    private String describeNowPlaying(AudioItem item) {

        String nowPlaying = "";
        if (item != null) {
            String itemTitle = item.title;

            // The parenthetical and the URL suffix are added only when the title is non-empty.
            if (itemTitle != null && itemTitle.length() > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String year = item.year;

                // Each part counts only when it is non-null and non-empty. An artist of "" is
                // skipped exactly like a missing one.
                boolean haveArtist = artistName != null &&
                        artistName.length() > 0;
                boolean haveAlbum = albumName != null && albumName.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    StringBuilder sb = new StringBuilder();

                    // The opening " (" is joined onto the title first, so every branch below
                    // starts the builder with the title and the parenthesis.
                    itemTitle += " (";

                    if (haveArtist) {
                        sb.append(itemTitle);
                        sb.append(artistName);
                        if (haveAlbum) {
                            sb.append(", ");
                            sb.append(albumName);
                        }
                        if (haveYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (haveAlbum) {
                        sb.append(itemTitle);
                        sb.append(albumName);
                        if (haveYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (haveYear) {
                        sb.append(itemTitle);
                        sb.append(year);
                    }

                    sb.append(")");

                    itemTitle = sb.toString();
                }

                // A remote item's URI is appended after any parenthetical, for example "Song (A)
                // http-uri".
                if (item.isRemote()) {
                    // Add URL to text if there is a link
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }

                    itemTitle += item.uri;
                }

                nowPlaying = itemTitle;
            } else {
                // Without a title the URI alone is used, with no parenthetical and no second copy
                // of the URI.
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // nowPlaying can still be empty here, and it is then formatted into listening_to as an
        // empty argument.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Records the request first, so later callbacks know which sound type and track to apply.
     * Without storage permission it either shows a rationale dialog or asks the system directly.
     * With permission it applies the sound at once and clears the pending values.
     */
    private void requestSetSound(int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Checked on every call. After onActivityResult has passed write settings, this is the
        // second gate before setRingtone.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Set up alert
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The positive button reads pendingRequestCode at click time, so the
                        // request code is the one stored most recently.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio40407.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative and any other button clear the pending request, so a
                                // later permission result applies nothing.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Back press or an outside touch cancels without a click, so this listener clears
                // the pending request in that case.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type. Any other code sets nothing, but
            // the pending values are still cleared below.
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND_PERMISSION:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;

        }
    }

    /**
     * Asks the playlist manager service to load FILE_PLAYLIST. maxAge is in milliseconds: onCreate
     * and onRestart pass one day (24*60*60*1000 = 86,400,000), and onCreate passes 0 while a track
     * info dialog or fetch is being restored. The result arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {

        final Intent intent = new Intent("com.mivorio.dev28487.app291093.Radio40407.PlaylistManager.action.LOAD",
                null, this, Radio40407_PlaylistManager.class);

        // Both extras use the PlaylistManager key prefix, while the action string carries the
        // Radio40407 prefix.
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /** Drops the pending fetch, as showTrackInfo does first. */
    void clearTrackInfoState() {
        // Only the references are dropped; the task itself is not cancelled here, unlike the
        // progress dialog's cancel listener and onDestroy.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The dialog's views are filled by onPrepareDialog when it shows. */
    void updateTrackInfoViews() {
    }

    void prepareTrackInfoDialog() {
        // Resets the saved offset so the next info dialog opens at the top of its scroll view.
        trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch references at once, then does all dialog work in a runnable posted to the
     * main-thread handler, so it can be called from any thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (this.handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is discarded rather than dismissed, so the next
                    // showDialog for it creates a new one and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String heading;
                    String status;

                    // TrackMetadata.empty() is compared by reference, so a different object with
                    // no values still takes the metadata branch.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        // No metadata
                        trackInfoTitle = item.title;
                        heading = "";
                    } else {

                        // The platform line separator joins the title, the description and the
                        // listener lines.
                        String nl = System.getProperty("line.separator");

                        // A non-empty description is placed under the title after a blank line:
                        // title + nl + nl + description.
                        if (metadata.getDescription().length() > 0) {
                            trackInfoTitle = item.title + nl + nl +  metadata.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // An online value of 0 selects the offline label, and any other value
                        // selects the online one.
                        status = getString(metadata.online == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online);

                        // Five lines in this order: status, current and unique listeners, peak
                        // listeners, max listeners and bitrate. Each one comes from a format
                        // resource.
                        heading = status + nl +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // The heading goes into the shoutcast section. In the no-metadata case it is
                    // "", so that row is hidden.
                    trackInfoShoutcast = heading;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description row shows the item's own description, separate from the
                    // metadata description merged into the title.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Log to analytics
                    String resultValue = isNewTrackInfoUrl(item.uri) ?
                            ANALYTICS_RESULT_VALID_7_HTML :
                            ANALYTICS_RESULT_INVALID_7_HTML;

                    // The result is logged as valid when the item URI is non-null and differs from
                    // lastBadTrackInfoUrl, and as invalid otherwise.
                    Analytics.logAction(ANALYTICS_ACTIVITY_TYPE,
                            ANALYTICS_CATEGORY_TRACK_METADATA,
                            resultValue);
                }
            });
        }
    }

    /**
     * The local and service playlists can be different objects, so both get the mode. The mode is
     * then stored by enum name under PLAYLIST_MODE. The options menu passes a null message, so no
     * toast appears. The shuffle indicator passes one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        // Must set the shuffle mode for both playlists.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // Stays null when the service is unbound, in which case only the local playlist changes.
        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save mode in shared prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the value is stored before the method returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode: the service receives the mode through its setter, the local
     * playlist through its field, and REPEAT_MODE stores the enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // Must set the repeat mode for the service and the local playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save mode in shared prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean isNewTrackInfoUrl(String url) {
        // A null URL counts as not new, so onPrepareDialog shows the empty-metadata dialog for it
        // instead of starting a download.
        return url != null && !url.equals(lastBadTrackInfoUrl);
    }

    private boolean isCachedFile(String path) {
        // Maps the cache path through the cache service to a file path and checks that the file
        // exists. An unbound service or an empty path gives false without touching the file
        // system. CacheSyncTask calls this off the main thread.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissal
     * without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void updatePlayButtons(boolean playing) {

        // The pause button appears only when playing and the service holds this playlist, so
        // exactly one of play and pause is visible.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Used when canWriteSettings is false. It stores the pending request, explains the need, and
     * on OK opens the system write-settings screen. onActivityResult with code 50 then continues
     * to requestSetSound.
     */
    private void requestWriteSettings(final int requestCode, final int position) {

        // Remember request
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app directly instead of
                        // the full list.
                        intent.setData(Uri.parse("package:com.mivorio.dev28487.app291093"));

                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining clears the pending request, so onActivityResult has nothing to
                        // resume.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }

            }
        };

        // A dismissed dialog clears the request the same way as the negative button.
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text, and later calls only change its text.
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
     * A white title means no usable swatch color, so the control color comes from the toolbar
     * theme's text color when R.attr.toolbar_theme resolves. Otherwise the given color is used
     * directly. The tint defaults to that color and becomes the theme's accent when the theme
     * resolves. The control color is then applied to play, pause, title, time and stop.
     */
    private void applyToolbarColor(int titleColor) {

        if (titleColor == Color.WHITE) {
            int themeId = ThemeUtils.resolveAttr(this,
                    R.attr.toolbar_theme);

            // If the theme does not resolve, controlColor keeps its previous value, which starts
            // as 0xdfffffff.
            if (themeId != 0) {
                int appsPrimaryColor = ThemeUtils.obtainTheme(this,
                        themeId);
                controlColor = ThemeUtils.getTextColor(appsPrimaryColor);
            }
        } else {
            controlColor = titleColor;
        }

        // controlTint follows controlColor unless the theme lookup below replaces it.
        controlTint = controlColor;

        int themeId = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            int appsPrimaryColor = ThemeUtils.obtainTheme(this, themeId);
            controlTint = ThemeUtils.getAccentColor(appsPrimaryColor, controlColor);
        }

        // These local variables shadow the fields of the same names, so the cached references stay
        // unchanged.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its color with controlColor.
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and for ringtones a phone radio. Each failure shows a long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back
     * through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtone(int position, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                // Invalid positions become null, so a stale index from a permission callback ends
                // in the could-not-get-item toast.
                final AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The folder is sent along because asset paths are relative to it, as
                        // onPrepareDialog builds them for track info.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeName throws for any type other than the three RingtoneManager types, so
            // callers must pass one of them.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }

    }

    private void setTimeText(String s) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(s);
        }
    }

    /**
     * The local current index is set first so the list highlights the choice even when playback
     * cannot start. Playback needs both an item from the adapter and a bound service. The service
     * then receives this playlist and a play intent with TRACK_INDEX.
     */
    private void playTrack(final int playIndex) {

        if (playlist != null) {
            // Set current track index
            playlist.setCurrentIndex(playIndex);
        }

        final AudioListAdapter adapter = getTrackAdapter();
        AudioItem audioItem = (adapter != null ?
                (AudioItem) adapter.getItem(playIndex) :
                null);

        if (audioItem != null && audioService != null) {

            // Update service playlist
            audioService.setPlaylist(playlist);
            // Auto-resume is turned off each time the service is given this playlist.
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            // Action and class come from the bound service instance, so the intent reaches the
            // same service type.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", playIndex);

            startService(intent);

            // Need to reset title and time (may still be old title from before
            // playlist began)
            titleView = null;

            // When not yet bound, the same intent is used to bind, and onServiceConnected then
            // refreshes the display. Otherwise the display is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void setTitleText(String s) {

        // Saved even when the view is missing, so the text survives recreation through
        // onSaveInstanceState.
        statusText = s;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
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

    /**
     * Builds "Radio" + "_" + "event" and lower-cases it, giving "radio_event".
     */
    private static String getEventName() {
        String eventName = ANALYTICS_ACTIVITY_TYPE + "_";
        eventName += "event";
        return eventName.toLowerCase();
    }

    /**
     * Repeat mode given to every playlist adopted from the manager, so a loaded or expanded list
     * starts with repeat off.
     */
    private static Playlist.RepeatMode playlistRepeatDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Hands the manager an empty playlist shell (name, modes, and the class name as id) through
     * its static setter, then starts EXPAND with the four resource array ids. The result comes
     * back as PLAYLIST_EXPANDED or ERROR, and both stop the spinner started here.
     */
    private void refreshPlaylist() {

        final Intent intent = new Intent("com.mivorio.dev28487.app291093.Radio40407.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio40407_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio40407/radio_playlist_291093_28487_40407";
        builder.addMode = Playlist.AddMode.AUTOMATIC;
        // getPlaylistMode still reads the current playlist at this point, so shuffle carries over
        // into the expanded list.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // Same name and id as the static build in onCreate, so both paths describe the same
        // playlist.
        builder.id = getClass().getName();
        Radio40407_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40407_track_files);
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40407_track_titles);
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40407_track_descriptions);
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40407_track_types);
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
        // The manager saves the expanded list itself, which is why the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpin();
    }

    /**
     * Needs recyclerView. The first call creates the adapter, and later calls swap its playlist.
     * It then restores the saved scroll row and runs any pending autoplay, which starts only when
     * the service is stopped, or paused on a different playlist. For example, a service paused on
     * this same playlist is left alone, but the pending flags are still cleared.
     */
    private void setupPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio40407));
        } else {
            final AudioListAdapter adapter = getTrackAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences gives this activity's private preferences, which is where
        // savePlaylistState stores listIndex, separate from getPrefs.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int listIndex = 0;
        if (prefs != null) {

            // With no saved value the list starts at row 0.
            listIndex = prefs.getInt("listIndex", 0);

            // Scroll list to last-viewed position
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and a bound service; otherwise the flags stay set for
        // onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Computed against the service's playlist before playTrack replaces it.
                boolean newPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                boolean autoplay = audioService.isStopped();
                // The service is stopped, or paused on another list: in either case playback
                // starts at the requested index.
                if (autoplay ||
                        (audioService.isPaused() && newPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlaybackPending = false;
            } else {
                if (startPlaybackPending) {
                    boolean newPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean autoplay = audioService.isStopped();
                    if (autoplay ||
                            (audioService.isPaused() && newPlaylist)) {
                        playTrack(0);
                    }
                    startPlaybackPending = false;
                }
            }
        }

    }

    private AudioListAdapter getTrackAdapter() {
        // Returns null before setupPlaylistView has set an adapter, and it throws if recyclerView
        // is null.
        return (AudioListAdapter)recyclerView.getAdapter();
    }

    private SharedPreferences getPrefs() {
        // Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE, separate from the
        // activity-private file used for the list position.
        return getSharedPreferences("com.mivorio.dev28487.app291093.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode mode = null;

        if (mode == null) {

            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Returns -1 when no row is completely visible, for example in an empty list or when
            // one row is taller than the screen, and that case is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Nothing is saved when layoutManager is null.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", listIndex);

                    // Also save playback state
                    if (playlist != null) {
                        // The playback state name and current track are written next to listIndex,
                        // and setupPlaylistView reads back only listIndex.
                        editor.putString("playerState", playlist.playbackState.name());

                        // Also save playlist state
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the row is stored before refreshPlaylist
                    // starts the manager.
                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever the service is unbound or no playlist exists yet, so receivers and display
     * updates do nothing in those cases.
     */
    private boolean isPlayingThisPlaylist() {

        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return playing;
    }

    private boolean canWriteSettings() {

        // Always possible on API levels before 23 (Marshmallow)
        boolean writable = true;

        // Below API 23 the value stays true, so the write-settings step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 (Marshmallow), ringtone permission is special
            writable = Settings.System.canWrite(this);
        }

        return writable;
    }

    private boolean hasTelephony() {

        // Defaults to true when no TelephonyManager is returned. Only a phone type of NONE marks
        // the device as having no phone radio.
        boolean hasTelephony = true;

        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                // WiFi-only device
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * With a refresh item, its action view becomes the progress layout at once and the pending
     * flag is cleared. Without one, the flag is stored so that onCreateOptionsMenu starts the spin
     * once the item exists. The flag is also saved across recreation.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears both the action view and the pending flag, so a spin requested before the menu
     * existed does not start later.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * BlinkController toggles timeView through the runnable above until stopBlinking is called.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Needs a known timeView. Forcing it visible afterwards keeps a stop between ticks from
     * leaving the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed, sets it to 0 and shows 0:00. This is the only place that
     * assigns seekBar.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Hands the given playlist to the service, carrying over the current
     * track and playback state from the service playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only with a bound service and a new playlist. When the service holds no playlist it
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                // Callers assign the new list to the playlist field before calling, so this
                // compares the service list with that new list.
                if (!serviceList.isSameAs((Object) playlist)) {
                    // A service list that is a different playlist makes the method return early,
                    // so the service keeps playing its own list.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Starts from the service list's current index and searches the new list only
                    // when that index is -1 or points at an item other than the one the service is
                    // playing. For example, if index 3 no longer holds the playing item but the
                    // new list has it at 5, the index becomes 5.
                    int currentTrackIndex = serviceList.getCurrentIndex();
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(trackItem);
                            if (currentTrackIndex == -1) {
                                // Falls back to a URI match when the item object itself is not
                                // found.
                                currentTrackIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            // With no current item there is nothing to locate, and the index stays
                            // invalid.
                            currentTrackIndex = -1;
                        }
                    }

                    // Update browsing index
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        // An index of -1 fails isValidIndex, which leaves the new list's current
                        // index unchanged.
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // Update playback state
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached whether the service list was null, the same object, or the same playlist
            // with a fixed-up index.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Set in onCreateOptionsMenu only when refreshNeeded is true, and null otherwise.
     */
    private MenuItem refreshItem;

    /**
     * True while a spin is waiting for the refresh item to exist.
     */
    private boolean refreshSpinning;

    /**
     * True for expandable playlists. It keeps the refresh item in the menu and is saved across
     * recreation.
     */
    private boolean refreshNeeded;

    private void updateNowPlaying() {

        // Does nothing unless the service holds this playlist, so another screen's playback does
        // not change these controls.
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean isLoaded = audioService.hasTrack();

            if (isLoaded) {
                // The title is fetched only when titleView is null, which happens after playTrack
                // or onStop cleared it. Otherwise the broadcasts keep it current.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                // A position of -1 from the service shows as 0:00.
                int position = audioService.getPosition();
                String time;
                if (position != -1) {
                    time = TimeFormatter.format(position);
                } else {
                    time = "0:00";
                }
                setTimeText(time);

                // Schedules the first progress tick one second out, and each tick then schedules
                // the next while playing.
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                // Just reset time text
                setTimeText("0:00");
            }

            // The buttons are updated whether or not a track is loaded.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {

        final Intent intent = new Intent("com.mivorio.dev28487.app291093.Radio40407.PlaylistManager.action.SAVE",
                null, this, Radio40407_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);

        // The manager's static playlist slot is set before the SAVE intent, so the manager saves
        // this activity's current list under FILE_PLAYLIST.
        Radio40407_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    /**
     * Ids for dialogs managed by showDialog and removeDialog. onCreateDialog builds each one, and
     * onPrepareDialog fills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // ================
    // Abstract methods
    // ================

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper whether the parent screen can be reached, using the tag
        // "material".
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio40407_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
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
    protected void onUserLeaveHint() {
        // Do nothing
    }

    /**
     * audio_main must contain the recycler, the music_controls stub and the ad container that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ==============
    // Event handlers
    // ==============

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the radio menu, then either pins share as an always-visible action with its icon or
     * removes it. The refresh item is kept only when refreshNeeded is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set up refresh item
        if (refreshNeeded) {
            // Holding the item lets startRefreshSpin and stopRefreshSpin change its action view
            // later.
            refreshItem = menu.findItem(R.id.refresh);
            // A spin requested before the menu existed starts now.
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            // Clearing the reference makes later spin requests only set the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Options that return false fall through to the base class. Shuffle choices are applied here
     * but still reported as unhandled, so the base class also receives them. Repeat choices count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean itemHandled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Save current list position
                savePlaylistState();
                // The list position is saved before refreshPlaylist, so setupPlaylistView can
                // scroll back after the expanded list arrives.
                refreshPlaylist();

                // Log to analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_CATEGORY_REFRESH, ANALYTICS_ACTIVITY_TITLE);
                Analytics.logAction(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_CATEGORY_REFRESH, null);

                itemHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Reporting false passes the shuffle item on to super.onOptionsItemSelected after
                // the mode is set.
                itemHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            // Without a playlist no mode is set and the item goes to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                } else {
                    itemHandled = false;
                }
                break;
            // Stop goes to the service whether or not it is playing this playlist.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            // Only shows the no-current-track toast.
            case R.id.goto_current_track:
                // Show the current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.share:
            {
                // The share text is chosen in order: the service's now-playing text plus a remote
                // URI, then the local current item's description, then a generic line with the app
                // name.
                String s = "";

                String label;

                // A now-playing text equal to no_track is not used, but a remote current item
                // still adds its URI.
                if (audioService != null && audioService.hasTrack()) {
                    // Include the title of the track that's currently playing, if any
                    label = audioService.getNowPlayingText();
                    if (label != null && label.length() > 0 &&
                            !label.equals(getString(R.string.no_track))) {

                        s = getString(R.string.listening_to, label);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        // Add URL to text if there is a link
                        if (s.length() > 0) {
                            s += " ";
                        }

                        s += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track but the local list has a current index.
                    s = describeNowPlaying(playlist.getCurrentItem());
                }

                // If nothing playing, add play text line
                if (s.length() == 0) {

                    // appNameIndex was resolved in onCreate.
                    label = AppNameResolver.getAppName(this, appNameIndex);
                    s = getString(R.string.listening_to, label);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

                itemHandled = true;
                break;
            }
            default:
                itemHandled = false;
                break;
        }

        // Unhandled items, including both shuffle choices, go to the base class.
        if (!itemHandled) {
            itemHandled = super.onOptionsItemSelected(item);
        }

        return itemHandled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first, because the base class sets the content view that the lookups below
        // depend on.
        super.onCreate(savedInstanceState);

        // Local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Configure toolbar
        setToolbarTitle(R.string.Radio40407_activity_title);

        // Inflate controls
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is placed into the music_controls stub.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);

            // An inflated id of -1 (View.NO_ID) lets the inflated root keep its own id from the
            // layout.
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and wired to onClick in this activity.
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

        // The recycler must exist in the layout; its size is fixed, and it gets a vertical linear
        // layout manager.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get app name index if not already set
        if (this.appNameIndex == -1) {
            this.appNameIndex = AppNameResolver.resolveId(this);
        }

        boolean showingInfo = false;

        // Get playing track from saved state
        if (savedInstanceState != null) {
            // Restores the track info state written by onSaveInstanceState under the same keys. A
            // non-null GettingTrackInfo item means a fetch was running.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // showingInfo only affects the max age used when loading the playlist below.
            if (trackInfoItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status text puts the last title back before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            // Refresh flags and expandability come from the saved bundle, so a recreated activity
            // does not recompute them while the manager is busy.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get intent
        final Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, which means no autoplay. Any other value is played by
            // onServiceConnected or setupPlaylistView.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on each creation; this method never requests pending playback.
        this.startPlaybackPending = false;

        // Initialize playlist
        if (!Radio40407_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, expandability is computed from the type and file arrays.
            // An expandable list is loaded from FILE_PLAYLIST and arrives by broadcast. A static
            // list is built here and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio40407_track_types,
                    R.array.Radio40407_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Load from file if recent enough
                long maxAge = !showingTrackInfo && !showingInfo ? 24 * 60 * 60 * 1000 : 0;
                // maxAge is one day (86,400,000 ms), or 0 when a track info dialog or fetch is
                // being restored.
                loadPlaylist(maxAge);
            } else {
                // Playlist cannot be expanded at runtime, so it must be static.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same name and id as refreshPlaylist uses, built directly from the four resource
                // arrays.
                builder.name = "Radio40407/radio_playlist_291093_28487_40407";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio40407_track_files, R.array.Radio40407_track_titles,
                        R.array.Radio40407_track_descriptions, R.array.Radio40407_track_types);
                resourceBuilder.addMode = Playlist.AddMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                // The shuffle mode comes from getPlaylistMode while playlist is still null, so it
                // is the service's mode or SEQUENTIAL.
                this.playlist = resourceBuilder.build();

                // With a static list the adapter is created during onCreate, before any service
                // connection.
                setupPlaylistView();
            }
        } else {
            // Playlist manager already holds a playlist
            if (savedInstanceState == null) {
                // A busy manager will deliver its playlist by broadcast, and only a fresh start
                // needs to compute expandability. A restored activity keeps its saved values.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio40407_track_types,
                        R.array.Radio40407_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion already running shows the spinner, which the EXPANDED broadcast later
            // stops.
            if (Radio40407_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ads
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Ads go into contentAdLayout. onDelayedAdLoad repeats this call.
        AdManager.loadAd(this, adContainer);

        // Remember the screen rotation
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is stored when a display is available.
        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        // White makes applyToolbarColor take the control color from the toolbar theme until a
        // swatch arrives.
        applyToolbarColor(Color.WHITE);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {

        // A running info task is cancelled with interruption so its listener does not act on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Only the reference is dropped here; the binding itself was released in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Player mode is re-read on each start.
        playerType = PodcastPreferences.getPlayerMode(this);

        // bindRequested keeps a second onStart from binding again before the first connection
        // arrives. The START action and PLAYER_TYPE 3 travel with the bind intent.
        if (!serviceBound && !bindRequested) {

            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev28487.app291093.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Binds the cache service; its connection sets cacheBound and starts CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start through LocalBroadcastManager, so only
        // broadcasts sent inside this process arrive. onStop unregisters and nulls each one, so
        // the next onStart registers it again.
        if (audioReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.mivorio.dev28487.app291093.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev28487.app291093.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev28487.app291093.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev28487.app291093.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev28487.app291093.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, playerFilter);
            }
        }

        // Receives SetRingtoneService results.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev28487.app291093.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Receives the five playlist manager results handled by PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev28487.app291093.Radio40407.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev28487.app291093.Radio40407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev28487.app291093.Radio40407.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev28487.app291093.Radio40407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev28487.app291093.Radio40407.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Make sure display is up-to-date
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Attempt to get a new playlist, only if the playlist is expandable.
        if (playlistExpandable) {
            // Only expandable playlists react to a restart. AdManager is reset, and then the
            // manager's status decides what to do.
            AdManager.reset();

            // EXPANDED starts a new expansion and SAVED reloads within one day. Any other status
            // leaves the list as it is.
            PlaylistStatus status = Radio40407_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Playlist has already been updated, so refresh display
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Only reload playlist if it is needed
                long maxAge = 24 * 60 * 60 * 1000;
                // 24*60*60*1000 = 86,400,000 ms, the same limit onCreate uses.
                loadPlaylist(maxAge);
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
        // The flag is set before the base class builds the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Store track info item and scroll position
        if (trackInfoItem != null) {
            // The item is written only while a fetch is running, so onCreate restarts loading with
            // maxAge 0 only in that case.
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Saved so a recreated activity still skips the URL recorded as having no info.
        savedInstanceState.putString("LastBad7Html", lastBadTrackInfoUrl);

        // Set flag to show dialog
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll position for dialog if dialog is open
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read only while the info dialog is up and its view exists.
            // Otherwise the key is absent and onCreate restores 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Every section is saved, including empty and null ones, so onPrepareDialog on the
        // recreated activity hides the same rows.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // A spin waiting for its menu item is saved so the recreated menu can start it.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Save playlist if necessary
        if (playlistExpandable && !Radio40407_PlaylistManager.isSavingOrExpanding(this)) {
            // Saves only expandable lists, and not while the manager is already saving or
            // expanding.
            savePlaylist();
        }

        // The cache sync loop checks isCancelled, so cancelling here ends it early.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);

            serviceBound = false;
            bindRequested = false;
        }
        // The cache binding is released here and made again in onStart.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregistering means broadcasts sent while stopped are missed, and onStart's
        // updateNowPlaying refreshes the display afterwards.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // Reset references to views that will be invalid if the layout is
        // recreated (e.g. by switching to landscape)
        titleView = null;
        // The seek bar is dropped together with the title, so the next layout's views are looked
        // up fresh.
        seekBar = null;

        // Clears the spinner and any pending spin, so a stopped screen does not keep spinning.
        stopRefreshSpin();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // A background of -1 means no swatch color, and the controls then keep their current
        // background. The title color is still applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Swatch colors other than white are used directly for the controls.
        applyToolbarColor(titleColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            // The view is inflated each time the dialog is created and kept in trackInfoView, so
            // onPrepareDialog and onSaveInstanceState can reach its children.
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // An indeterminate spinner that can be cancelled. Cancelling stops the task and
            // removes the dialog, so the next request creates a new one.
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only acts while a task exists; after showTrackInfo has cleared it,
                        // cancelling just closes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog, which is what starts a new fetch for each
        // progress dialog.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The views are filled only while showingTrackInfo is true and the view exists, so
                // a dialog closed with OK is not refilled.
                if (showingTrackInfo && trackInfoView != null) {

                    // Populate static views (may need to be reset on orientation change)
                    // Set text
                    TextView tView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title shows the track_has_no_title text.
                    if (tView != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);

                        tView.setText(title);
                    }

                    // These can be hidden or shown depending on the
                    // track's attributes
                    View heading;
                    View line;
                    TextView text;

                    // Each of the following sections (artist, album, year, shoutcast, description)
                    // shows its heading, divider and text only when its string is non-empty, and
                    // sets all three to GONE otherwise.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        // Show the field
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide the field
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scroll =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after layout, when the restored
                                // offset can be reached; before layout the scroll view has no
                                // height to scroll through.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                // Reads the item stored by the context menu or by state restore. A null item shows
                // the failure runnable and logs the error result.
                final AudioItem trackItem = trackInfoItem;
                if (trackItem != null) {

                    // Based on item type, decide how to get the info
                    if (trackItem.source.isLiveStream()) {
                        // 7.html stream
                        // Check to see if this 7.html is invalid. If not, do the
                        // download. If so, skip the download and just display the
                        // message.
                        if (isNewTrackInfoUrl(trackItem.uri)) {
                            // Save the item that info is being retrieved for
                            trackInfoItem = trackItem;

                            // Live streams are fetched from their URI by StreamInfoTask, unless
                            // the URI is null or equals lastBadTrackInfoUrl.
                            StreamInfoTask.DownloadListener listener = new TrackInfoDownloadListener(this, trackItem);

                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                        } else {
                            // A known-bad or null URL skips the download and shows the dialog with
                            // empty metadata.
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                    } else {
                        // Asset or file

                        // Save the item that info is being retrieved for
                        trackInfoItem = trackItem;

                        // Assets and files share a metadata listener. Only the task type and its
                        // input differ.
                        MetadataListener listener = new TrackInfoMetadataListener(this, trackItem);

                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            this.trackInfoTask = assetTask;
                            try {
                                final String uri = trackItem.uri;
                                final String folder = (playlist != null) ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder: folder "radio"
                                // and uri "a.mp3" give "radio/a.mp3", while a null or empty folder
                                // leaves "a.mp3".
                                final String relPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(relPath)});
                            } catch (IOException ex) {
                                // When the asset cannot be opened the fetch state is cleared and
                                // an error runnable is posted, so the progress dialog is not left
                                // waiting for a task.
                                ex.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, trackItem));
                                }
                            }
                        } else {
                            // Any item that is neither live nor an asset is treated as a file path
                            // and read by FileInfoTask.
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            this.trackInfoTask = fileTask;
                            fileTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new TrackInfoFailureRunnable(this));
                    }

                    // Log to analytics
                    Analytics.logAction(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_CATEGORY_TRACK_METADATA, ANALYTICS_RESULT_ERROR_NULL_ITEM);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // The request code selects the sound type, and the track comes from pendingTrackIndex
        // stored by requestSetSound. Anything other than a granted first result applies nothing.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_NOTIFICATION_SOUND_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_ALARM_SOUND_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every result, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 50 comes back from the system write-settings screen. The result code is not
        // consulted; canWriteSettings is checked directly.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION: {
                // True only if user allowed access to write settings
                if (canWriteSettings()) {
                    // A stored request moves on to the storage permission step with the same code
                    // and track.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSetSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Still no write access, so the request is dropped.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }

        // The base class receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ==========
    // Interfaces
    // ==========

    @Override
    public final void onTrackClick(int position) {

        // Negative positions, such as -1 for no position, are ignored.
        if (position < 0) {
            return;
        }

        // playTrack also sets the local current index, so the list highlights the row even if the
        // service is not yet bound.
        playTrack(position);

        // Log to analytics
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Play", ANALYTICS_ACTIVITY_TITLE);
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {

        // Only handle valid items
        if (playlist != null && playlist.isValidIndex(position)) {
            // The header shows the item title, and the track info entry is added only for a
            // non-null item. Each entry carries the position as its item id.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs a phone radio, while notification and alarm need only their
            // flags.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // The item id is the track position set in onCreateTrackMenu; -1 goes to the base class
        // unhandled.
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case ID_RINGTONE:
                    // Each sound option runs only when its flag allows it. With write-settings
                    // access it goes straight to the storage permission step, otherwise to the
                    // write-settings screen first.
                    if (ringtoneAllowed) {

                        // If android is >= 6.0 (API 23), need permission
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_RINGTONE_PERMISSION, position);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE_PERMISSION, position);
                        }
                    }
                    break;

                case ID_NOTIFICATION_SOUND:
                    if (notificationAllowed) {

                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
                        }
                    }
                    break;

                case ID_ALARM_SOUND:
                    if (alarmAllowed) {

                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_ALARM_SOUND_PERMISSION, position);
                        } else {
                            requestWriteSettings(REQUEST_ALARM_SOUND_PERMISSION, position);
                        }
                    }
                    break;

                case ID_SHARE:
                    if (shareAllowed) {

                        String message;
                        Intent sendIntent = null;

                        if (this.playlist != null) {

                            // The share text for a single track uses describeNowPlaying, and an
                            // empty result falls back to the app-name line.
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                message = describeNowPlaying(audioItem);
                                if (message.length() == 0) {
                                    String label = AppNameResolver.getAppName(this, appNameIndex);
                                    message = getString(R.string.listening_to, label);
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                                sendIntent.setType("text/plain");
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {

                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case ID_TRACK_INFO:
                    // Storing the item before showDialog is required, because onPrepareDialog
                    // reads trackInfoItem to choose and start the fetch.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();

                            // Remember track
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                case ID_CACHE:
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        // Only downloadable, non-live items can be cached.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {

                            // Intent that plays the track once it is downloaded
                            int requestCode = IdGenerator.next();
                            // Builds a play intent that runs after the download: the track index,
                            // player type 3, the playlist id, the manager prefix, an optional
                            // title, and a pending intent that reloads FILE_PLAYLIST.
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev28487.app291093.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio40407_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev28487.app291093.extra.TITLE", title);
                            }

                            // Wrapping the load intent lets the service reload the playlist from
                            // file before playing.
                            Intent loadIntent = Radio40407_PlaylistManager.createLoadIntent(this, FILE_PLAYLIST);
                            playIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // Intents that differ only in extras count as equal to the system, so
                            // a shared code would reuse an earlier one.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (this.cacheService != null) {
                                    // A bound cache service downloads directly. Otherwise a
                                    // DOWNLOAD intent with AUTOPLAY true carries the same pending
                                    // intent.
                                    this.cacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    final Intent cacheIntent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(cacheIntent);
                                }

                                // Log to analytics
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Play", ANALYTICS_ACTIVITY_TITLE);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case ID_UNPIN:

                    if (this.playlist != null) {

                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {

                            // Unpinning deletes the cached item, through the bound service or a
                            // DELETE intent.
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(audioItem.uri);
                            } else {

                                Intent cacheIntent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }

                    break;

                case ID_PIN:

                    if (this.playlist != null) {

                        AudioItem audioItem = this.playlist.getItem(position);
                        // Pinning downloads without autoplay, and only for downloadable, non-live
                        // items.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {

                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri);
                            } else {

                                Intent cacheIntent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }

                    break;

                case ID_CANCEL_DOWNLOAD:

                    // Cancelling a download needs a bound cache service, since it has no intent
                    // fallback.
                    if (this.playlist != null && this.cacheService != null) {

                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;

                // Both play variants call playTrack, which chooses the source.
                case ID_PLAY_TRACK:
                case ID_PLAY_CACHED_TRACK:
                    // Play the track
                    playTrack(position);

                    // Log to analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Play", ANALYTICS_ACTIVITY_TITLE);
                    break;

                case ID_STOP_TRACK:

                    if (this.audioService != null && this.playlist != null) {

                        // Stop and pause act only on the service's current track of this same
                        // playlist, so a row from another list cannot stop unrelated playback.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(position)) {

                            audioService.playerType = 3;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;

                case ID_PAUSE_TRACK:

                    if (this.audioService != null && this.playlist != null) {

                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(position)) {

                            audioService.playerType = 3;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;

                case ID_TRACK_PROGRESS:

                    if (this.audioService != null && this.playlist != null) {

                        boolean adapterChanged = false;

                        // Clears the item's cache progress to 0. The currently playing track is
                        // first stopped through the service. Other tracks are reset only when the
                        // cache service is bound.
                        boolean playingCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(position);

                        if (playingCurrentTrack) {

                            // Handle case of cancelling currently-playing track.
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            this.audioService.stopPlayback();

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }

                            adapterChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            adapterChanged = true;
                        }

                        // The list is redrawn only when a progress value was reset.
                        if (adapterChanged) {

                            final RecyclerView.Adapter adapter1 = recyclerView.getAdapter();

                            if (adapter1 != null) {
                                adapter1.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every handled group reports true; unknown groups went to the base class above.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {

        // Dispatches on view id: play, pause and stop go to the service. Previous and next go to
        // the service when it holds this playlist, and otherwise move the local index. The shuffle
        // and repeat indicators cycle their modes.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {

                if (this.audioService != null) {

                    // Update audio service playlist
                    audioService.setPlaylist(playlist);
                    // The service receives this playlist, possibly null, and plays its current
                    // index. Without a playlist the index sent is 0.
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // Log to analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Play", ANALYTICS_ACTIVITY_TITLE);
                }
            } else if (id == R.id.pause) {

                // Pause and stop are sent whether or not the service holds this playlist.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // A true result implies audioService is non-null, so the dereference below is
                // covered.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without the service on this list, previous only moves the local browsing
                    // index and redraws the rows.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // MANUAL advance marks the step as a user action for the playlist's next
                        // logic.
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {

                // Toggles between SEQUENTIAL and SHUFFLE from the mode getPlaylistMode reports,
                // and shows a toast for the new state.
                final Playlist.ShuffleMode playlistShuffleMode = getPlaylistMode();
                if (playlistShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
                // when there is no playlist.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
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
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Runs in the background after the cache service connects. It reconciles each playlist item's
     * cache entry with the files on storage and with the service's playback state, and returns
     * whether anything changed. onPostExecute then redraws the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the connection before execute. All playlist and service access goes through it.
         */
        Radio40407 owner;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;

            // With no playlist or no cache service the task returns false and nothing is redrawn.
            if (ownerPlaylist != null && owner.cacheService != null) {

                // Storage and network state are read once, before the loop.
                final boolean storageReady = NetworkState.isStorageReady();
                final boolean isConnected = NetworkState.isOnline();

                // With the audio service bound, playback states are reconciled as well. Without it
                // only pinned and downloaded entries are checked.
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    // When the service plays another list, each item is compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingItem = isCurrentPlaylist ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();

                    final int size = owner.playlist.size();

                    // The loop checks isCancelled on each step, so onStop's cancel ends it early.
                    for (int index = 0; index < size && !isCancelled(); index++) {

                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            // Check item settings, and update if necessary

                            final String itemPath = item.uri;
                            final boolean itemIsPlaying = item.isSameAs(playingItem);

                            if (owner.cacheService.hasItem(itemPath)) {
                                CacheItem cacheItem = owner.cacheService.getItem(itemPath);
                                // A pinned entry whose file is missing, or whose storage is not
                                // ready, is unpinned.
                                if (cacheItem.pinned) {
                                    // Pinned files should always have associated files
                                    boolean haveDownloadedFile = storageReady && owner.isCachedFile(cacheItem.path);
                                    if (!haveDownloadedFile) {

                                        // Make sure to unpin file
                                        owner.cacheService.setItemFlag(itemPath, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // An unpinned DOWNLOADED entry gets its flag set true when its
                                    // file exists, and is reset to NONE otherwise. Either way it
                                    // counts as a change.
                                    boolean haveDownloadedFile = storageReady && owner.isCachedFile(cacheItem.path);
                                    if (haveDownloadedFile) {
                                        owner.cacheService.setItemFlag(itemPath, true);
                                    } else {
                                        owner.cacheService.setItemState(itemPath, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // Reads state from the CacheItem fetched before the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // While online, a QUEUED downloadable, non-live item starts
                                // downloading.
                                if (isConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        owner.cacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !itemIsPlaying)) {

                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED.
                                    owner.cacheService.setItemState(itemPath, CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while it
                            // plays, and PAUSED while paused. A stopped service leaves its entry
                            // as set above.
                            if (isCurrentPlaylist && itemIsPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemState(itemPath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemState(itemPath, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemState(itemPath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // Same file reconciliation as above, without any playback states.
                    final int size = owner.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); index++) {

                        AudioItem item = owner.playlist.getItem(index);

                        if (item != null) {
                            // Check item settings, and update if necessary

                            String itemPath = item.uri;

                            if (owner.cacheService.hasItem(itemPath)) {

                                CacheItem cacheItem = owner.cacheService.getItem(itemPath);
                                if (cacheItem.pinned) {
                                    final boolean haveDownloadedFile = storageReady && owner.isCachedFile(cacheItem.path);
                                    if (haveDownloadedFile) {
                                        // A pinned entry with its file present is skipped, so it
                                        // does not count as a change.
                                        continue;
                                    }
                                    owner.cacheService.setItemFlag(itemPath, false);
                                } else {
                                    // Unpinned entries other than DOWNLOADED are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    final boolean haveDownloadedFile = storageReady && owner.isCachedFile(cacheItem.path);

                                    // Revert the item to not downloaded
                                    if (haveDownloadedFile) {
                                        owner.cacheService.setItemFlag(itemPath, true);
                                    } else {
                                        owner.cacheService.setItemState(itemPath, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after one of the updates above.
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed so onPostExecute can read it from the raw Object result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean haveChange = (Boolean) result;
            // Nothing is redrawn after cancellation or when no entry changed.
            if (!isCancelled() && haveChange && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles playback broadcasts only while the service holds this playlist, so events from other
     * screens' playback are ignored. It updates the title, time, seek bar, buttons, blinking and
     * list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // This also filters out ERROR broadcasts whenever the service plays another list or is
            // unbound.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev28487.app291093.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.STATE");
                intent.getIntExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 0);

                // STATE must hold an AudioService.PlaybackState name; a missing or unknown value makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed time before
                    // audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and shows play. The title is blanked unless it
                    // already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // updateNowPlaying also schedules the progress ticks.
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);

                        stopBlinking();
                        break;
                    // A paused track shows play and a blinking time.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so per-track state indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev28487.app291093.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0. Without a seek bar only the text changes.
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.mivorio.dev28487.app291093.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);

                    String timeText = TimeFormatter.format(value);
                    setTimeText(timeText);
                } else {
                    // Only reset time
                    int value = intent.getIntExtra("com.mivorio.dev28487.app291093.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(value);
                    setTimeText(timeText);
                }
            } else if ("com.mivorio.dev28487.app291093.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.NOW_PLAYING_TEXT");
                if (s != null && s.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                } else {
                    s = getString(R.string.no_track);
                }

                setTitleText(s);
            } else if ("com.mivorio.dev28487.app291093.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing. NOW_PLAYING_TEXT_CHANGED is all we need.
            } else if ("com.mivorio.dev28487.app291093.broadcast.ERROR".equals(action)) {

                // Errors replace the title text; a null message leaves the title alone.
                String errorMessage = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.ERROR_MESSAGE");

                if (errorMessage != null) {

                    setTitleText(errorMessage);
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
     * Registered in onStart for the two results SetRingtoneService sends after setRingtone starts
     * it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev28487.app291093.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Adopts playlists that the manager has loaded or expanded, falls back to expanding when
     * nothing could be loaded, and stops the refresh spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev28487.app291093.Radio40407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed against the old playlist before it is replaced: the new list is handed
                // to the service directly only if the service had no playlist or the same one.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat resets to OFF. Shuffle is read from the old playlist here, before the
                // swap, so it carries over.
                Playlist.RepeatMode repeatMode = playlistRepeatDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Set playlist in view and update view
                final Playlist storedPlaylist = Radio40407_PlaylistManager.getPlaylist();
                // A null stored playlist leaves everything unchanged.
                if (storedPlaylist != null) {
                    playlist = storedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist keeps the service's current track and state when the
                    // service already plays this playlist.
                    syncServicePlaylist(playlist);

                    setupPlaylistView();
                    // The adopted list is saved back to FILE_PLAYLIST.
                    savePlaylist();

                    // Make sure queue playlist stays in sync
                    if (isCurrentPlaylist) {
                        // Update audio service playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // A paused track of this list gets the blinking time, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev28487.app291093.Radio40407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved list, so the list is expanded from the resource arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev28487.app291093.Radio40407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption as PLAYLIST_LOADED, without saving, because refreshPlaylist
                // already asked the manager to save after expanding.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = playlistRepeatDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Set playlist in view and update view
                final Playlist storedPlaylist = Radio40407_PlaylistManager.getPlaylist();
                if (storedPlaylist != null) {
                    playlist = storedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistView();

                    // Make sure queue playlist stays in sync
                    if (isCurrentPlaylist) {
                        // Update audio service playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist was stored.
                stopRefreshSpin();
            } else if ("com.mivorio.dev28487.app291093.Radio40407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev28487.app291093.Radio40407.PlaylistManager.broadcast.ERROR".equals(action)) {

                // STATUS must hold a PlaylistStatus name; an unknown value makes valueOf throw,
                // while a missing one is skipped.
                final String statusString = intent.getStringExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.STATUS");
                if (statusString != null) {

                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only a failed expansion needs a response here: the spinner that
                        // refreshPlaylist started is stopped.
                        case ERROR_EXPANDING:
                            // Expanded playlist failed to load
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
