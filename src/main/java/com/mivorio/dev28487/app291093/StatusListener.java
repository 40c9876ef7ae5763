/*
 * A callback with one method, which receives a cache entry's key and its new state.
 */
package com.mivorio.dev28487.app291093;

/** Told of every change to a cache entry. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
