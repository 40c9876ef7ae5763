/*
 * Owns one MediaPlayer at a time and the Playlist it plays from, driven by intents arriving in
 * onStartCommand. For a playlist index, play builds a fresh player, taking a pinned cached file
 * first, then an asset under the playlist folder, then the raw uri, and prepares it
 * asynchronously. onPrepared, onCompletion and onError move the state on. A play for a playlist
 * not yet held waits in pendingPlaylistId until a manager calls onPlaylistLoaded, which posts to
 * the main thread.
 */
package com.mivorio.dev28487.app291093;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a screen's playlist on a MediaPlayer. Binding never plays; PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS arrive as started intents, and every change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * The state names travel as the EXTRA_STATE string. They are also copied onto
     * Playlist.playbackState, which the list rows read.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String P = "com.mivorio.dev28487.app291093.";
    static final String ACTION_START = P + "audio.action.START";
    static final String ACTION_PLAY = P + "audio.action.PLAY";
    static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    static final String ACTION_STOP = P + "audio.action.STOP";
    static final String ACTION_NEXT = P + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = P + "broadcast.ERROR";
    static final String EXTRA_STATE = P + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = P + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";

    /** The audio cache the screens keep, whose downloaded copies play instead of the stream. */
    static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, for the playlist managers' hooks. */
    private static volatile WeakReference<AudioService> instance = new WeakReference<>(null);

    /**
     * Taken from EXTRA_PLAYER_TYPE on bind and on PLAY, keeping the old value when the extra is
     * absent, and sent with every state broadcast.
     */
    public int playerType;

    /**
     * Runs posted work on the main looper, the thread where onStartCommand also runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * These fields are volatile because onPlaylistLoaded reads the service's fields from a worker
     * thread.
     */
    private volatile Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    private String nowPlayingText;
    /** A PLAY for a playlist this service does not hold waits here for onPlaylistLoaded. */
    private volatile String pendingPlaylistId;
    /**
     * Read only after the pending id still matches on the main thread.
     */
    private volatile int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published for the static manager hooks. The weak reference does not keep a destroyed
        // service alive.
        instance = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = new WeakReference<>(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding only records the player type and hands back a binder wrapping this service.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            // next and previous only move the playlist's index, and play then starts the new
            // current track. A false return leaves everything as it was.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: after the process is killed, the system does not recreate the service
        // to replay a command.
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        // With no index extra, the playlist's current index is used, or 0 when there is no
        // playlist.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Another screen's list: its manager loads it, and onPlaylistLoaded plays the track.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The id and index are stored before the load is sent, so a load that finishes at once
            // still finds them.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            // Until the list arrives, the title passed in serves as the now-playing text.
            setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
            // With no load intent the request stays parked until some manager loads that id.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait and reports that there is no
                    // playlist.
                    pendingPlaylistId = null;
                    sendError(getString(R.string.error_no_playlist));
                }
            }
            return;
        }
        if (playlist == null) {
            sendError(getString(R.string.error_no_playlist));
        } else if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            play(index);
        }
    }

    /** Called on a playlist manager's worker thread right after a fresh load. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance.get();
        // The id is checked here on the worker thread and again on the main thread, because
        // stopPlayback or setAutoResume can clear it in between.
        if (service != null && playlist != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        // An index that does not fit the loaded list makes play send the no-track
                        // error.
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /** Called on a playlist manager's worker thread with the list as it was before expansion. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            sendError(getString(R.string.no_track));
            return;
        }
        // The old player is released first, so at most one player exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // A cached copy takes priority over the item's own source. streaming is true only for a
        // remote item with no cached copy.
        File cached = cachedFile(currentItem);
        streaming = cached == null && currentItem.isRemote();
        try {
            if (cached != null) {
                player.setDataSource(cached.getPath());
            } else if (currentItem.isAsset()) {
                // Example: with folder music and uri a.mp3 it opens music/a.mp3, and with an empty
                // folder it opens a.mp3.
                String path = TextUtils.isEmpty(playlist.folder) ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
        } catch (IOException | RuntimeException e) {
            // A failure before preparing releases the player, sets Stopped, and reports the
            // exception message, or the uri when there is no message.
            fail(e.getMessage() != null ? e.getMessage() : currentItem.uri);
            return;
        }
        // Broadcast order: the Preparing state, the now-playing text, the track change and a zero
        // position all go out before prepareAsync, whose completion arrives in onPrepared.
        setState(PlaybackState.Preparing);
        setNowPlayingText(getNowPlayingText());
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        sendPosition(0);
        player.prepareAsync();
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /** Stops the current track and sets its position back to the start. */
    void stopPlayback() {
        // Clearing the pending id cancels a play still waiting for its list. The text is cleared
        // even when playback was already stopped, in which case nothing is broadcast.
        pendingPlaylistId = null;
        nowPlayingText = null;
        if (state != PlaybackState.Stopped) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            sendPosition(0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparation finishes.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** A track's end: one track repeats, else on through the list as its modes say, else stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply its own modes. A false return ends playback.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playing_track, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError(message);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // This copy of the state is what the list adapter reads when rows rebind.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void sendPosition(int position) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the screen's list; playing it is up to a PLAY intent. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        // Returns null once stopped, even though currentItem still holds the last item.
        return hasTrack() ? currentItem : null;
    }

    /** Position in seconds; -1 with no track, and for a live stream. */
    public int getPosition() {
        if (!hasTrack() || player == null || currentItem.source.isLiveStream()) {
            return -1;
        }
        // MediaPlayer reports milliseconds, and integer division truncates, so 1999 ms reads as 1
        // second. While preparing, the position is 0 without asking the player.
        return state == PlaybackState.Preparing ? 0 : player.getCurrentPosition() / 1000;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        if (hasTrack()) {
            // Priority: the current item's title, else its uri. With no track it uses the text
            // last set, else the no-track string.
            return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
        }
        return TextUtils.isEmpty(nowPlayingText) ? getString(R.string.no_track) : nowPlayingText;
    }

    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    /** The cache's downloaded copy of the item, or null. */
    static File cachedFile(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.findCacheMap(CACHE_FILE);
        if (cache == null || !cache.isCached(item.uri)) {
            return null;
        }
        // A pinned entry whose file no longer exists counts as not cached, so play falls back to
        // the item's own source.
        File file = new File(cache.getPath(item.uri));
        return file.exists() ? file : null;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** false cancels a play that waits for its playlist to load. */
    public void setAutoResume(boolean autoResume) {
        // true changes nothing.
        if (!autoResume) {
            pendingPlaylistId = null;
        }
    }

    /**
     * These getters return the action strings that onStartCommand handles.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
