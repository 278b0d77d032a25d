/*
 * A mutable record of one track's cache and playback state, filled in and read by other classes.
 * The record has no checks, so any state can be paired with any file name, flag or position.
 */
package com.mivorio.dev546104.app960961;

/**
 * What the cache knows of one track. {@link AudioCacheMap} keeps it under the track's uri and the
 * cache index saves it.
 */
public class CacheItem {
    /**
     * The download states, and the playback states the screens record for a track.
     */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * NONE marks an item the cache has done nothing with yet, and every new item starts there.
     */
    public CacheState state = CacheState.NONE;
    // Name of the item's file in the cache directory; empty until a download is queued.
    public String fileName = "";
    // True while the downloaded file is kept in the cache.
    public boolean cached;
    // Playback position kept for the item.
    public int progress;

    /**
     * A new item each time, as its fields can be written.
     */
    public static CacheItem empty() {
        // Callers that write to the result change only their own item, never a shared default.
        return new CacheItem();
    }
}
