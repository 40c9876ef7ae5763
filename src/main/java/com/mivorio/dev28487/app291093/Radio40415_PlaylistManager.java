/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, then reports
 * each outcome through local broadcasts. Each step records its progress as a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static helpers can report progress
 * without a service instance. A loaded or expanded playlist is held in a static field that the
 * expand and save actions read, so those actions have nothing to work on until a load succeeds or
 * setPlaylist is called. Cancel requests arrive on the main thread through onStartCommand and set
 * flags that the worker thread checks at fixed points.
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

/**
 * Requests are handled one at a time on the IntentService worker thread, while onStartCommand and
 * onDestroy run on the main thread and touch the volatile fields below.
 */
public class Radio40415_PlaylistManager
    extends IntentService
{
    public static final String ACTION_CANCEL = "com.mivorio.dev28487.app291093.Radio40415.PlaylistManager.action.CANCEL" ;
    public static final String ACTION_EXPAND = "com.mivorio.dev28487.app291093.Radio40415.PlaylistManager.action.EXPAND" ;
    public static final String ACTION_LOAD = "com.mivorio.dev28487.app291093.Radio40415.PlaylistManager.action.LOAD" ;
    public static final String ACTION_SAVE = "com.mivorio.dev28487.app291093.Radio40415.PlaylistManager.action.SAVE" ;
    public static final String BROADCAST_ERROR = "com.mivorio.dev28487.app291093.Radio40415.PlaylistManager.broadcast.ERROR" ;
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev28487.app291093.Radio40415.PlaylistManager.broadcast.PLAYLIST_EXPANDED" ;
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev28487.app291093.Radio40415.PlaylistManager.broadcast.PLAYLIST_LOADED" ;
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev28487.app291093.Radio40415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" ;
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev28487.app291093.Radio40415.PlaylistManager.broadcast.PLAYLIST_SAVED" ;
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ;
    public static final String EXTRA_FILENAME = "com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME" ;
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.FILES_RES_ID" ;
    /**
     * Default max age, used when a load intent has no max-age extra: 86400000 ms is 24 hours.
     */
    public static final long EXTRA_MAX_AGE_MILLISECS = 86400000L ;
    public static final String EXTRA_MAX_AGE_MILLISECS_KEY = "com.mivorio.dev28487.app291093.PlaylistManager.extra.MAX_AGE_MILLISECS" ;
    /**
     * Private, so only broadcasts built in this class attach a playlist id under this key.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.PLAYLIST_ID" ;
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev28487.app291093.PlaylistManager.extra.SAVE_AFTER_EXPANDING" ;
    public static final String EXTRA_STATUS = "com.mivorio.dev28487.app291093.PlaylistManager.extra.STATUS" ;
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.TITLES_RES_ID" ;
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.TRACK_TYPES_RES_ID" ;
    /**
     * Preference key that setStatus writes the status name under and readStatus reads back.
     */
    static final String NODE_STATUS = "STATUS" ;
    private static final String PREFS_NAME = "com.mivorio.dev28487.app291093.Radio40415.PlaylistManager" ;
    private static final String PREFS_PREFIX = "com.mivorio.dev28487.app291093.Radio40415.PlaylistManager." ;
    /**
     * Static, so it outlives a single service instance. A successful load or expand sets it, and
     * so does setPlaylist; the expand and save actions read it.
     */
    private static Playlist currentPlaylist ;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager ;
    /**
     * Volatile because the main thread may mark these loaders and builders cancelled while the
     * worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader ;
    private volatile Playlist.PlaylistBuilder playlistBuilder ;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
    private volatile boolean cancelled ;
    /**
     * Sends a max age of 0, which turns off the staleness check in loadPlaylist because that check
     * applies only when the max age is above 0. Any saved playlist therefore counts as fresh.
     */
    static Intent createLoadIntent( Context context , String fileName )
    {
        Intent playlistManagerIntent = new Intent( ACTION_LOAD , null , context , Radio40415_PlaylistManager.class ) ;
        playlistManagerIntent.putExtra( EXTRA_FILENAME , fileName ) ;
        playlistManagerIntent.putExtra( EXTRA_MAX_AGE_MILLISECS_KEY , 0L ) ;
        return playlistManagerIntent ;
    }
    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * for a stored string that is not a PlaylistStatus constant name, but setStatus only ever
     * writes name() values.
     */
    static PlaylistStatus readStatus( ContextWrapper cw )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN ;
        SharedPreferences prefs = cw.getSharedPreferences( PREFS_NAME , Context.MODE_PRIVATE ) ;
        if( prefs != null && prefs.contains( NODE_STATUS ) ) {
            String statusString = prefs.getString( NODE_STATUS , PlaylistStatus.UNKNOWN.name() ) ;
            status = PlaylistStatus.valueOf( statusString ) ;
        }
        return status ;
    }
    public Radio40415_PlaylistManager()
    {
        super( "Radio40415_PlaylistManager" ) ;
    }
    public static String getPrefix()
    {
        return PREFS_PREFIX ;
    }
    static void setPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist ;
    }
    /**
     * Sends the current status name, so callers must call setStatus with the failure first. The
     * file name and playlist id are attached only when they are non-null.
     */
    private void broadcastError( String fileName , String playlistId )
    {
        Intent errorIntent = new Intent() ;
        errorIntent.setAction( BROADCAST_ERROR ) ;
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
        errorIntent.putExtra( EXTRA_STATUS , status.name() ) ;
        if( fileName != null )
            errorIntent.putExtra( EXTRA_FILENAME , fileName ) ;
        if( playlistId != null )
            errorIntent.putExtra( EXTRA_PLAYLIST_ID , playlistId ) ;
        localBroadcastManager.sendBroadcast( errorIntent ) ;
    }
    static Playlist getPlaylist()
    {
        return currentPlaylist ;
    }
    /**
     * These helpers read the persisted status. They therefore report the last value written by
     * setStatus, which stays in preferences after the service stops.
     */
    static boolean isExpanding( ContextWrapper cw )
    {
        return readStatus( cw ) == PlaylistStatus.EXPANDING ;
    }
    static boolean isLoadingOrExpanding( ContextWrapper cw )
    {
        PlaylistStatus status = readStatus( cw ) ;
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
    }
    static boolean isSavingOrExpanding( ContextWrapper cw )
    {
        PlaylistStatus status = readStatus( cw ) ;
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
    }
    /**
     * Returns null when the playlist is stale, missing, unreadable or cancelled, and the status
     * set here tells which. Only a fresh playlist is returned and passed to AudioService.
     */
    private Playlist loadPlaylist( String fileName , long maxAgeMolliSecs )
    {
        Playlist playlist = null ;
        playlistLoader = new Playlist.PlaylistLoader() ;
        if( playlistLoader != null ) {
            try {
                // The time is taken before loading, so a slow load does not push the age upward.
                long now = System.currentTimeMillis() ;
                playlistLoader.load( this , fileName ) ;
                if( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() ) {
                    // A saved playlist older than the allowed age (or dated in the future) is stale
                    long age = now - playlistLoader.timestamp ;
                    if( maxAgeMolliSecs > 0 && ( age < 0 || age > maxAgeMolliSecs ) ) {
                        setStatus( PlaylistStatus.STALE ) ;
                    } else {
                        playlist = playlistLoader.getPlaylist( this ) ;
                        setStatus( PlaylistStatus.FRESH ) ;
                        AudioService.onPlaylistLoaded( playlist ) ;
                    }
                } else if( !playlistLoader.isCancelled() ) {
                    setStatus( PlaylistStatus.ERROR_LOADING ) ;
                }
            } catch( FileNotFoundException fnfe ) {
                setStatus( PlaylistStatus.NOT_FOUND ) ;
            } catch( IOException e ) {
                e.printStackTrace() ;
                setStatus( PlaylistStatus.ERROR_LOADING ) ;
            }
        }
        return playlist ;
    }
    @Override
    public void onCreate()
    {
        super.onCreate() ;
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this ) ;
    }
    @Override
    public void onDestroy()
    {
        // The loader is only marked cancelled when no save is in progress, so a save running under
        // this loader is left alone. Any builder still pending or running is always cancelled.
        if( status != PlaylistStatus.SAVING ) {
            if( playlistLoader != null && ( playlistLoader.isPending() || playlistLoader.isRunning() ) ) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED ;
            }
        }
        if( playlistBuilder != null && ( playlistBuilder.isPending() || playlistBuilder.isRunning() ) ) {
            playlistBuilder.cancel() ;
        }
        super.onDestroy() ;
    }
    @Override
    public int onStartCommand( Intent intent , int flags , int startId )
    {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect at once
        // instead of waiting behind the request being handled. The cancel intent is still queued
        // by super and later reaches the empty CANCEL branch in onHandleIntent.
        if( intent != null ) {
            String action = intent.getAction() ;
            if( ACTION_CANCEL.equals( action ) ) {
                cancelled = true ;
                if( playlistLoader != null )
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED ;
                if( playlistBuilder != null )
                    playlistBuilder.cancel() ;
                stopSelf() ;
            }
        }
        return super.onStartCommand( intent , flags , startId ) ;
    }
    @Override
    protected void onHandleIntent( Intent intent )
    {
        if( intent == null )
            return ;
        final String action = intent.getAction() ;
        if( ACTION_LOAD.equals( action ) ) {
            setStatus( PlaylistStatus.LOADING ) ;
            final String fileName = intent.getStringExtra( EXTRA_FILENAME ) ;
            // A missing extra falls back to 24 hours. An explicit 0 accepts a saved playlist of
            // any age.
            long maxAgeMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS_KEY , EXTRA_MAX_AGE_MILLISECS ) ;
            // A null or empty file name skips loading and is reported as ERROR_LOADING.
            if( fileName != null && !"".equals( fileName ) ) {
                Playlist playlist = loadPlaylist( fileName , maxAgeMilliSecs ) ;
                // The cancel checks run after loading has finished, so a cancel that arrives
                // mid-load throws away any playlist that was returned.
                if( cancelled
                 || ( playlistLoader != null && playlistLoader.isCancelled() )
                 || ( playlistBuilder != null && playlistBuilder.isCancelled() )
                  ) {
                    setStatus( PlaylistStatus.CANCELLED_LOADING ) ;
                    broadcastError( fileName , null ) ;
                } else if( playlist != null ) {
                    if( playlist != null ) {
                        Intent loadedIntent = new Intent() ;
                        loadedIntent.setAction( BROADCAST_PLAYLIST_LOADED ) ;
                        loadedIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
                        currentPlaylist = playlist ;
                        loadedIntent.putExtra( EXTRA_FILENAME , fileName ) ;
                        loadedIntent.putExtra( EXTRA_PLAYLIST_ID , playlist.id ) ;
                        localBroadcastManager.sendBroadcast( loadedIntent ) ;
                    }
                } else {
                    // At this point the status is STALE, NOT_FOUND or ERROR_LOADING as set by
                    // loadPlaylist, and receivers get it in EXTRA_STATUS.
                    Intent notLoadedIntent = new Intent() ;
                    notLoadedIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED ) ;
                    notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
                    notLoadedIntent.putExtra( EXTRA_STATUS , status.name() ) ;
                    notLoadedIntent.putExtra( EXTRA_FILENAME , fileName ) ;
                    localBroadcastManager.sendBroadcast( notLoadedIntent ) ;
                }
            } else {
                setStatus( PlaylistStatus.ERROR_LOADING ) ;
                broadcastError( fileName , null ) ;
            }
        } else if( ACTION_EXPAND.equals( action ) ) {
            setStatus( PlaylistStatus.EXPANDING ) ;
            // Works on the playlist from the last successful load. With none present, the outer
            // else reports ERROR_EXPANDING with no id.
            Playlist unexpanded = currentPlaylist ;
            Playlist expanded = null ;
            if( unexpanded != null ) {
                String playlistId = unexpanded.id ;
                // All four ids must name string-array resources, because each one is passed to
                // getStringArray.
                int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID , 0 ) ;
                int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID , 0 ) ;
                int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID , 0 ) ;
                int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID , 0 ) ;
                String fileName = intent.getStringExtra( EXTRA_FILENAME ) ;
                // An empty file name turns saving off. A null name gets past this test,
                // savePlaylist then rejects it, and the result is ERROR_SAVING plus an error
                // broadcast.
                boolean shouldSave = !"".equals( fileName ) ? intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING , false ) : false ;
                if( cancelled ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
                    broadcastError( null , unexpanded.id ) ;
                    return ;
                } else {
                    if( unexpanded != null ) {
                        Resources resources = getResources() ;
                        if( resources != null ) {
                            // The builder copies the id, title, paths, source and extras from the
                            // unexpanded playlist. Only the tracks come from the resource arrays.
                            playlistBuilder = new Playlist.PlaylistBuilder( unexpanded.id , unexpanded.title ) ;
                            if( playlistBuilder != null ) {
                                String[] files = resources.getStringArray( filesResId ) ;
                                String[] titles = resources.getStringArray( titlesResId ) ;
                                String[] descriptions = resources.getStringArray( descriptionsResId ) ;
                                String[] trackTypes = resources.getStringArray( trackTypesResId ) ;
                                playlistBuilder.dataPath = unexpanded.dataPath ;
                                playlistBuilder.cachePath = unexpanded.cachePath ;
                                playlistBuilder.source = unexpanded.source ;
                                playlistBuilder.extras = unexpanded.extras ;
                                expanded = playlistBuilder.addTracks( files , titles , descriptions , trackTypes ).build() ;
                            }
                        }
                    }
                }
                // Builder cancellation is checked after build, so a playlist built while a cancel
                // arrived is thrown away.
                if( playlistBuilder != null && playlistBuilder.isCancelled() ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
                    broadcastError( null , playlistId ) ;
                } else {
                    if( expanded != null ) {
                        setStatus( PlaylistStatus.EXPANDED ) ;
                        // AudioService is handed the unexpanded playlist before currentPlaylist is
                        // replaced with the expanded one.
                        AudioService.onPlaylistExpanded( unexpanded ) ;
                        if( expanded != null ) {
                            Intent expandedIntent = new Intent() ;
                            expandedIntent.setAction( BROADCAST_PLAYLIST_EXPANDED ) ;
                            expandedIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
                            currentPlaylist = expanded ;
                            expandedIntent.putExtra( EXTRA_PLAYLIST_ID , expanded.id ) ;
                            localBroadcastManager.sendBroadcast( expandedIntent ) ;
                        }
                        // Saving runs on the same worker thread after the expanded broadcast. The
                        // status goes from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if( shouldSave ) {
                            savePlaylist( expanded , fileName ) ;
                        }
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
                        broadcastError( null , playlistId ) ;
                    }
                }
            } else {
                setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
                broadcastError( null , null ) ;
            }
        } else if( ACTION_SAVE.equals( action ) ) {
            setStatus( PlaylistStatus.SAVING ) ;
            String fileName = intent.getStringExtra( EXTRA_FILENAME ) ;
            // Saves whatever playlist is currently held. If nothing has been loaded it is null,
            // and savePlaylist reports ERROR_SAVING.
            Playlist playlist = getPlaylist() ;
            savePlaylist( playlist , fileName ) ;
        } else if( ACTION_CANCEL.equals( action ) ) {
            // Cancellation is handled in onStartCommand
        }
    }
    /**
     * The playlist is wrapped in a new loader stored in the shared field, so the cancel and
     * destroy paths see the same object. Because the status is SAVING, onDestroy leaves that
     * loader unflagged. A null playlist, a null or empty name, or an IOException each end in
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist( Playlist playlist , String fileName )
    {
        boolean saved = false ;
        if( playlist != null && fileName != null && !"".equals( fileName ) ) {
            setStatus( PlaylistStatus.SAVING ) ;
            playlistLoader = new Playlist.PlaylistLoader( playlist ) ;
            if( playlistLoader != null ) {
                try {
                    playlistLoader.save( this , fileName ) ;
                    setStatus( PlaylistStatus.SAVED ) ;
                    Intent savedIntent = new Intent() ;
                    savedIntent.setAction( BROADCAST_PLAYLIST_SAVED ) ;
                    savedIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
                    savedIntent.putExtra( EXTRA_FILENAME , fileName ) ;
                    localBroadcastManager.sendBroadcast( savedIntent ) ;
                    saved = true ;
                } catch( IOException e ) {
                    e.printStackTrace() ;
                }
            } else {
                return ;
            }
        }
        if( !saved ) {
            setStatus( PlaylistStatus.ERROR_SAVING ) ;
            broadcastError( fileName , null ) ;
        }
    }
    /**
     * The field is set first, so broadcasts built afterward carry the new status. commit writes
     * synchronously, so readStatus in other components sees the new value once this method
     * returns.
     */
    private void setStatus( PlaylistStatus status )
    {
        this.status = status ;
        SharedPreferences prefs = getSharedPreferences( PREFS_NAME , Context.MODE_PRIVATE ) ;
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit() ;
            if( editor != null ) {
                editor.putString( NODE_STATUS , status.name() ) ;
                editor.commit() ;
            }
        }
    }
}
