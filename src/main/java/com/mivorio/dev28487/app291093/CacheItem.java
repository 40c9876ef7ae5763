/*
 * Holds one track's cache state, pin flag, file path and resume position as public mutable fields.
 */
package com.mivorio.dev28487.app291093;

/** One track's entry in the audio cache. */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is kept in the cache. */
    public boolean pinned;
    /** The cached file; "" when there is none. */
    public String path = "";
    /** The saved resume position. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies all four fields into a new item, so later changes to the copy leave this item alone
     * and the reverse.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.pinned = pinned;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
