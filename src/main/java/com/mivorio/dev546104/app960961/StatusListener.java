package com.mivorio.dev546104.app960961;

/**
 * Told when an item of an {@link AudioCacheMap} changes.
 */
public interface StatusListener {
    /**
     * @param file uri the item is kept under.
     * @param state the item's state after the change.
     */
    void onStatusChanged(String file, CacheItem.CacheState state);
}
