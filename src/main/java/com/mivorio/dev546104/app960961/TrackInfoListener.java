package com.mivorio.dev546104.app960961;

/**
 * Told, on the main thread, what {@link AssetInfoTask} or {@link RemoteInfoTask} read.
 */
interface TrackInfoListener {
    /**
     * @param info the file's tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo info);
}
