/*
 * Marks one key as pinned and downloaded, with its path, in a named cache file. It uses the map
 * registered under that name when there is one, and otherwise loads the file into a temporary map,
 * then saves with AudioCacheSaver.save. It runs as a foreground IntentService. It broadcasts SAVED
 * with the key, path and autoplay extras, or ERROR with only the key.
 */
package com.mivorio.dev28487.app291093;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Records a finished download in a cache file other than the current one, in the foreground. */
public class AudioCacheUpdater extends IntentService {
    private static final String P = "com.mivorio.dev28487.app291093.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(P + "extra.KEY");
        String path = intent.getStringExtra(P + "extra.PATH");
        // The result starts as SAVED, and its action is changed to ERROR on failure, so the key
        // extra is sent either way.
        Intent result = new Intent(P + "AudioCacheUpdater.broadcast.SAVED").putExtra(P + "extra.KEY", key);
        try {
            AudioCacheMap map = AudioCacheService.findCacheMap(file);
            // When no map is registered the file is read fresh. A missing file starts an empty
            // map, and save then creates the file.
            if (map == null) {
                map = new AudioCacheMap(null);
                try (InputStream in = openFileInput(file)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // A new file.
                }
            }
            // Each setter creates the entry if needed and notifies the map's status listener. Only
            // a registered map can have a listener here, since the temporary map is built with
            // none.
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.setPath(key, path);
            AudioCacheSaver.save(this, map, file);
            // The autoplay extras are copied only on success, so an ERROR receiver never gets the
            // pending intent.
            result.putExtra(P + "extra.PATH", path)
                    .putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false))
                    .putExtra(P + "extra.AUTOPLAY_INTENT", (android.app.PendingIntent) intent.getParcelableExtra(P + "extra.AUTOPLAY_INTENT"));
        } catch (IOException | RuntimeException e) {
            // An IO failure and a runtime failure, such as a bad state name met during read, both
            // end here.
            result.setAction(P + "AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
