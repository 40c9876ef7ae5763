/*
 * Reads a URI's tags in the background with MediaMetadataRetriever and passes the result of
 * readTags to the listener on the main thread. If the source cannot be opened, the listener gets
 * null instead.
 */
package com.mivorio.dev28487.app291093;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a file on the web. */
public class FileInfoTask extends TrackInfoTask<String> {
    private final MetadataListener listener;

    public FileInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The map overload is the one for network URIs, and here it has no extra headers;
            // failing to open throws a RuntimeException, which becomes a null result.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs in finally so the retriever is released on success and failure alike;
                // errors from release are ignored because the result is already decided.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing held.
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onTrackInfo((TrackInfo) result);
    }
}
