/*
 * Keeps one in-memory AudioCacheMap for the current cache file and drives helper services by
 * intent: AudioCacheLoader fills a map, AudioCacheSaver writes it, FileDownloader fetches audio,
 * and AudioCacheUpdater records downloads that finish after their cache file is no longer current.
 * Their results come back as local broadcasts to four inner receivers. The receivers update the
 * map, pendingDownloads, activeDownloads and the savingFile/loadingFile guards, then rebroadcast
 * AudioCache.* events. Status changes set lastModified. Saves run when the file is switched, when
 * the last active download ends, and in onDestroy. broadcastManager is set in onCreate, so every
 * send method needs onCreate to have run first.
 */
package com.mivorio.dev28487.app291093;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder around this instance, and started clients send action intents
 * to onStartCommand. Both paths end in the same public methods, which all act on the map held in
 * cacheMap.
 */
public class AudioCacheService extends Service implements TrackInfoLoader {
    private NotificationManager notificationManager;
    /**
     * Created once by createNotificationBuilder and then reused. Progress updates only change its
     * text and bar and post it again under the same notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate. Every send* method and every receiver dereferences it, so calling them
     * earlier throws NullPointerException.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Shared by every instance and left in place after onDestroy. It is created on the first
     * registration. ConcurrentHashMap rejects null values, which is why registerCacheMap removes
     * the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Holds the keys of downloads started here or reported as DOWNLOADING. It is reset to null
     * whenever it empties, so isPending treats null and empty alike. ArraySet ignores a key added
     * twice.
     */
    private Set<String> pendingDownloads;

    /**
     * Counts the downloads that still hold the service in the foreground. Each finishing path
     * clamps it at 0, so an extra decrement cannot make it negative.
     */
    private int activeDownloads;

    /**
     * An empty string means no cache file is selected yet. switchFile treats that case as the
     * first selection and keeps the entries gathered so far.
     */
    private String currentFile = "";
    /**
     * Holds the path whose save is in flight. The saver receiver ignores results for any other
     * path, and each of its outcomes resets this to "", which lets startSave run again for the
     * same path.
     */
    private String savingFile;
    /**
     * Takes the value of saveStarted, not the time the result arrives. Example: a save starts at
     * t=100, a status changes at t=105, and SAVED arrives at t=110. lastSaved becomes 100, and
     * lastModified 105 > 100 still reports a change to save.
     */
    private long lastSaved;
    private long saveStarted;
    /**
     * Guards startLoad against starting the same load twice. It is cleared by the loader
     * receiver's results for this path and by onCreate and onDestroy.
     */
    private String loadingFile;
    /**
     * Set by every status change and by every accepted load. isModified compares it with
     * lastSaved.
     */
    private long lastModified;
    /**
     * Holds a path to load once the running save ends. Each saver result starts that load and
     * clears this field, and startLoad also clears it when it starts that same file.
     */
    private String queuedFile = "";

    /**
     * When non-null, it receives each status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private StatusListener listener;

    /**
     * Ignores a null or empty path. A null map removes the entry for the path, and any other map
     * replaces it.
     */
    public static void registerCacheMap(String path, AudioCacheMap map) {
        if (path!=null && path.length()>0) {
            if (cacheMaps==null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps!=null) {
                if (map!=null)
                    cacheMaps.put(path, map);
                else
                    cacheMaps.remove(path);
            }
        }
    }

    /**
     * Returns null for a null or empty path, or when nothing has been registered yet.
     */
    public static AudioCacheMap findCacheMap(String path) {
        if (path!=null && path.length()>0 && cacheMaps!=null)
            return cacheMaps.get(path);
        return null;
    }

    /**
     * Turns delete results reported by a map into a DELETED broadcast or an ERROR broadcast. The
     * error message includes the path.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean successful) {
            // The DELETED broadcast carries the same FROM_URI and TO_PATH extras as the one sent
            // by deleteItem, so receivers can handle both alike.
            if (successful)
                sendDeleted(key, path);
            else
                sendErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * This map is in place from construction. onCreate replaces it only when it is null or
     * AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every map that selectCache or the loader receiver adopts gets this listener, so any item
     * state change marks the cache as modified and is rebroadcast.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            // Stamping the time here is what makes isModified true, so the next saveIfChanged
            // writes the file.
            lastModified = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev28487.app291093.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent by its enum name. Receivers can recover it with
            // CacheItem.CacheState.valueOf.
            intent.putExtra("com.mivorio.dev28487.app291093.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev28487.app291093.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener!=null)
                listener.onStatusChanged(key, state);
        }
    };

    /**
     * Uses a strict comparison, so a change stamped in the same millisecond as the last saved
     * start counts as saved.
     */
    private boolean isModified() {
        return lastModified>lastSaved;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and later. setOnlyAlertOnce
     * makes repeated progress posts update quietly, and setOngoing keeps the notification in place
     * until stopForeground removes it.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use, since the finishing paths set it back to null when it empties.
     */
    private void addPending(String url) {
        if (pendingDownloads==null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    /**
     * A null url or a missing set both give false, which lets the receivers call it before
     * checking anything else.
     */
    final boolean isPending(String url) {
        return pendingDownloads!=null && url!=null && pendingDownloads.contains(url);
    }

    /**
     * Announces a finished download with the source key and the local file path. Both the
     * downloader receiver and the updater receiver use it.
     */
    final void sendDownloaded(String key, String path) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev28487.app291093.AudioCache.broadcast.DOWNLOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", key);
        result.putExtra("com.mivorio.dev28487.app291093.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(result);
    }

    final void sendDeleted(String key, String path) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev28487.app291093.AudioCache.broadcast.DELETED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", key);
        result.putExtra("com.mivorio.dev28487.app291093.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * The FILE extra is empty, so listeners cannot tell which item failed.
     */
    final void sendError() {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev28487.app291093.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev28487.app291093.extra.FILE", "");
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Unlike sendError, this names the failing key and carries a readable message.
     */
    final void sendErrorFor(String key, String message) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev28487.app291093.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev28487.app291093.extra.ERROR_MESSAGE", message);
        result.putExtra("com.mivorio.dev28487.app291093.extra.FILE", key);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Sent with the cache file name once a load is accepted, both after a normal load and after a
     * merge.
     */
    final void sendLoaded(String file) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.mivorio.dev28487.app291093.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.mivorio.dev28487.app291093.extra.FILENAME", file);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Used when a save or a load for the guarded path is cancelled.
     */
    final void sendCancelled(String file) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev28487.app291093.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.mivorio.dev28487.app291093.extra.FILENAME", file);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Writes a notfound_<key> flag into the private "AudioCacheService" preferences. preload reads
     * that flag and then skips the path. A null or empty key writes nothing.
     */
    private static void markNotFound(Context context, String key) {
        if (key!=null && key.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs!=null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor!=null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * If no map is registered for file, the method keeps the current map (merge) or makes a new
     * one, registers it under file and starts a load to fill it. If a map is registered, it adopts
     * that map, rewires both listeners and, with merge, merges the current map into it. Either way
     * currentFile becomes file.
     */
    private void selectCache(String file, boolean merge) {
        AudioCacheMap map = findCacheMap(file);
        if (map==null) {
            // With merge and an existing map, the entries already in memory become the map of the
            // new file instead of being discarded.
            if (!merge || cacheMap==null)
                cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(file, cacheMap);
            startLoad(file);
        } else {
            map.mapListener = mapListener;
            map.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already the active one.
            if (merge && cacheMap!=null && map!=cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        currentFile = file;
    }

    private void saveIfChanged() {
        // Saves only when a status change or load happened after the start of the last confirmed
        // save.
        if (isModified()) {
            System.currentTimeMillis();
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Registers the map under path before the saver starts, since the saver intent carries only
     * the file name. While a save for the same path is in flight, a second request is dropped. A
     * different path replaces savingFile, so results for the earlier path are ignored afterwards.
     */
    private void startSave(String path, AudioCacheMap cacheMap) {
        if (path!=null && path.length()>0 && cacheMap!=null) {
            if (!path.equals(savingFile)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCacheMap(path, cacheMap);
                saveIntent.putExtra("com.mivorio.dev28487.app291093.extra.FILENAME", path);
                savingFile = path;
                // The start time, not the finish time, becomes lastSaved on success. That way
                // changes made during the save are not lost.
                saveStarted = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    private void saveFile(String path) {
        startSave(path, cacheMap);
    }

    /**
     * A null or empty file, or the file already loading, does nothing. The started load clears
     * queuedFile if it was waiting for the same file.
     */
    final void startLoad(String file) {
        if (file!=null && file.length()>0) {
            if (!file.equals(loadingFile)) {
                Intent load = new Intent(this, AudioCacheLoader.class);
                load.putExtra("com.mivorio.dev28487.app291093.extra.FILENAME", file);
                loadingFile = file;
                startService(load);
                if(file.equals(queuedFile))
                    queuedFile = "";
            }
        }
    }

    /**
     * path must be non-null, and an empty path does nothing. This load carries MERGE_AND_DELETE
     * and does not touch loadingFile, so it can run beside a normal load. Its result takes the
     * merge branch of the loader receiver.
     */
    public final void preload(String path) {
        if (path.length()>0) {
            boolean notFound;
            if (path.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                notFound = prefs!=null && prefs.getBoolean("notfound_" + path, false);
            } else
                notFound = false;

            // Paths marked not found, and the file already current, are not loaded again.
            if (!notFound && !path.equals(currentFile)) {
                Intent load = new Intent(this, AudioCacheLoader.class);
                load.putExtra("com.mivorio.dev28487.app291093.extra.FILENAME", path);
                load.putExtra("com.mivorio.dev28487.app291093.extra.MERGE_AND_DELETE", true);
                startService(load);
            }
        }
    }

    /**
     * An equal path is ignored. With no current file, the existing map is kept and adopted for
     * path. Otherwise the current map is re-registered and saved under the old name before the
     * switch, so its entries survive in the registry. When cacheMap is null the method goes
     * straight to selectCache without merging.
     */
    public final void switchFile(String path) {
        if (path.length()>0) {
            if (cacheMap!=null) {
                if (path.equals(currentFile))
                    return;

                if (currentFile==null || currentFile.length()<=0) {
                    selectCache(path, true);
                    return;
                }

                registerCacheMap(currentFile, cacheMap);
                saveFile(currentFile);
            }
            selectCache(path, false);
        }
    }

    /**
     * Plain download: reuse a cached file, no autoplay.
     */
    public final boolean startDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already cached with its file on disk, or was
     * just started. It returns false for a null map, a null or empty key, or no network. With
     * overwrite set, the cache check is skipped and the file is fetched again.
     */
    public final boolean download(
            String key,
            boolean overwrite,
            boolean autoStart,
            PendingIntent autoPlayIntent) {

        // Checked first, so repeated requests for one key never start a second downloader or raise
        // activeDownloads twice.
        if (isPending(key))
            return true;

        if (cacheMap!=null && key!=null && key.length()>0) {
            // A key marked cached whose file no longer exists falls through and is downloaded
            // again.
            if (!overwrite && cacheMap.isCached(key)) {
                String path = cacheMap.getPath(key);
                if (new File(path).exists()) {
                    // Setting READY goes through statusListener, so this path also marks the cache
                    // as modified.
                    cacheMap.setState(key, CacheItem.CacheState.READY);

                    Intent result = new Intent();
                    result.setAction("com.mivorio.dev28487.app291093.AudioCache.broadcast.ALREADY_IN_CACHE");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", key);
                    result.putExtra("com.mivorio.dev28487.app291093.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(result);
                    if (autoStart && autoPlayIntent != null) {
                        try {
                            // A cancelled autoplay intent is ignored; the item stays cached either
                            // way.
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                        }
                    }
                    return true;
                }
            }

            if (NetworkState.isAvailable()) {
                // Marked QUEUED before the downloader starts, so observers see the item before any
                // DOWNLOADING broadcast arrives.
                cacheMap.setState(key, CacheItem.CacheState.QUEUED);

                // The directory must exist before createPath's path is handed to the downloader as
                // its target.
                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.createPath(key);
                // The path is stored in the map first and then read back for TO_PATH, so the map
                // and the download agree on the file.
                cacheMap.setPath(key, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev28487.app291093.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("com.mivorio.dev28487.app291093.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", autoStart);
                // Records which cache file started this download. If currentFile changes before
                // the download ends, the downloader receiver sees a mismatch and hands the result
                // to AudioCacheUpdater.
                intent.putExtra("com.mivorio.dev28487.app291093.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev28487.app291093.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent!=null)
                    intent.putExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY_INTENT", autoPlayIntent);
                intent.putExtra("com.mivorio.dev28487.app291093.extra.OVERWRITE", false);
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                // Responses of type text/html are listed as unacceptable, so an HTML page is not
                // stored as audio.
                intent.putStringArrayListExtra("com.mivorio.dev28487.app291093.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

                Notification notification = createNotificationBuilder().setContentText("").build();
                // Every download that starts raises activeDownloads once and puts the service in
                // the foreground. The DOWNLOADED, CANCELLED and ERROR receivers each lower it
                // again.
                activeDownloads++;
                // Every download shares one notification id, so progress from any download
                // replaces the same notification.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);

                // Added only after the downloader is started, so an early return above never
                // leaves a key pending.
                addPending(key);

                return true;
            }
        }

        return false;
    }

    /**
     * Simple delegates to the active map; they do nothing when no map is held.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap!=null)
            cacheMap.setProgress(key, progress);
    }

    public final void setItemState(String key, CacheItem.CacheState state) {
        if (cacheMap!=null)
            cacheMap.setState(key, state);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap!=null)
            cacheMap.setFlag(key, flag);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The outcome arrives later as a
     * FileDownloader CANCELLED broadcast, and the downloader receiver then lowers the counters.
     */
    public final void cancelDownload(String key) {
        if (cacheMap!=null && key!=null && key.length()>0) {
            CacheItem.CacheState state = cacheMap.getState(key);
            if (state== CacheItem.CacheState.QUEUED || state== CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev28487.app291093.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev28487.app291093.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev28487.app291093.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Requires a map, a non-empty key, network access and a cached item, and returns false
     * otherwise. It returns true even when the stored path is empty. An existing file is deleted
     * asynchronously and reported through the callback. If the file is already gone, the item is
     * reset at once and nothing is broadcast.
     */
    public final boolean deleteItem(final String key) {
        if (cacheMap!=null && key!=null && key.length()>0 && NetworkState.isAvailable() && cacheMap.isCached(key)) {
            final String path = cacheMap.getPath(key);

            if (path!=null && path.length()>0) {
                if (new File(path).exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onResult(boolean successful) {
                            // On success the downloaded flag is cleared and the state goes back to
                            // READY before the DELETED broadcast.
                            if (successful) {
                                cacheMap.setFlag(key, false);
                                cacheMap.setState(key, CacheItem.CacheState.READY);

                                sendDeleted(key, path);
                            } else
                                sendErrorFor(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                }
                // The file is already missing, so the entry is reset the same way a successful
                // delete would reset it.
                cacheMap.setFlag(key, false);
                cacheMap.setState(key, CacheItem.CacheState.READY);
            }

            return true;
        } else
            return false;
    }

    /**
     * Without a map this returns CacheItem.empty(), so callers need no null check.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap!=null)
            return cacheMap.getItem(key);
        else
            return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cacheMap!=null)
            return cacheMap.containsItem(key);
        else
            return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap!=null)
            return cacheMap.isCached(key);
        else
            return false;
    }

    /**
     * Returns "" when no map is held.
     */
    public final String getItemPath(String key) {
        if (cacheMap!=null)
            return cacheMap.getPath(key);
        else
            return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: receiver registration below and every send method use broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        // Sets the static storage directory for all maps before any map builds a path with
        // getDirectory or createPath.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older releases the builder's channel id
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already created a map, so this only replaces a missing or EMPTY
        // one, and then attaches the status listener.
        if (cacheMap==null || cacheMap==AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only once per instance, and onDestroy unregisters it and
        // sets its field back to null.
        if (null == downloaderReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev28487.app291093.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev28487.app291093.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev28487.app291093.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev28487.app291093.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev28487.app291093.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null!=downloaderReceiver)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (null == saverReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev28487.app291093.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev28487.app291093.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev28487.app291093.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clears any stale guard, so the first save after creation is never skipped.
                savingFile = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev28487.app291093.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev28487.app291093.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev28487.app291093.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev28487.app291093.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (null == updaterReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev28487.app291093.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev28487.app291093.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev28487.app291093.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null!=updaterReceiver)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper result can change state during teardown.
        if (null!=downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null!=saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (null!=loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (null!=updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the saver receiver is gone, so the SAVED result of this save is never seen
        // here. savingFile was just reset, so the save cannot be skipped as a duplicate.
        saveIfChanged();

        // The map can stay in the static registry, so both listeners are detached to stop it
        // calling back into this destroyed service.
        if (cacheMap!=null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        // After this, the public accessors return their no-map defaults.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each known action is matched exactly, and any other action is ignored.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev28487.app291093.AudioCache.action.START")) {
            // Nothing to do for this action.
        } else if (action.equals("com.mivorio.dev28487.app291093.AudioCache.action.SAVE_CACHE")) {
            String path = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. With both empty, startSave
            // ignores the empty path.
            if ((path==null || path.length()==0) && currentFile!=null && currentFile.length()>0)
                path = currentFile;

            // With ONLY_IF_CHANGED set, the save runs only when isModified is true. Without it the
            // save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev28487.app291093.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isModified())
                saveFile(path);
        } else if (action.equals("com.mivorio.dev28487.app291093.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.FILENAME");
            if ((file==null || file.length()==0) && currentFile!=null && currentFile.length()>0)
                file = currentFile;
            startLoad(file);
        } else if (action.equals("com.mivorio.dev28487.app291093.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        } else if (action.equals("com.mivorio.dev28487.app291093.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev28487.app291093.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", false);
            // A missing extra gives null, which download accepts and which then means no autoplay.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.mivorio.dev28487.app291093.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.FROM_URI");
            // Same result as calling deleteItem directly; the returned flag is dropped here.
            deleteItem(key);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Handles results from the saver. Results are accepted only for the path in savingFile. Every
     * outcome clears the guard and starts the load waiting in queuedFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev28487.app291093.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String path = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.FILENAME");
                if (path!=null && path.equals(savingFile)) {
                    // Counting from saveStarted leaves any change made during the save still
                    // pending.
                    lastSaved = saveStarted;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev28487.app291093.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev28487.app291093.extra.FILENAME", path);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";

                    // The queued load starts only after the save ends, so a file is read only once
                    // its write has finished.
                    if (queuedFile!=null && queuedFile.length()>0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev28487.app291093.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String path = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.FILENAME");
                if (path!=null && path.equals(savingFile)) {
                    sendCancelled(path);
                    savingFile = "";

                    if (queuedFile!=null && queuedFile.length()>0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev28487.app291093.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String path = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.FILENAME");
                if (path!=null && path.equals(savingFile)) {
                    sendError();
                    savingFile = "";

                    if (queuedFile!=null && queuedFile.length()>0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. Loads with MERGE_AND_DELETE come from preload and fold another
     * file's map into the active cache. Plain loads complete the selection of currentFile. Errors
     * from merge loads are not reported, and only failures of the guarded load send ERROR.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev28487.app291093.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String path = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev28487.app291093.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean changed = false;

                    // Merge the loaded cache into the current one, then drop the loaded file and map.
                    if (path!=null && path.length()>0) {
                        // The loaded map becomes the active map, takes in the current entries and
                        // is registered under currentFile. The source file is then deleted, marked
                        // not found and removed from the registry, so its data now lives only
                        // under the current file.
                        if (!path.equals(currentFile)) {
                            AudioCacheMap cache = findCacheMap(path);
                            if (cache!=null) {
                                cache.mapListener = mapListener;
                                cache.statusListener = statusListener;
                                if (cache!=cacheMap && cacheMap!=null)
                                    cache.mergeFrom(cacheMap);
                                cacheMap = cache;
                                registerCacheMap(currentFile, cacheMap);

                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory.
                                File file = getFileStreamPath(path);
                                final String currentPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean successful) {
                                        }
                                    }).execute(currentPath);
                                }

                                // Marking it keeps preload from trying to merge the deleted file
                                // again.
                                markNotFound(AudioCacheService.this, path);

                                if (path.length()>0 && cacheMaps!=null)
                                    cacheMaps.remove(path);

                                changed = true;
                            }
                        }
                    }

                    // LOADED is broadcast only when a merge actually happened, and that merge
                    // marks the cache as modified for the next save.
                    if (changed) {
                        lastModified = System.currentTimeMillis();
                        sendLoaded(path);
                    }
                } else {
                    // A load for a file that is no longer current is ignored, so a late result
                    // cannot replace the active cache.
                    if (path!=null && path.length()>0 && path.equals(currentFile)) {
                        // With merge set, selectCache adopts the map registered under path. If
                        // that map differs from the in-memory one, the in-memory map is merged
                        // into it, so changes made while the load ran are kept.
                        selectCache(path, true);

                        if (path.equals(queuedFile))
                            queuedFile = "";

                        lastModified = System.currentTimeMillis();
                        sendLoaded(path);
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev28487.app291093.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String path = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.FILENAME");
                if (path!=null && path.equals(loadingFile)) {
                    sendCancelled(path);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev28487.app291093.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                // A missing file during a merge is only marked, so preload skips it next time. For
                // the guarded plain load, it is reported as an error.
                String path = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev28487.app291093.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, path);
                } else {
                    if (path!=null && path.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev28487.app291093.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String path = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev28487.app291093.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (path != null && path.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            }
        }

    }

    /**
     * Tracks downloads. A result counts for the active map when it was started for currentFile or
     * when the map already holds the key. Downloads from other cache files are passed on to
     * AudioCacheUpdater once finished.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            String audioCacheFile = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.AUDIO_CACHE_FILENAME");
            // Computed once per broadcast from the cache file name that download() stored in the
            // downloader intent.
            boolean currentFileDownload = (audioCacheFile != null && audioCacheFile.equals(currentFile));
            if ("com.mivorio.dev28487.app291093.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String key = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.FROM_URI");
                if (key!=null && key.length()>0) {
                    if (currentFileDownload || cacheMap.containsItem(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.TO_PATH");
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                        // Adding the key again is harmless and covers downloads this instance did
                        // not start itself.
                        addPending(key);

                        Intent result = new Intent();
                        result.setAction("com.mivorio.dev28487.app291093.AudioCache.broadcast.DOWNLOADING");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra("com.mivorio.dev28487.app291093.extra.FROM_URI", key);
                        result.putExtra("com.mivorio.dev28487.app291093.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(result);
                    }
                }
            }
            // This chain is separate from the DOWNLOADING check above, but the two actions never
            // match together.
            if ("com.mivorio.dev28487.app291093.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String key = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.FROM_URI");
                if (key!=null && key.length()>0) {
                    if (currentFileDownload || cacheMap.containsItem(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.TO_PATH");
                        // The flag is set before the state change, so observers reacting to
                        // DOWNLOADED already see the item flagged.
                        cacheMap.setFlag(key, true);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                       boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Decided before the key leaves pendingDownloads, since isPending would be
                        // false afterwards.
                        boolean reduceCount = currentFileDownload || isPending(key);

                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        sendDownloaded(key,path);

                        if (reduceCount) {
                            activeDownloads--;
                            // When the last download ends, the cache is saved and the foreground
                            // notification is removed.
                            if (activeDownloads<=0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file. It goes to AudioCacheUpdater
                    // only when the file name, key and path are all non-empty.
                    if (!currentFileDownload) {
                        String path = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.TO_PATH");
                        if (audioCacheFile != null && !audioCacheFile.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev28487.app291093.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.mivorio.dev28487.app291093.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                            updaterIntent.putExtra("com.mivorio.dev28487.app291093.extra.KEY", key);
                            updaterIntent.putExtra("com.mivorio.dev28487.app291093.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev28487.app291093.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String key = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.FROM_URI");
                if (key!=null && key.length()>0) {
                    if (currentFileDownload || cacheMap.containsItem(key)) {
                        // Missing byte counts default to 0, which shows an empty bar.
                        long progress = intent.getLongExtra("com.mivorio.dev28487.app291093.extra.PROGRESS_BYTES", 0);
                        long maximum = intent.getLongExtra("com.mivorio.dev28487.app291093.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.TO_PATH");
                        String file = "";
                        if (path!=null) {
                            // Keeps only the file name for the notification text. Example:
                            // "/data/files/audio_cache/a.mp3" yields "a.mp3", and a path with no
                            // separator is used whole.
                            int pos = path.lastIndexOf('/');
                            if (pos<0)
                                pos = path.lastIndexOf('\\');
                            if (pos>=0)
                                file = path.substring(pos+1);
                            else
                                file = path;
                        }

                        // Both counts are cast to int, so byte counts above 2^31-1 do not keep
                        // their values.
                        Notification notification = createNotificationBuilder().setContentText(file).setProgress((int) maximum, (int) progress, false).build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev28487.app291093.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String key = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // The state changes only for the active map, but the counters below are
                    // lowered for any download that was pending here.
                    if (currentFileDownload || cacheMap.containsItem(key))
                        cacheMap.setState(key, CacheItem.CacheState.CANCELLED);

                    if (currentFileDownload || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev28487.app291093.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String key = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.FROM_URI");
                if (key!=null && key.length()>0) {
                    if (currentFileDownload || cacheMap.containsItem(key)) {
                        cacheMap.setState(key, CacheItem.CacheState.ERROR);

                        String message = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.ERROR_MESSAGE");
                        if (message!=null && message.length()>0) {
                            // The forwarded ERROR has a message but no FILE extra. Without a
                            // message, the generic sendError is used.
                            Intent result = new Intent();
                            result.setAction("com.mivorio.dev28487.app291093.AudioCache.broadcast.ERROR");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra("com.mivorio.dev28487.app291093.extra.ERROR_MESSAGE", message);
                            broadcastManager.sendBroadcast(result);
                        } else
                            sendError();
                    }

                    // Downloads that were neither started for currentFile nor pending here leave
                    // the counters unchanged.
                    if (currentFileDownload || isPending(key)) {
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads<=0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads whose cache file is no longer current.
     * A pending key here lowers activeDownloads, the same way the downloader receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev28487.app291093.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String key = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.KEY");
                if (key!=null && key.length()>0) {
                    String path = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY", false);
                    // Autoplay runs before the bookkeeping, using the extras that were copied from
                    // the downloader result.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev28487.app291093.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // If the key is pending, the download is removed and counted down. Otherwise
                    // DOWNLOADED is still broadcast, so listeners hear about it either way.
                    if (isPending(key)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        sendDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        sendDownloaded(key, path);
                }
            } else if ("com.mivorio.dev28487.app291093.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String key = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.KEY");
                if (key!=null && key.length()>0) {
                    // Cancelled and failed updates only release the pending key and the foreground
                    // count. No broadcast is sent for them.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev28487.app291093.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String key = intent.getStringExtra("com.mivorio.dev28487.app291093.extra.KEY");
                if (key!=null && key.length()>0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
