/*
 * Shows a list of radio tracks, binds to an audio playback service and an audio cache service, and
 * mirrors playback in play, pause and stop buttons, a time label and a seek bar. The playlist is
 * built directly from resource arrays, or, when those arrays describe an expandable playlist,
 * requested from a playlist manager service whose load, expand, save and error results come back
 * as local broadcasts. onStart binds both services and registers three receivers, and onStop
 * saves, cancels the cache sync, unbinds and unregisters them, so callbacks must cope with a null
 * audioService or audioCache. Row context menus lead to sound assignment behind permission checks,
 * sharing, cache actions and a track info dialog.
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

public class Radio40405 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Name given to every playlist this activity builds, both in refreshPlaylist and in the
     * non-expandable branch of onCreate, so playlists built either way carry the same name.
     */
    private static final String R_40405_PLAYLIST = "Radio40405/radio_playlist_291093_28487_40405";

    /**
     * One file name is passed to every load, save and expand request and to createLoadIntent for
     * the download-and-play pending intent, so all of them read and write the same stored
     * playlist.
     */
    private static final String RADIO_40405_PLAYLIST_FILE = "Radio40405_playlist.json";
    private static boolean active = true;

    private AudioService audioService;
    /**
     * serviceBinding marks a bind request still in flight, so onStart does not call bindService a
     * second time before onServiceConnected sets serviceBound; onStop clears both flags.
     * cacheBound is set only by AudioCacheServiceConnection and cleared on disconnect or unbind.
     */
    private boolean serviceBound = false, serviceBinding = false, cacheBound;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCache;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material"); }
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    @Override protected boolean isToolbarEnabled() { return true; }
    /**
     * A result of -1 leaves the controls bar background alone; any other value is stored as
     * toolbarColor and painted on the bar if the inflated controls exist. The text color always
     * goes to applyThemeColor, where -1 again means resolve a color from the theme.
     */
    @Override protected void onToolbarSwatchReady(int result, int textColor) {
        if (result != -1) {
            toolbarColor = result;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Radio40405_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
    /**
     * Lower-cases the fixed type label and appends a suffix, giving radio_event.
     */
    private static String getAnalyticsEventName() { return "Radio".toLowerCase() + "_event"; }

    /**
     * Holds the last text passed to setTrackTitle, even when no title view exists yet. It is saved
     * under StatusText and compared with the no_track string to decide whether a stopped player
     * should blank the title or keep the placeholder.
     */
    private String statusText;
    /**
     * Resolved once in onCreate through AppNameResolver and later used to look up the application
     * name for share messages that have no track text.
     */
    int iconId = -1;
    /**
     * Overwritten in every onStart from PodcastPreferences, so the initial STREAM value only holds
     * until the activity first starts.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    private TextView timeText;
    private SeekBar seekBar;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    private Playlist playlist;
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * carried across recreation under NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Set when a refresh spinner is requested before the menu item exists; onCreateOptionsMenu
     * starts the spinner once the item is found, and stopRefreshAnimation clears the flag.
     */
    private boolean progressPending;
    /**
     * True when the resource arrays describe an expandable playlist; it decides whether onStop
     * saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private TrackInfoLoader cacheLoader;
    /**
     * Created during field initialisation on the thread that builds the activity, so runnables
     * posted by showTrackInfo and the track info fallbacks run on that thread's looper.
     */
    private final Handler handler = new Handler();

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the audio service's local broadcasts. Every action is ignored while
     * isPlaybackActive is false, that is while the service is unbound or holds a different
     * playlist, so another list's playback never reaches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            // The STATE_CHANGED branch drives buttons, blinking and seek bar from the new state,
            // then redraws the list so rows reflect the current track.
            if ("com.mivorio.dev28487.app291093.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.STATE");
                intent.getIntExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold an AudioService.PlaybackState name. valueOf throws on a
                // missing or unknown name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                // Preparing and Playing show the pause button, Stopped and Paused show play. Only
                // Paused starts the blinking time label; each other handled state stops the blink
                // and leaves the label visible.
                switch (newState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is only ever looked up here; onStop drops the reference, so
                        // the first Stopped broadcast after a restart finds it again.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A title equal to the no_track placeholder survives a stop; any other
                        // title is blanked so a stopped player shows no stale track name.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // recyclerView is assigned in onCreate before any receiver is registered, so it is
                // dereferenced here without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev28487.app291093.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0. Without a seek bar only the time label
                // is updated, with the same formatted position.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev28487.app291093.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev28487.app291093.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev28487.app291093.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text is replaced by the no_track placeholder. A real text
                // arriving while the service reports Stopped is blanked instead, unless the
                // current title is the placeholder, which matches the Stopped handling above.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev28487.app291093.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev28487.app291093.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title untouched; a present one replaces it,
                // so errors show where the track name normally is.
                String errorMsg = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.ERROR_MESSAGE");

                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    private Toast toast = null;
    /**
     * One Toast is created lazily with empty text and reused, so successive messages go through
     * the same toast object. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Starts at a fixed default until applyThemeColor runs; onCreate ends with applyThemeColor(-1)
     * and the toolbar swatch callback calls it again.
     */
    private int themeColor = -536870913;
    private int toolbarColor;
    private int themeAccent = -536870913;
    /**
     * With accent -1 the text color comes from the theme named by the toolbar_theme attribute; if
     * that attribute resolves to 0, themeColor keeps its previous value. Any other accent is used
     * as is.
     */
    private void applyThemeColor(int accent) {
        if (accent == -1) {
            // no accent color, use highlight
            int layoutResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (layoutResId != 0) {
                int layoutColor = ThemeUtils.obtainTheme(this, layoutResId);
                themeColor = ThemeUtils.getTextColor(layoutColor);
            }
        }
        else {
            themeColor = accent;
        }

        // themeAccent defaults to themeColor and is replaced by the theme's accent color only when
        // toolbar_theme resolves to a theme.
        themeAccent = themeColor;
        int layoutResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (layoutResId != 0) {
            int layoutColor = ThemeUtils.obtainTheme(this, layoutResId);
            themeAccent = ThemeUtils.getAccentColor(layoutColor, themeColor);
        }

        // Each view is looked up and null-checked because the controls come from a stub that may
        // not have inflated; play, pause and stop icons are tinted with SRC_IN so only their
        // shapes take the color.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reconciles the cache records of every playlist item with the files on disk and with the
     * audio service's current item, on a background thread. It is started from
     * AudioCacheServiceConnection after the cache binds, and its Boolean result tells
     * onPostExecute whether the list must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground dereferences it at once.
         */
        Radio40405 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a cache record is changed; starting a queued download does not
            // set it.
            boolean result = false;

            if (activity.playlist != null && activity.audioCache != null) {
                // Both checks run once for the whole pass. When storage is not ready, every
                // fileExists below is false, so each pinned item loses its flag and each unpinned
                // DOWNLOADED item drops to NONE.
                boolean storageReady = NetworkState.isStorageReady();
                boolean online = NetworkState.isOnline();

                if (activity.audioService != null) {
                    // When the service plays another playlist, isPlaylistItem is computed against
                    // AudioItem.empty() instead of the service's item.
                    boolean playlistRunning = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playlistItem = playlistRunning ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // isCancelled is checked before each item so onStop's cancel ends the pass
                    // between items.
                    int count = activity.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaylistItem = item.isSameAs(playlistItem);

                            // check if item exists in cache
                            if (activity.audioCache.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCache.getItem(uri);

                                if (cacheItem.pinned) {
                                    // clear the flag if the cached file is gone
                                    boolean fileExists = storageReady && activity.isCachedFileExists(cacheItem.path);
                                    if (!fileExists) {
                                        activity.audioCache.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED record gets its flag set when its
                                    // file exists, and is reset to NONE when it does not; either
                                    // way the record changed.
                                    boolean fileExists = storageReady && activity.isCachedFileExists(cacheItem.path);
                                    if (fileExists) {
                                        activity.audioCache.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCache.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // Queued downloads start only when online and only for
                                // downloadable items that are not live streams. Records left in
                                // PLAYING or STREAMING are set to STOPPED unless they belong to
                                // the service's current item of this same playlist.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    // start queued download
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {	// don't try to download streams
                                        activity.audioCache.startDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistRunning || !isPlaylistItem)) {
                                    activity.audioCache.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // update item state for playlist item
                            if (playlistRunning && isPlaylistItem) {
                                // For the current item of the running playlist the record follows
                                // the service: STREAMING or PLAYING while playing, PAUSED while
                                // paused, unchanged otherwise. This runs even for items the cache
                                // has no record of.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCache.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCache.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCache.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // look for files in cache that have been removed from file system externally
                    int count = activity.playlist.size();
                    // Without a bound audio service only the file-existence part runs, so no
                    // download starts and no playback state is written.
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String uri = item.uri;

                            // check if item exists in cache
                            if (activity.audioCache.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCache.getItem(uri);

                                if (cacheItem.pinned) {
                                    boolean fileExists = storageReady && activity.isCachedFileExists(cacheItem.path);
                                    if (!fileExists) {
                                        activity.audioCache.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = storageReady && activity.isCachedFileExists(cacheItem.path);
                                    if (fileExists) {
                                        activity.audioCache.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCache.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCache;
            }

            // Boxed because the task is declared with raw AsyncTask types; onPostExecute unboxes
            // it.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; a cancelled task never touches the list, so onStop's cancel
            // keeps a late result away from the adapter.
            boolean refreshAdapter = ((Boolean)result).booleanValue();

            if (!isCancelled()) {
                if (refreshAdapter && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private CacheSyncTask cacheTask;

    private void savePlaylist() {
        // The playlist object itself goes to the manager through its static setPlaylist before the
        // SAVE request starts; the manager answers with PLAYLIST_SAVED or ERROR broadcasts.
        Intent intent = new Intent("com.mivorio.dev28487.app291093.Radio40405.PlaylistManager.action.SAVE", null, this, Radio40405_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", RADIO_40405_PLAYLIST_FILE);
        Radio40405_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager an empty seed playlist with this activity's name, class-name id, automatic
     * add mode, current shuffle mode and repeat off, then asks it to expand that seed from the
     * four resource arrays.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev28487.app291093.Radio40405.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio40405_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = R_40405_PLAYLIST;
        builder.addMode = Playlist.AddMode.AUTOMATIC;
        // getPlaybackMode reads the current playlist first, so a refresh keeps the user's shuffle
        // choice.
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio40405_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40405_track_files);
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40405_track_titles);
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40405_track_descriptions);
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40405_track_types);
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", RADIO_40405_PLAYLIST_FILE);
        // Asks the manager to save right after expanding, which is why the PLAYLIST_EXPANDED
        // handling does not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING status; if the menu is
        // not built yet it is only marked pending.
        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev28487.app291093.Radio40405.PlaylistManager.action.LOAD", null, this, Radio40405_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME", RADIO_40405_PLAYLIST_FILE);
        // maxAge is in milliseconds: onCreate passes one day or 0, onRestart one day. The answer
        // is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which falls back to refreshPlaylist.
        intent.putExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Handles the playlist manager's broadcasts. Loaded and expanded playlists are picked up
     * through the manager's static getPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev28487.app291093.Radio40405.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service holds no playlist or
                // holds one matching the old playlist, in which case the service is given the new
                // one.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat always resets to OFF here, while the shuffle mode is read from the old
                // playlist before it is replaced.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // A null result leaves the current playlist, the list and the service untouched.
                Playlist loadedPlaylist = Radio40405_PlaylistManager.getPlaylist();
                if(loadedPlaylist != null){
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    // A loaded playlist is saved again straight away; the expanded path relies on
                    // SAVE_AFTER_EXPANDING instead.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Same UI restore as onServiceConnected: refresh buttons and time, then blink
                    // the time label if the service is paused on this playlist.
                    refreshPlaybackUi();
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev28487.app291093.Radio40405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt by expansion from the resource
                // arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev28487.app291093.Radio40405.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover rules as the loaded case, without the immediate save.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist loadedPlaylist = Radio40405_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not the manager returned a playlist, so the spinner never stays
                // on after an expansion finishes.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev28487.app291093.Radio40405.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev28487.app291093.Radio40405.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev28487.app291093.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must hold a PlaylistStatus name; valueOf throws on an unknown one.
                    // Only ERROR_EXPANDING has a visible effect, stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev28487.app291093.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applied to every loaded or expanded playlist, so repeat starts OFF each time a playlist
     * arrives from the manager.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // hands the loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. When the service holds no
        // playlist, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // When the service holds a different object from this activity's playlist, the
                // current track is carried over; when it holds the same object, only the playback
                // state is copied.
                if (!current.isSameAs(playlist)) {
                    // A service playing an unrelated playlist keeps it; the new playlist is not
                    // handed over at all.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only when it points at the item
                    // the service is actually playing; otherwise the item is searched in the new
                    // playlist, first as an item and then by URI.
                    int index = current.getCurrentIndex();
                    // For example, if the service plays an item that the expanded list now holds
                    // at index 6, indexOf returns 6 and the new playlist's cursor moves there; if
                    // neither search finds it, index stays -1 and the cursor is left as it was.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state keeps the playbackState later saved by
                // savePlaybackState in step with the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns at once without a list view. The first call creates the adapter with this activity
     * as click and menu listener; later calls swap the playlist into the existing adapter.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio40405));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore saved state
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        // listIndex is written by savePlaybackState into this activity's private preferences; a
        // missing value scrolls to the top.
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay waits for a bound service; if it is not bound yet, onServiceConnected handles
        // autoPlayTrack and playOnLoad instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: the track plays when the service is stopped, or when
                // it is paused on another playlist. A service paused on this playlist is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches){
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is consumed whether or not a track started, so a later call does
                // not play it again.
                autoPlayTrack = -1;
            }
            else if (playOnLoad) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches){
                    playTrack(0);
                }
            }
            else {
                return;
            }

            // Reached only after an autoplay decision; with neither autoPlayTrack nor playOnLoad
            // set the method returned above.
            playOnLoad = false;
        }
    }

    /**
     * Separate preferences file for the REPEAT_MODE and PLAYLIST_MODE keys, distinct from the
     * activity's own getPreferences file used for list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev28487.app291093.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of sources: this playlist's shuffle mode, then the service's, then SEQUENTIAL when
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

    /**
     * Applies the mode to the service and to this playlist, persists its name under REPEAT_MODE
     * with a synchronous commit, and shows the message when it is non-empty; menu items pass null
     * to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences state = getAudioPreferences();
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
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
     * Sets the mode on this playlist and on whatever playlist object the service holds, which may
     * be this same object or another list, then persists it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String confirmMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences state = getAudioPreferences();
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (confirmMessage != null && confirmMessage.length() > 0) {
            showToast(confirmMessage);
        }
    }

    private class AudioCacheServiceConnection implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; a cleared reference would make
            // audioCache null and the calls below throw.
            ServiceBinder binder = (ServiceBinder)service;
            audioCache = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // The cache switches to its shared data file and preloads this activity's own cache
            // file before the sync task runs against its records.
            audioCache.switchFile("audio_cache.dat");
            audioCache.preload("Radio40405_cache.dat");
            // A new task is created on every connect; onStop cancels and drops it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio40405.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag and cacheLoader are cleared on disconnect; audioCache keeps its
            // reference.
            cacheBound = false;
            cacheLoader = null;
        }
    }

    /**
     * Remember the pending sound type (1 ringtone, 2 notification, 3 alarm) and the row position
     * across the rationale dialog, the system permission request and the write settings screen; -1
     * means nothing pending, and each path resets both when it finishes.
     */
    private int permissionRequest = -1;
    private int permissionTrack = -1;
    /**
     * The type doubles as the permission request code, so onRequestPermissionsResult maps the
     * answer back to the same sound type.
     */
    private void ensureStoragePermission(int type, int position) {
        permissionRequest = type;
        permissionTrack = position;

        // With storage permission missing, either the rationale dialog asks first and OK requests
        // the permission, or the permission is requested directly; the sound is set later in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio40405.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                permissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permission already granted: the type is mapped to its RingtoneManager constant and
            // the sound is set at once. An unknown type does nothing but still clears the pending
            // values.
            switch (type) {
                case 1:		// ringtone
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:		// notification
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:		// alarm
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequest = -1;
            permissionTrack = -1;
        }
    }

    /**
     * Records the pending request, then asks the user; OK opens the system write settings screen
     * for this package, and onActivityResult resumes with the storage permission step.
     */
    private void requestWriteSettings(int type, int position) {
        permissionRequest = type;
        permissionTrack = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev28487.app291093"));
                        // Request code 50 is the value onActivityResult checks to recognise the
                        // return from this screen.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequest = -1;
                        permissionTrack = -1;
                        break;
                }
            }
        },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                });
    }

    /**
     * Before API 23 no special permission exists, so true; from 23 on the system's canWrite answer
     * decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and telephony for ringtones. Each failure shows a long toast and returns; success
     * starts SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // isNonGsmPhone is true for any device reporting a phone type, so only
                    // ringtones on devices without telephony are refused here.
                    if (!isNonGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to a user-facing name for messages; any other type throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * with back or an outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the sound types used in ensureStoragePermission. An empty
     * grantResults array, as from an interrupted request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:		// ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:		// notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:		// alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared for every request code, including those passed to super.
        permissionRequest = -1;
        permissionTrack = -1;
    }

    /**
     * The result code is not consulted; the write permission is re-checked directly, and the flow
     * continues only when a sound type and row are still pending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && permissionTrack != -1) {
                    ensureStoragePermission(permissionRequest, permissionTrack);
                }
            } else {
                permissionRequest = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private int rotation = -1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: controls and list must exist before the playlist is built, because
        // setupList needs the RecyclerView and layout manager.
        super.onCreate(savedInstanceState);

        // listen for broadcasts from the audio service
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio40405_activity_title);

        // The controls stub is inflated with the radio controls layout; NO_ID lets the inflated
        // root keep the id from its own layout.
        ViewStub buttonsStub = (ViewStub)findViewById(R.id.music_controls);
        if (buttonsStub != null) {
            buttonsStub.setLayoutResource(R.layout.radio_controls);
            buttonsStub.setInflatedId(View.NO_ID);
            View inflated = buttonsStub.inflate();
            if (inflated == null) {
                buttonsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and routed to onClick; missing buttons are skipped.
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

        // No null check: recyclerView is dereferenced throughout the class, so the layout must
        // contain this view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (iconId == -1) {
            iconId = AppNameResolver.resolveId(this);
        }

        // Restores dialog and UI state saved by onSaveInstanceState. getTrackInfo turns true when
        // the dialog was showing or a fetch item was saved.
        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            getTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = getTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved fetch item also counts as showing track info when choosing the playlist load
            // age below.
            if (trackInfoItem != null) {
                getTrackInfo = true;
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
            // Restoring progressPending lets onCreateOptionsMenu restart the spinner after
            // recreation.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intentData = getIntent();
        if (intentData != null) {
            // AutoPlayTrack defaults to -1, meaning no autoplay; it is consumed by setupList or
            // onServiceConnected, whichever runs with a bound service first.
            autoPlayTrack = intentData.getIntExtra("AutoPlayTrack", -1);
            intentData.getBooleanExtra("fromNotification", false);
        }

        // playOnLoad is always false after onCreate, so only an explicit autoPlayTrack starts
        // playback from here.
        playOnLoad = false;

        // If the manager is idle, an expandable playlist is requested asynchronously and anything
        // else is built now from the four resource arrays. If the manager is busy, only the flags
        // are set and the playlist arrives by broadcast.
        if (!Radio40405_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio40405_track_types, R.array.Radio40405_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // A fresh start without a track info dialog accepts a saved playlist up to one day
                // old; a restored dialog state passes 0.
                long maxAge = (!showingTrackInfo && !getTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = R_40405_PLAYLIST;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio40405_track_files,
                        R.array.Radio40405_track_titles, R.array.Radio40405_track_descriptions,
                        R.array.Radio40405_track_types);
                resourceBuilder.addMode = Playlist.AddMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                setupList();
            }
        } else {
            // On a first start during a busy manager the expandable flags are computed here; after
            // recreation they were already restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable =  Playlist.isExpandable(this, R.array.Radio40405_track_types, R.array.Radio40405_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Restarts the spinner while an expansion is still running, since its completion
            // broadcast will stop it.
            if (Radio40405_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColor resolve the text color from the toolbar theme until the swatch
        // callback supplies one.
        applyThemeColor(-1);
    }

    /**
     * Track info dialog state: the text fields fill the dialog in onPrepareDialog and, like the
     * flag and scroll offset, are saved in onSaveInstanceState and restored in onCreate.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * A live stream whose URI equals this value skips the stream fetch; volatile makes a write
     * visible to reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play and track actions go to the audio service only when it is bound; without it the play,
     * pause and stop buttons do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before play, so the play action applies to
                // this list's current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio40405");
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
            // With active playback, previous and next are delegated to the service; otherwise only
            // the playlist cursor moves and the list redraws, and without a playlist a toast
            // reports it.
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a confirmation toast each way.
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a missing playlist or mode counts as
            // OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * Group ids identify the menu action; the item id carries the row position, so
     * onContextItemSelected can find the track.
     */
    private static final int SOUND_MENU_GROUP = 1, NOTIFICATION_MENU_GROUP = 2, ALARM_MENU_GROUP = 3, SHARE_MENU_GROUP = 4,
            TRACK_INFO_MENU_GROUP = 6;

    /**
     * These flags gate both the entries built in onCreateTrackMenu and their handling in
     * onContextItemSelected; with the values here only the share entry is offered. shareVisible
     * controls the options menu share item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio40405");
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Invalid rows get no menu at all; a null item still gets the generic header and the
        // optional entries.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the refusal in setAsSound.
        if (ringtoneAllowed && isNonGsmPhone()) {
            menu.add(SOUND_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 is not a row position, so such items are left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the selected item and shows the progress dialog; onPrepareDialog of
        // that dialog starts the actual fetch.
        if (groupId == TRACK_INFO_MENU_GROUP) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.source.isLiveStream();
                    trackInfoItem = selected;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }

        switch (groupId) {
            case SOUND_MENU_GROUP:
                if (ringtoneAllowed) {
                    // Write settings permission comes first; only when it is held does the storage
                    // permission step run, with the type matching this group.
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                return true;

            case NOTIFICATION_MENU_GROUP:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                return true;

            case ALARM_MENU_GROUP:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                return true;

            case SHARE_MENU_GROUP:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String label = formatTrackLabel(selected);
                            // A zero-length label falls back to a listening_to message naming the
                            // application.
                            String shareMessage = label.length() == 0
                                    ? getString(R.string.listening_to, AppNameResolver.getAppName(this, iconId)) : label;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
                return true;

            // Download and play builds a pending play intent for this row and hands it to the
            // cache download with autoplay, or sends a DOWNLOAD intent when the cache is not
            // bound.
            case 11:	// download and play
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // play intent and the nested load intent stay distinct instead of matching
                        // each other.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev28487.app291093.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_MANAGER_PREFIX", Radio40405_PlaylistManager.getPreferencesPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev28487.app291093.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio40405_PlaylistManager.createLoadIntent(this, RADIO_40405_PLAYLIST_FILE);
                        // The nested pending intent reloads this activity's playlist file through
                        // the manager.
                        playIntent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCache != null) {
                                audioCache.download(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio40405");
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            // Download only: through the bound cache when available, otherwise by a DOWNLOAD
            // intent with AUTOPLAY false; live streams and non-downloadable items are ignored.
            case 12:	// download
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.source.isLiveStream()) {
                        if (audioCache != null) {
                            audioCache.startDownload(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            // Cancelling needs the bound cache; without it nothing happens.
            case 13:	// cancel download
                if (playlist != null && audioCache != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCache.cancelDownload(selected.uri);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15:	// play
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio40405");
                return true;

            // Pause and stop act only when the row is the current item of the playlist the service
            // is playing, and turn auto-resume off first.
            case 16:	// pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 17:	// stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            // Reset stops playback first when the row is the service's current item, then sets the
            // item's cache progress to 0; the list redraws only when something changed.
            case 18:	// reset cached item
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();
                        if (audioCache != null) {
                            audioCache.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCache != null) {
                        audioCache.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Delete goes through the bound cache or, without it, a DELETE intent to the cache
            // service.
            case 19:	// delete cached file
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCache != null) {
                            audioCache.deleteItem(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev28487.app291093.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Synchronized, and statusText is stored even when the view is missing, so onSaveInstanceState
     * always sees the last title. The view is looked up lazily because onStop and playTrack drop
     * the reference.
     */
    private synchronized void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * -1 means no pending autoplay; set from the starting intent in onCreate.
     */
    private int autoPlayTrack = -1;
    private boolean playOnLoad = false;
    /**
     * On connect the UI is refreshed, then the playlists are reconciled: a service with no or an
     * empty playlist receives this one, and a service holding the same playlist has its object
     * adopted here so both share one index and state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.serviceRef.get();
            // Set before refreshPlaybackUi so the refresh works with the newly bound service.
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here on this activity and the service share one playlist object,
                        // and the adapter is switched to it.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending autoplay runs now that the service is bound, and both triggers are
                // cleared so setupList does not repeat it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                }
                else if (playOnLoad) {
                    playTrack(0);
                    playOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new AudioCacheServiceConnection();
    /**
     * Each tick flips the time label between visible and invisible; stopTimeBlink forces it back
     * to visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                timeText.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private boolean timeBlinkOn = false;
    /**
     * Polls the service position once a second while playing, rescheduling itself on the seek bar
     * or, without one, on the time label; it stops rescheduling once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means none is available; the label then shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // setTimeText has just looked the label up, so timeText is normally set
                        // here.
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Blinking stops only when the label exists; the label is then made visible so it is not left
     * hidden mid-blink.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && timeText != null) {
            blinkTimer.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the label up lazily, so callers may run before or after the controls are found.
     */
    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView)findViewById(R.id.time_current);
        }

        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * Acts only while the service plays this playlist. The title is re-read only when the view
     * reference was dropped, which playTrack and onStop do.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeString = "0:00";
                if (position != -1) {
                    timeString = TimeFormatter.format(position);
                }
                setTimeText(timeString);
                // Starts the one-second polling only while playing and when the label exists.
                if (audioService.isPlaying() && timeText != null) {
                    timeText.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Central guard: true only when a bound service holds a playlist matching this one.
     */
    private boolean isPlaybackActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean playing) {
        // For example, a service playing another playlist reports playing, but this screen still
        // shows the play button.
        boolean showPause = playing && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Before the options menu exists, the request is only remembered in progressPending; otherwise
     * the refresh item shows the progress layout as its action view.
     */
    private void startRefreshAnimation() {
        if (refreshItem == null) {
            progressPending = true;
        } else {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * True for any device reporting a phone type other than NONE, GSM included, and also when no
     * TelephonyManager is available.
     */
    private boolean isNonGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }

        return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The cursor moves even without a bound service, so the list highlights the row; playback
     * starts only with an item from the adapter and a bound service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            // The service receives this playlist and a play request for the row's index, and
            // trackTitleView is dropped so refreshPlaybackUi reads the new title.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev28487.app291093.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;

            // If the service is not bound yet, binding with the same intent lets
            // onServiceConnected refresh the UI later.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Saves the first completely visible row, or 0 when none is, as listIndex for setupList, plus
     * the playlist's state and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is captured only while the dialog is showing; otherwise the last
     * stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * The bind is skipped while bound or binding, and each receiver is registered only when its
     * field is null, pairing with onStop, which unregisters and nulls them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Player mode is re-read on every start.
        playerType = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev28487.app291093.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev28487.app291093.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app291093.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev28487.app291093.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev28487.app291093.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev28487.app291093.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev28487.app291093.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app291093.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev28487.app291093.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app291093.Radio40405.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev28487.app291093.Radio40405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev28487.app291093.Radio40405.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev28487.app291093.Radio40405.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev28487.app291093.Radio40405.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the service binds; onServiceConnected repeats it.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters all three receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio40405_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        // Dropped views are found again lazily by setTrackTitle and the Stopped broadcast.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * False when the cache is unbound or the name is null or empty; otherwise the cache maps the
     * name to a path that is checked on the file system.
     */
    private boolean isCachedFileExists(String filename) {
        // check if the file exists
        return audioCache != null && filename != null && filename.length() > 0
                && new File(audioCache.getItemPath(filename)).exists();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves list position and playback state each time the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Only expandable playlists are refreshed on restart: an EXPANDED status re-expands, a SAVED
     * status reloads with a one-day limit, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio40405_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Cancels any running track info fetch and drops the service reference before the superclass
     * tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareVisible the share item is always shown as an action with an icon; otherwise it
        // is removed.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else{
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when refreshNeeded; a spinner requested earlier starts now
        // that the item is found.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true; shuffle items and repeat items without a playlist set result
     * false, and every false result is passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.share: {
                String shareMessage = "";

                // Sharing prefers the service's now-playing text, ignoring the no_track
                // placeholder, and appends the URI of a remote item; otherwise it uses the label
                // of this playlist's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    shareMessage = formatTrackLabel(item1);
                }

                // With no text at all the message names the application instead.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppNameResolver.getAppName(this, iconId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
            }
            break;

            case R.id.refresh:
                savePlaybackState();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio40405");
                Analytics.logAction("Radio", "Refresh", null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // These return false after changing the mode, so the superclass also sees the
            // selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // no message
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // no message
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // no message
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            // Shows only a fixed toast for this item.
            case R.id.goto_current_track:
                Toast.makeText(this,  R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                result = false;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Builds a track label wrapped in the listening_to string. For example, title Song, artist A
     * and album B give Song (A, B); a remote item then gets a space and its URI appended; without
     * a title the URI alone is used.
     */
    private String formatTrackLabel(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Inside the brackets artist, album and year are joined with commas, skipping any
                // that are empty.
                if (haveArtist || haveAlbum || haveYear) {
                    msg = title + " (";
                    if (haveArtist) {
                        msg += artist;
                        if (haveAlbum) {
                            msg += ", " + album;
                        }
                        if (haveYear) {
                            msg += ", " + year;
                        }
                    } else if (haveAlbum) {
                        msg += album;
                        if (haveYear) {
                            msg += ", " + year;
                        }
                    } else if (haveYear) {
                        msg += year;
                    }

                    msg += ")";
                } else {
                    msg = title;
                }

                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0){
                    msg = item.uri;
                }
            }
        }
        // Even an empty label is wrapped in listening_to, so callers always receive that format.
        return getString(R.string.listening_to, msg);
    }

    /**
     * A null URI is never new; any other URI is new unless it equals lastBadHtml.
     */
    private boolean isNewTrackInfoHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private AudioItem trackInfoItem;
    /**
     * Holds whichever info task is running, so the progress dialog's cancel and onDestroy can stop
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Dialog ids passed to showDialog and removeDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2, GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog can fill it on each showing; OK and cancel
                // both clear showingTrackInfo so it is not restored after recreation.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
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
                        })
                        .create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel stops the fetch, forgets the item and removes the dialog so the next
                // showing builds a fresh one; without a running task nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, each section is filled from the stored fields; for the progress dialog,
     * the fetch for the pending item starts here, on every showing.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Each section's heading, divider line and text are shown when its value is
                // non-empty and hidden otherwise; an empty title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the description is laid out,
                            // restoring the offset saved across recreation.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case GETTING_TRACK_INFO_DIALOG: {
                // Live streams use a stream info task, assets an asset info task and any other
                // item a file info task; each task is stored in trackInfoTask.
                final AudioItem item = trackInfoItem;

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // A live stream whose URI equals lastBadHtml skips the fetch and shows the
                        // dialog at once with empty metadata.
                        if (isNewTrackInfoHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Radio40405TrackDownloadListener(this, item));

                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // TrackMetadata.empty() makes showTrackInfo use the plain title and no
                            // status block.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                        break;
                    }

                    trackInfoItem = item;
                    MetadataListener callback = new Radio40405TrackInfoMetadataListener(this, item);

                    // Asset paths get the playlist folder as prefix, so folder music and URI a.mp3
                    // open music/a.mp3; an empty or missing folder uses the URI alone.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending fetch is dropped and a
                            // fallback runnable is posted for the same item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio40405TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        // Other items pass their URI to the file info task.
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                } else {
                    // A missing item posts an error notifier and logs the failure.
                    if (handler != null) {
                        handler.post(new Radio40405TrackInfoErrorNotifier(this));
                    }
                    Analytics.logAction("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /** Drops the pending fetch, as showTrackInfo does first. */
    void clearLoadingState() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The dialog's views are filled by onPrepareDialog when it shows. */
    void updateTrackInfoViews() {
    }

    /**
     * The next info dialog opens its description at the top.
     */
    void resetTrackInfoPanel() {
        trackInfoScrollY = 0;
    }

    /**
     * The pending fetch is cleared at once; the dialog work is posted to handler, so it runs on
     * the looper the activity was created on.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String shoutcast;
                    String title;
                    // Metadata is compared by identity with TrackMetadata.empty(); only real
                    // metadata adds its description to the title and builds the status, listener
                    // and bitrate lines.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");

                        String description = metadata.getDescription();
                        if (description.length() > 0) {
                            title = item.title + newLine + newLine + metadata.getDescription();
                        } else {
                            title = item.title;
                        }

                        // online is an int; any non-zero value counts as online.
                        String statusText = getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListenersText = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, metadata.bitrate);
                        shoutcast = statusText + newLine + currentListenersText + newLine + peakListenersText + newLine + maxListenersText + newLine + bitrateText;
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Setting the flag before showDialog lets onPrepareDialog fill the views on
                    // this showing.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // The analytics label records whether the item's URI differs from lastBadHtml.
                    boolean valid = isNewTrackInfoHtml(item.uri);
                    Analytics.logAction("Radio", "Show Track Info", valid ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }
}
