/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. CANCEL intents are seen in onStartCommand
 * on the main thread before they are queued. There they set the cancelled flag and cancel
 * whichever loader or expander is current, while onHandleIntent dispatches the other actions.
 * Every status change goes through setStatus, which writes both the volatile field and
 * SharedPreferences, so the static helpers can read the status from any context. A loaded or
 * expanded playlist is kept in a static field that EXPAND and SAVE read, so those actions depend
 * on an earlier successful LOAD or a setCurrentPlaylist call.
 */
package com.mivorio.dev28487.app291093;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads, expands or saves a Playlist in a background thread and reports its status via local Broadcasts.
 * The current status is also kept in SharedPreferences so that other components can query it.
 */

public class Radio40409_PlaylistManager extends IntentService {

    /**
     * The broadcast action names are built by appending to this prefix; the ACTION_ constants
     * spell the same prefix out literally, followed by "action.".
     */
    public static String getActionPrefix() {
        return
            "com.mivorio.dev28487.app291093.Radio40409.PlaylistManager.";
    }
            // Actions
    private   static final String ACTION_LOAD = "com.mivorio.dev28487.app291093.Radio40409.PlaylistManager.action.LOAD";
    private   static final String ACTION_EXPAND = "com.mivorio.dev28487.app291093.Radio40409.PlaylistManager.action.EXPAND";
    private   static final String ACTION_SAVE = "com.mivorio.dev28487.app291093.Radio40409.PlaylistManager.action.SAVE";
    private   static final String ACTION_CANCEL = "com.mivorio.dev28487.app291093.Radio40409.PlaylistManager.action.CANCEL";

            // Extras
    private   static final String EXTRA_FILENAME = "com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME";
    private   static final String EXTRA_FILES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.FILES_RES_ID";
    private   static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev28487.app291093.PlaylistManager.extra.TITLES_RES_ID";
    private   static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev28487.app291093.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private   static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev28487.app291093.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private   static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev28487.app291093.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns the age check in loadPlaylist off. createLoadIntent sends 0,
     * while onHandleIntent falls back to one day when the extra is absent.
     */
    private   static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev28487.app291093.PlaylistManager.extra.MAX_AGE_MILLISECS"; // Is the loaded file/Playlist too old?
    private   static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries status.name() in error and not-loaded broadcasts, so receivers can tell, for
     * example, NOT_FOUND from STALE.
     */
    private   static final String EXTRA_STATUS = "com.mivorio.dev28487.app291093.PlaylistManager.extra.STATUS";

            // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

            // Preferences holding the current status
    private static final String PREFS_NAME = "com.mivorio.dev28487.app291093.Radio40409.PlaylistManager";

    /**
     * Set in onCreate, before any intent is handled, and used for every broadcast.
     */
    private   LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
     * mirrors the value persisted by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

                                        // The Playlist is shared between activities by storing it as a static variable.
    private   static Playlist currentPlaylist;

    /**
     * Written on the main thread and read on the worker thread. Nothing shown clears it, so it
     * stays set for the rest of this service instance.
     */
    private volatile boolean cancelled; // Set when a CANCEL action arrives
    /**
     * Holds the most recent loader so that onStartCommand and onDestroy can mark a job in progress
     * as cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * The string passed to super names the worker thread.
     */
    public Radio40409_PlaylistManager() { super("Radio40409_PlaylistManager"); }

    /**
     * A max age of 0 means any file that loads is accepted as FRESH, whatever its timestamp.
     */
    static android.content.Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio40409_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null unless a fresh playlist was loaded. The status becomes FRESH, STALE, NOT_FOUND
     * or ERROR_LOADING. On cancel it is left unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxExpiryMillisecs) {
        Playlist playlist = null;

        // Stored in the field before load starts, so a CANCEL arriving during the load can reach
        // this loader.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try
            {
                // The time is taken before loading, so the time the load takes does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long deltaMillis;

                    // Example: a timestamp 1000 ms before now with a max of 86400000 gives a delta
                    // of 1000, which counts as FRESH. A timestamp in the future gives a negative
                    // delta, which counts as STALE whenever the max is above zero.
                    deltaMillis = now - loader.timestamp;

                    if (maxExpiryMillisecs <= 0l || (deltaMillis >= 0l && deltaMillis <= maxExpiryMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists; a stale one is returned
                        // as null.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException exception) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exception) {
                exception.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE);

        if (prefs != null) {
            String statusName;

            if (prefs.contains("STATUS")) {
                statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }

        return result;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end as ERROR_SAVING plus an
     * error broadcast. Success sets SAVED and sends PLAYLIST_SAVED with the filename. The loader
     * field is replaced here, and onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean ok = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    ok = true;
                    this.setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_SAVED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(intent);

                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            } else {
                return;
            }
        }

        // The flag is still false when the inputs were rejected or save threw an exception.
        if (!ok) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * The field is set first, so broadcastError, which reads status, reports the new value. commit
     * writes synchronously, so getStatus in other components sees the change once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {

        this.status = newStatus;

        SharedPreferences prefs = this.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("STATUS", newStatus.name());
                    editor.commit();
                }
            }

    }

    /**
     * The filename and playlist id are attached only when non-null; the current status is always
     * included.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            if (filename != null)
            {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            if (playlistId != null)
            {
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus checkStatus;

        checkStatus = getStatus(context);

        return checkStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from components
     * that hold no reference to the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus checkStatus;

        checkStatus = getStatus(context);

        return (checkStatus == PlaylistStatus.LOADING || checkStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus checkStatus;

        checkStatus = Radio40409_PlaylistManager.getStatus(context);

        return (checkStatus == PlaylistStatus.SAVING || checkStatus == PlaylistStatus.EXPANDING);
    }

    //region IntentService Methods

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // A loader that is busy saving is not cancelled while the status is SAVING.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        Resources resources;
        boolean saveAfterExpanding;
        int expandedFilesResId;
        int expandedTitlesResId;
        int expandedDescsResId;
        int expandedTypesResId;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 × 60 × 60 × 1000, which is one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day

                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any cancel signal takes priority over a result, so a playlist loaded just
                    // before a cancel is dropped and currentPlaylist keeps its old value.
                    if ( cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only after a fresh, uncancelled load.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename); 
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        // Reached for stale, not found and failed loads; the STATUS extra tells
                        // them apart.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                final Playlist playlist;
                Playlist expanded = null;

                // EXPANDING is set before currentPlaylist is checked, so a missing playlist still
                // passes through this status before ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist != null) {

                    final String playlistId = playlist.id;

                    // The four array extras default to 0 and are passed straight to
                    // getStringArray, so callers must supply valid string-array resource ids.
                    expandedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); // Resource array of track files
                    expandedTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); // Resource array of track titles
                    expandedDescsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); // Resource array of track descriptions
                    expandedTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); // Resource array of track types
                    filename = intent.getStringExtra(EXTRA_FILENAME); // File to save the expanded playlist to
                    // A null filename passes the empty-string test. If the save flag is also set,
                    // savePlaylist then receives null and reports ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field before building, so a CANCEL can reach it. It
                            // copies the current playlist's id, title and metadata.
                            expander = new Playlist.PlaylistBuilder(playlist.id,
                                playlist.title);
                            if (expander != null) {
                                String [] trackFiles = resources.getStringArray(expandedFilesResId);
                                String [] trackTitles = resources.getStringArray(expandedTitlesResId);
                                String [] trackDescriptions = resources.getStringArray(expandedDescsResId);
                                String [] trackSources = resources.getStringArray(expandedTypesResId);

                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.category = playlist.category;

                                // The four arrays are passed side by side, in the order files,
                                // titles, descriptions, types.
                                expanded = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackSources).build();
                            }
                        }
                    }

                    // Cancellation is checked after build, so a cancelled expansion never replaces
                    // currentPlaylist.
                    if ((expander != null && expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if(expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist; currentPlaylist is replaced
                        // by the expanded one just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            broadcastManager.sendBroadcast(resultIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // before SAVING or SAVED.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // A null currentPlaylist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL acts on the
     * job that is running. The CANCEL intent is still queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The service is asked to stop right away rather than after its queued intents.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    //endregion
}
