/*
 * Declares what the screens use on the download cache: setters for an item's progress, state and
 * cached flag, queries by uri, download control, and merging a named cache file into the current
 * one.
 */
package com.mivorio.dev546104.app960961;

/**
 * What the screens ask of the download cache. {@link AudioCacheService} answers for the cache of
 * the file chosen with {@link #selectFile(String)}; items are keyed by the track's uri.
 */
public interface AudioCacheApi {
    void setItemProgress(String from_uri, int progress);

    void setItemState(String from_uri, CacheItem.CacheState state);

    void setItemProgressState(String from_uri, int progress, CacheItem.CacheState state);

    void setItemFlag(String from_uri, boolean flag);

    String getCacheDirectory();

    void selectFile(String fileName);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getItemPath(String fromUri);

    String getItemTempPath(String fromUri);

    /**
     * Takes a cache file name, not a track uri like the other methods.
     */
    void mergeAndDelete(String fileName);
}
