/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the result in a process-wide static playlist. Each step records a status in a volatile
 * field and in shared preferences, so other components can poll it through readStatus and the
 * is...() helpers. The outcome of each step goes out as a local broadcast that carries the
 * filename, the playlist id or the status. Expand and save act on whatever playlist a previous
 * load, expand or setCurrentPlaylist left in place. A cancel request is seen in onStartCommand on
 * the main thread, which flags the running loader or builder while the worker is still busy with
 * an earlier intent.
 */
package com.mivorio.dev28487.app291093;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio41584_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below starts with this string, so getActionPrefix lets
     * receivers match all of them as one family.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev28487.app291093.Radio41584.PlaylistManager.";
    /**
     * Used in this class only as the name of the shared preferences file that holds the persisted
     * status.
     */
    private static final String SP_AND_BROADCAST_PREFIX = "com.mivorio.dev28487.app291093.Radio41584.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev28487.app291093.Radio41584.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev28487.app291093.Radio41584.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev28487.app291093.Radio41584.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev28487.app291093.Radio41584.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev28487.app291093.Radio41584.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev28487.app291093.Radio41584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev28487.app291093.Radio41584.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev28487.app291093.Radio41584.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev28487.app291093.Radio41584.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev28487.app291093.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev28487.app291093.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev28487.app291093.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String P_STATUS = "STATUS";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). It applies when a load intent has no max-age
     * extra; buildLoadIntent always supplies 0 instead, which turns the age check off.
     */
    private static final long DEF_MAX_AGE_MILLISECS = 86400000L;

    /**
     * These fields are written by onHandleIntent on the worker thread and read or changed by
     * onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus                     status      = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader            loader      = null;
    private volatile Playlist.PlaylistBuilder           expander    = null;
    private volatile boolean                            cancelled;

    /**
     * Static, so the current playlist outlives any one service instance and is shared with callers
     * of getCurrentPlaylist and setCurrentPlaylist; load and expand replace it only when they
     * succeed.
     */
    private static Playlist             loadedPlaylist = null;

    /**
     * Assigned in onCreate; every broadcast from this service goes through it and stays inside the
     * app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio41584_PlaylistManager() {
        super("Radio41584_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness test in loadPlaylist, so a saved file of any age loads
     * as FRESH.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent i = new Intent(context, Radio41584_PlaylistManager.class);
        i.setAction(ACTION_LOAD);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, not found or hit an IOException. If
     * the loader ends cancelled without throwing, status is left unchanged here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        PlaylistStatus newStatus;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillis 86400000 and a timestamp 172800000 ms before now,
                    // ageMs exceeds the limit and the result is STALE. A negative age, meaning a
                    // timestamp later than now, is also stale, and a maxAgeMillis of 0 or less
                    // skips both tests.
                    long ageMs = now - loader.timestamp;
                    if (maxAgeMillis>0 &&
                            (ageMs<0 || ageMs>maxAgeMillis)) {
                        newStatus = PlaylistStatus.STALE;
                        updateStatus(newStatus);
                    } else {
                        result = loader.getPlaylist(this);
                        newStatus = PlaylistStatus.FRESH;
                        updateStatus(newStatus);

                        // The audio service hears of the playlist before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (!loader.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
                updateStatus(newStatus);
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                updateStatus(newStatus);
            }
        }

        return(result);
    }

    /**
     * Reads the status last committed by updateStatus. A missing key yields UNKNOWN, and a stored
     * string that is not a constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus  result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(SP_AND_BROADCAST_PREFIX, 0);

        if (prefs != null && prefs.contains(P_STATUS)) {
            String stringStatus = prefs.getString(P_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(stringStatus);
        }

        return (result);
    }

    public static String getActionPrefix() {
        return(ACTION_PREFIX);
    }

    /**
     * Replaces the static playlist that the next expand or save will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save each end in
     * ERROR_SAVING plus an error broadcast with the filename. Success sets SAVED and sends
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    ok = true;
                    updateStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        if (!ok) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(SP_AND_BROADCAST_PREFIX, 0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(P_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * happened; a null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return(loadedPlaylist);
    }

    /**
     * These checks read the persisted status rather than the instance field, so any component with
     * a context can call them without reaching this service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return(readStatus(contextWrapper)==PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);

        return(currentStatus==PlaylistStatus.LOADING ||
                currentStatus==PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);

        return(currentStatus==PlaylistStatus.SAVING ||
                currentStatus==PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any onHandleIntent call, because every broadcast path uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise a pending or running load is marked
        // cancelled and a live expansion is cancelled, so the worker's checks after loadPlaylist
        // or build take the cancelled path.
        if ((status!=PlaylistStatus.SAVING) &&
                (loader !=null &&
                        (loader.isPending() || loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so isLoadingOrExpanding reports
                // true as soon as the request starts.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the one-day default; intents from buildLoadIntent carry 0.
                final long   maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEF_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over the load result, so even a playlist that loaded is
                    // dropped. The service flag, the loader state and a builder left cancelled by
                    // an earlier expand in this instance all count as cancellation.
                    if (cancelled ||
                            (loader!=null && loader.isCancelled()) ||
                            (expander!=null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    Intent broadcast = null;
                    // Only a successful load replaces loadedPlaylist; the broadcast carries the
                    // filename and the new playlist's id.
                    if (newPlaylist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING, as set by
                        // loadPlaylist, and it travels in the broadcast.
                        broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename fails at once and leaves loadedPlaylist untouched.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the current playlist; when there is none it ends with
                // ERROR_EXPANDING and an error broadcast with neither filename nor id.
                Playlist playlist = loadedPlaylist;

                Playlist newPlaylist = null;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // Each id defaults to 0 when absent and names a string array resource that is
                    // read below and passed to addTracks.
                    int  filesResId   = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int  titlesResId  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int  descrResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int  ttypeResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String  filename  = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so an autosave request without a filename
                    // reaches savePlaylist and ends as ERROR_SAVING. An empty filename turns
                    // autosave off.
                    boolean autosave  = !"".equals(filename) &&
                                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources packageResources = getResources();

                        if (packageResources != null) {
                            // The builder keeps the current playlist's id and title and copies its
                            // description, image URL, author and category, so the built playlist
                            // keeps that metadata along with the tracks added from the resource
                            // arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            if (expander != null) {
                                String[]  files       = packageResources.getStringArray(filesResId);
                                String[]  titles      = packageResources.getStringArray(titlesResId);
                                String[]  descs       = packageResources.getStringArray(descrResId);
                                String[]  ttypes      = packageResources.getStringArray(ttypeResId);

                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.category = playlist.category;

                                newPlaylist = expander.addTracks(files, titles, descs, ttypes).build();
                            }
                        }
                    }

                    // A cancel from onStartCommand or onDestroy during building discards the
                    // result before loadedPlaylist changes.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // On success the expanded playlist replaces loadedPlaylist and
                    // PLAYLIST_EXPANDED carries its id. A requested save follows that broadcast
                    // and sends its own saved or error broadcast.
                    if (newPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        Intent broadcast = null;
                        if (newPlaylist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (autosave) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; a null
                // loadedPlaylist ends as ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);

                Playlist playlist = loadedPlaylist;
                String   filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each arriving intent before the super call queues it, so a
        // cancel takes effect while the worker thread is still handling an earlier intent.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The service is asked to stop. The super call below still queues the cancel
                // intent, and its branch in onHandleIntent does nothing.
                stopSelf();
            }
        }
        return(super.onStartCommand(intent, flags, startId));
    }
}
