/*
 * Runs on the IntentService worker thread and reads the named private file into a fresh
 * AudioCacheMap. The map is registered with AudioCacheService only when the whole read succeeds.
 * Every outcome goes out as one local broadcast whose action ends in LOADED, FILE_NOT_FOUND or
 * ERROR, and it carries the file name and the caller's merge-and-delete flag.
 */
package com.mivorio.dev28487.app291093;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Reads a cache file into a new map and registers it under the file's name. */
public class AudioCacheLoader extends IntentService {
    private static final String P = "com.mivorio.dev28487.app291093.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(P + "extra.FILENAME");
        String result = "LOADED";
        // The map has no CacheMapListener. After a failed read it is dropped unregistered, even
        // when it is partly filled.
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = openFileInput(file)) {
            map.read(in);
            AudioCacheService.registerCacheMap(file, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // MERGE_AND_DELETE is passed through unchanged, defaulting to false, so the receiver
        // decides what to do with the loaded map.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + "AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FILENAME", file)
                .putExtra(P + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false)));
    }
}
