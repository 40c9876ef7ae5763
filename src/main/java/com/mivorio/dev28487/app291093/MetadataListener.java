/*
 * Implemented by whoever starts a tags task such as FileInfoTask.
 */
package com.mivorio.dev28487.app291093;

/** Receives a file's or asset's tags on the main thread; null when it has none. */
public interface MetadataListener {
    void onTrackInfo(TrackInfo info);
}
