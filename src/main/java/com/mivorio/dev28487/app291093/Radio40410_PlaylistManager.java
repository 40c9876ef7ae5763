/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * keeps it in a volatile field and also commits it to a private preferences file, so the static
 * helpers (readStatus, isExpanding and the rest) can query progress from other components without
 * binding to the service. The last loaded or expanded playlist lives in a static field that
 * outlives each service instance. Expand and save both work on that field, so a load (or
 * setCurrentPlaylist) must run first. Cancel requests are handled in onStartCommand on the main
 * thread, so they reach the loader and expander while the worker is still busy.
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

public class Radio40410_PlaylistManager extends IntentService {

    /**
     * Intent extra keys. STATUS_PREFERENCE is the key under which setStatus stores the status name
     * and readStatus reads it back.
     */
    private static final String
        EXTRA_FILENAME = "com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME",
        EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev28487.app291093.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_PLAYLIST_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_FILES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev28487.app291093.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        EXTRA_STATUS = "com.mivorio.dev28487.app291093.PlaylistManager.extra.STATUS",
        STATUS_PREFERENCE = "STATUS";

    // broadcast intent filter actions
    private static final String
        BROADCAST_PLAYLIST_LOADED         = getPackagePrefix() + "broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED     = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_EXPANDED       = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_SAVED          = getPackagePrefix() + "broadcast.PLAYLIST_SAVED",
        BROADCAST_ERROR                   = getPackagePrefix() + "broadcast.ERROR",
        ACTION_LOAD                       = getPackagePrefix() + "action.LOAD",
        ACTION_EXPAND                     = getPackagePrefix() + "action.EXPAND",
        ACTION_SAVE                       = getPackagePrefix() + "action.SAVE",
        ACTION_CANCEL                     = getPackagePrefix() + "action.CANCEL";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change the loader's
     * state while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel intent. The load and expand branches of onHandleIntent check it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors the value persisted by setStatus. broadcastError and the not-loaded broadcast read
     * the status name from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so a playlist set by one service instance is still there for the next intent after
     * the queue empties and the service is destroyed.
     */
    private static Playlist currentPlaylist;

    public Radio40410_PlaylistManager() {
        super("Radio40410_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist compares ages only when
     * maxAgeMillis > 0. Any readable file therefore loads regardless of its timestamp. The one-day
     * default in onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio40410_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled or fails, when the file is stale or missing, or on
     * I/O error. Cancel returns without changing status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){

        // Kept in the field, not a local, so that a cancel in onStartCommand or onDestroy can mark
        // this loader cancelled.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader == null) return null;

        try
        {
            // check file time against current time.

            long currentTimeMillis = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled read returns without a status change, which leaves onHandleIntent to
            // record CANCELLED_LOADING. A failed read records ERROR_LOADING here.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (!playlistLoader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // Example: with maxAgeMillis 86400000 (one day) and a timestamp 90000000 ms before
            // now, ageMillis exceeds the limit, so the result is STALE and the method returns
            // null. A timestamp in the future gives a negative age and is also treated as stale.
            long ageMillis = currentTimeMillis - playlistLoader.timestamp;
            if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
            }
            else{
                // Only the fresh path builds the playlist and tells AudioService. The caller then
                // stores it as current and broadcasts it.
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes. Returns UNKNOWN when nothing
     * has been stored yet, so callers can use it before the service has ever run.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev28487.app291093.Radio40410.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREFERENCE)){
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Prefix for every action and broadcast string above. Senders and receivers must build their
     * filters from the same value.
     */
    public static String getPackagePrefix(){
        return "com.mivorio.dev28487.app291093.Radio40410.PlaylistManager.";
    }

    /**
     * Sets the playlist that a later expand or save intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success it returns early after the
     * SAVED broadcast. An invalid argument or an IOException falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field while status is SAVING, which is what stops onDestroy from
            // cancelling this write.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // broadcast save success.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
                // broadcast last save error.
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call in another component sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev28487.app291093.Radio40410.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null){
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null){
                editor.putString(STATUS_PREFERENCE, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which operation failed. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Each of these helpers reads the persisted status, not the instance field, so they work from
     * any component that has a context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper){
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override public void onCreate() {
        super.onCreate();
        // Obtained here because onCreate runs before any onStartCommand or onHandleIntent call
        // that sends broadcasts.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels the loader by setting its state directly, except while saving so that a partly
     * written file is not cut off. An active expander is cancelled in every case.
     */
    @Override public void onDestroy() {
        // If saving the playlist, don't cancel the file writing.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))  {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action string. A null intent, or any other action including ACTION_CANCEL
     * passed on by onStartCommand, does nothing here.
     */
    @Override protected void onHandleIntent(Intent intent) {

        String action, filename, playlistId;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        boolean saveAfterExpanding;
        long maxAgeMillis;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)){
                // Set before the filename is validated, so isLoadingOrExpanding reports true from
                // the moment the request is taken off the queue.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlistId = null;
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // loadPlaylist leaves the status untouched on cancel, so the cancelled status is
                // recorded here, after the load returns, and no loaded or not-loaded broadcast
                // follows.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null){
                    playlistId = loadedPlaylist.id;
                }

                if (loadedPlaylist != null){
                    // broadcast loaded.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver that calls
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                    localBroadcastManager.sendBroadcast(loadedIntent);
                }
                else {
                    // broadcast not loaded.
                    // local broadcast
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Includes the status that loadPlaylist left (STALE, NOT_FOUND or
                    // ERROR_LOADING) so receivers can tell why nothing loaded.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)){
                // Expansion starts from the static current playlist. Without one, it goes to the
                // final else and reports ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // Resource ids of string arrays. 0 is the value used when an extra is missing.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. If the flag is set,
                    // savePlaylist then rejects the null name and records ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null){
                        Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the current playlist's id and title, copies
                            // its metadata and adds tracks from the four resource arrays. build
                            // produces a new playlist and leaves the current one as it is.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.album = playlist.album;
                                playlistExpander.category = playlist.category;

                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during the build wins over any result, so a partly
                    // built playlist is never made current.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null ) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // broadcast expanded.
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // and the optional save then writes that same object.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Runs after the EXPANDED broadcast, so a save failure changes the status
                        // to ERROR_SAVING but the expansion is still reported.
                        if (saveAfterExpanding){
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)){
                // Set here and again inside savePlaylist. The empty-filename path in savePlaylist
                // still ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
     * expander at once instead of waiting behind the current job. The cancel intent is still
     * passed to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())){
            cancelled = true;
            if (playlistLoader != null){
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null){
                playlistExpander.cancel();
            }
            // Stop the service too.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
