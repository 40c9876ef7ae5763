/*
 * Reads an asset's tags with a MediaMetadataRetriever in doInBackground and passes the result to
 * the listener in onPostExecute. The actual tag reading is the inherited readTags.
 */
package com.mivorio.dev28487.app291093;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset, and closes it. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final MetadataListener listener;

    public AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... assets) {
        AssetFileDescriptor afd = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor can point into the
            // middle of a larger file rather than at its start.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // When the retriever cannot read the source, the result is null, and the listener
            // receives null as the track info.
            return null;
        } finally {
            // The retriever is released and the descriptor closed on every path, so each call uses
            // up the descriptor it is given.
            try {
                retriever.release();
                afd.close();
            } catch (IOException | RuntimeException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast holds for a TrackInfo returned by readTags and for null.
        listener.onTrackInfo((TrackInfo) result);
    }
}
