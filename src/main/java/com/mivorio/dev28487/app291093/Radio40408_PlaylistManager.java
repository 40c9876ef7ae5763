/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist and checks its age. EXPAND rebuilds the current playlist with tracks from string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus in
 * a field and in shared preferences, so other components can poll it through readStatus and the
 * is-helpers, and each outcome is announced with a local broadcast carrying the filename and/or
 * playlist id. The static currentPlaylist hands results between steps: a successful load or
 * expansion replaces it, and expand and save read it. CANCEL is caught in onStartCommand and flags
 * the running loader or builder.
 */
package com.mivorio.dev28487.app291093;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads, expands and saves playlists in the background and reports the outcome through local broadcasts. **/
public class Radio40408_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD = "com.mivorio.dev28487.app291093.Radio40408.PlaylistManager.action.LOAD";
	public static final String EXTRA_FILENAME = "com.mivorio.dev28487.app291093.PlaylistManager.extra.FILENAME";
	/**
	 * Static, so it is shared by every service instance and outlives the service while the process
	 * lives; getCurrentPlaylist and setCurrentPlaylist expose it.
	 */
	private static Playlist currentPlaylist = null;
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev28487.app291093.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev28487.app291093.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev28487.app291093.Radio40408.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_SAVE = "com.mivorio.dev28487.app291093.Radio40408.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev28487.app291093.Radio40408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev28487.app291093.Radio40408.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev28487.app291093.Radio40408.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev28487.app291093.Radio40408.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_STATUS = "com.mivorio.dev28487.app291093.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev28487.app291093.PlaylistManager.extra.PLAYLIST_ID";
	public static final String ACTION_EXPAND = "com.mivorio.dev28487.app291093.Radio40408.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev28487.app291093.Radio40408.PlaylistManager.action.CANCEL";
	/**
	 * These volatile fields are written on the worker thread in onHandleIntent and read or changed
	 * on the main thread by onStartCommand and onDestroy, which is how a cancel reaches running
	 * work.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder expander = null;
	/**
	 * Set only by a CANCEL intent and never cleared, so once true, later loads and expansions
	 * handled by this instance end as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	public Radio40408_PlaylistManager(){ super("Radio40408_PlaylistManager"); }
	
	static Intent createLoadIntent(Context context, final String filename)
	{ Intent result = new Intent(ACTION_LOAD, null, context, Radio40408_PlaylistManager.class);
	  result.putExtra(EXTRA_FILENAME, filename);
	  /** a max age of 0 means the saved playlist never expires **/
	  result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	  return result;
	}
	
	/** returns null when the file is stale, missing, unreadable or loading was cancelled **/
	private static Playlist loadPlaylist(Radio40408_PlaylistManager contextService, final String filename, long expirationInMilliseconds)
	{ Playlist result = null;
	  // A new loader per call replaces any earlier one, so onStartCommand and onDestroy act on the
	  // loader of the most recent load or save.
	  contextService.playlistLoader = new Playlist.PlaylistLoader();
	  if(contextService.playlistLoader != null)
	  { PlaylistStatus status1;
	    // The clock is read before load runs, so time spent reading the file does not count toward
	    // the playlist's age.
	    try{ long now = System.currentTimeMillis();
	    	 contextService.playlistLoader.load(contextService,filename);
	    	 if (!contextService.playlistLoader.isCancelled() && !contextService.playlistLoader.hasFailed())
	    	 { long i = now - contextService.playlistLoader.timestamp;
	    	   // A limit of zero or less skips both checks, so any readable file is accepted.
	    	   if (expirationInMilliseconds > 0 && ((i < 0) || (i > expirationInMilliseconds) ) )
	    	   { contextService.setStatus(PlaylistStatus.STALE);
	    	     return null;
	    	   }
	    	   result = contextService.playlistLoader.getPlaylist(contextService);
	    	   contextService.setStatus(PlaylistStatus.FRESH);
	    	   // AudioService is notified on the worker thread, before onHandleIntent publishes
	    	   // the playlist as currentPlaylist.
	    	   AudioService.onPlaylistLoaded(result);
	    	 }
	    	 else
	    	 { contextService.setStatus(contextService.playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING); }
	    	 return result;
	    }
	    catch(FileNotFoundException e){ status1 = PlaylistStatus.NOT_FOUND; }
	    catch(IOException e){ e.printStackTrace(); status1=PlaylistStatus.ERROR_LOADING; }
	    // Reached only on an exception; a loader that reports cancelled or failed without throwing
	    // returns null after setting CANCELLED_LOADING or ERROR_LOADING above.
	    contextService.setStatus(status1);
	  }
	  return result;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{ PlaylistStatus result = PlaylistStatus.UNKNOWN;
	  // Same preferences file and STATUS key that setStatus writes; an absent key yields UNKNOWN.
	  SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev28487.app291093.Radio40408.PlaylistManager", Context.MODE_PRIVATE);
	  if (preferences!=null && preferences.contains("STATUS"))
	  { result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	  }
	  return result;
	}
	
	public static String getPreferencesName(){ return "com.mivorio.dev28487.app291093.Radio40408.PlaylistManager."; }
	
	static void setCurrentPlaylist(Playlist playlist){ currentPlaylist = playlist; }
	
	private void savePlaylist(Playlist loading_playlist, final String out_file_name)
	{
		// Missing input is reported as ERROR_SAVING without touching any file; with a null name
		// the error broadcast carries no filename extra.
		if (loading_playlist==null || out_file_name==null || "".equals(out_file_name))
		{ setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(out_file_name,null); return; } 
		setStatus(PlaylistStatus.SAVING);
		// The playlist is wrapped in a PlaylistLoader to use its save; keeping it in the field
		// lets a CANCEL reach it, while onDestroy leaves it alone during SAVING.
		playlistLoader = new Playlist.PlaylistLoader(loading_playlist);
		if (playlistLoader==null) return;
		try {
		  playlistLoader.save(this,out_file_name);
		  setStatus(PlaylistStatus.SAVED);
		  Intent intent = new Intent();
		  intent.setAction(BROADCAST_PLAYLIST_SAVED);
		  intent.addCategory(Intent.CATEGORY_DEFAULT);
		  intent.putExtra(EXTRA_FILENAME, out_file_name);
		  broadcaster.sendBroadcast(intent);
		  return;
		}
		catch (IOException e){ e.printStackTrace(); }
		// Reached only when save throws an IOException, since the success path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(out_file_name,null);
	}
	
	/** keeps the status in memory and in the shared preferences **/
	private void setStatus(PlaylistStatus newStatus)
	{ this.status = newStatus;
	  // commit writes synchronously, so the new status is stored before any broadcast that
	  // follows, and a receiver calling readStatus sees it.
	  SharedPreferences preferences = getSharedPreferences("com.mivorio.dev28487.app291093.Radio40408.PlaylistManager", Context.MODE_PRIVATE);
	  if (preferences!=null)
	  { SharedPreferences.Editor editor = preferences.edit();
	    if (editor!=null)
		{ editor.putString("STATUS",newStatus.name());
		  editor.commit();
		}
	  }
	}
	
	/**
	 * The status name is taken from the field, so callers call setStatus first for receivers to
	 * learn the reason; filename and id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlist_id){
		  Intent intent = new Intent();
		  intent.setAction(BROADCAST_ERROR);
		  intent.addCategory(Intent.CATEGORY_DEFAULT);
		  intent.putExtra(EXTRA_STATUS, status.name());
		  if (filename!=null)
		  { intent.putExtra(EXTRA_FILENAME, filename); }
		  if (playlist_id!=null)
		  { intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id); }
		  broadcaster.sendBroadcast(intent);
		}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted status rather than the field, so they work from any Context even
	 * when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper)==PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every outcome path sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
    @Override
    public void onDestroy()
    { /** stop unfinished work unless a save is in progress **/
    	// Cancelling only changes the loader's state; the load path learns of it through
    	// isCancelled after load returns.
    	if (status!=PlaylistStatus.SAVING && playlistLoader!=null && (playlistLoader.isPending() || playlistLoader.isRunning()) )
    	{ playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
    	if (expander!=null && ( expander.isRunning() || expander.isPending() ) )
    	{ expander.cancel(); }
    	super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent)
	{ if (intent!=null)
	  { final String action = intent.getAction();
	    if (ACTION_LOAD.equals(action))
	    { setStatus(PlaylistStatus.LOADING);
	      final String filename = intent.getStringExtra(EXTRA_FILENAME);
	      // Without the extra the limit defaults to one day; intents from createLoadIntent always
	      // carry 0, which disables the check.
	      final long expirationInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
	      if (filename != null && !"".equals(filename))
	      { Playlist loadedPlaylist = loadPlaylist(this,filename,expirationInMilliseconds);
	      
	        // A cancel during loading overrides whatever loadPlaylist reported: the status becomes
	        // CANCELLED_LOADING and an error broadcast replaces the loaded or not-loaded one.
	        if (!cancelled && (playlistLoader==null || !playlistLoader.isCancelled())
	        		 && (expander==null || !expander.isCancelled()) )
		    { if (loadedPlaylist==null)
			  { Intent failedTointent = new Intent();
	            failedTointent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            failedTointent.addCategory(Intent.CATEGORY_DEFAULT);
	            failedTointent.putExtra(EXTRA_STATUS, status.name());
	            failedTointent.putExtra(EXTRA_FILENAME, filename);
	            broadcaster.sendBroadcast(failedTointent);
		      }
	          else
	          { Intent intent1 = new Intent();
	        	intent1.setAction(BROADCAST_PLAYLIST_LOADED);
	        	intent1.addCategory(Intent.CATEGORY_DEFAULT);
	        	// Published before the broadcast so a receiver calling getCurrentPlaylist gets the
	        	// new playlist.
	        	currentPlaylist = loadedPlaylist;
	        	intent1.putExtra(EXTRA_FILENAME, filename);
	        	intent1.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	        	broadcaster.sendBroadcast(intent1);
	          }
	        }
	        else{ setStatus(PlaylistStatus.CANCELLED_LOADING);
	    	      broadcastError(filename,null);
	        }
	      }
	      else
	      { setStatus(PlaylistStatus.ERROR_LOADING);
	        broadcastError(filename,null);
	      }
	    }
	    else
	    if (ACTION_EXPAND.equals(action))
	    { String filename = null;
	      boolean continueSaving = false;
    	  setStatus(PlaylistStatus.EXPANDING);
          // Works on the playlist from the last successful load, expansion or setCurrentPlaylist;
          // with none it ends in ERROR_EXPANDING with no playlist id.
          Playlist PL_to_expand = currentPlaylist;
          if (PL_to_expand != null)
          { String playlist_id = PL_to_expand.id;
            Playlist expandedPlaylist = null;
	        // Each resource id defaults to 0 when its extra is absent.
	        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    filename = intent.getStringExtra(EXTRA_FILENAME);
		    // A missing filename passes this test too, because "".equals(null) is false;
		    // savePlaylist then rejects it with ERROR_SAVING after the expansion has been
		    // broadcast.
		    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) )
	        { continueSaving = true; }
	        if (cancelled)
		    { setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null,PL_to_expand.id);
              return;
            }
            else
            if (PL_to_expand != null)
            { Resources resources = getResources();
              if (resources!=null)
			  { expander = new Playlist.PlaylistBuilder(PL_to_expand.id, PL_to_expand.title);
                if (expander!=null)
		        { String[] files =  resources.getStringArray(filesResId);
                  String[] titles =   resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  expander.author = PL_to_expand.author;
                  expander.description = PL_to_expand.description;
                  expander.category = PL_to_expand.category;
                  expander.imageUrl = PL_to_expand.imageUrl;
                  expandedPlaylist = (expander.addTracks(files,titles,descriptions,trackTypes)).build();
                }
              }
            }
	        // A cancel reaching the builder during addTracks or build is reported as
	        // CANCELLED_EXPANDING even if a playlist was built.
	        if (expander!=null && expander.isCancelled())
		    { setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null,playlist_id);
		    }
	        else
		    if(expandedPlaylist != null)
		    { setStatus(PlaylistStatus.EXPANDED);
		  	  // AudioService receives the playlist as it was before expansion; currentPlaylist is
		  	  // replaced only afterwards.
		  	  AudioService.onPlaylistExpanded(PL_to_expand);
		  	
		  	  if(expandedPlaylist != null){
	              Intent intent2 = new Intent();
	              intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
	              intent2.addCategory(Intent.CATEGORY_DEFAULT);
	              currentPlaylist = expandedPlaylist;
            	  intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            	  broadcaster.sendBroadcast(intent2);
              }
	          // Saving runs in the same worker call, so the file gets the expanded playlist and
	          // SAVED or ERROR_SAVING replaces EXPANDED.
	          if(continueSaving) savePlaylist(expandedPlaylist, filename);
	        }
	        else
		    { setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null,playlist_id);
		    }
          }
          else
          { setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null,null);
          }
	    }
	    else
	    if(ACTION_SAVE.equals(action)){
	       setStatus(PlaylistStatus.SAVING);
	       // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
	       // ERROR_SAVING.
	       Playlist loading_playlist =Radio40408_PlaylistManager.currentPlaylist;
		   savePlaylist(loading_playlist,intent.getStringExtra(EXTRA_FILENAME));
	    }
	    else
	    if(ACTION_CANCEL.equals(action)){
	    	// cancelling is handled in onStartCommand
	       	}
	    }
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
              cancelled = true;
              if (playlistLoader!=null){ playlistLoader.state=Playlist.PlaylistLoader.LoadState.CANCELLED; }
              if (expander!=null) { expander.cancel();}
              // stopSelf leads to onDestroy, which cancels again; the worker finds the cancelled
              // flag and states set here.
              stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
