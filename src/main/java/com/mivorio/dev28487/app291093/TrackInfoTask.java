/*
 * Base for background tasks that produce track details. readTags copies title, artist, album and
 * year from a MediaMetadataRetriever into a TrackInfo.
 */
package com.mivorio.dev28487.app291093;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's info off the main thread and reports it on the main thread; a cancelled task
 * reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** The tags a retriever holds for its source, or null when it has none. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Returning null only when all four tags are missing lets callers tell an untagged source
        // from a partly tagged one. In a partly tagged one, the found fields are set and the rest
        // stay null.
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }
}
