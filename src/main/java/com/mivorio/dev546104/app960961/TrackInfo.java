/*
 * Holds the title, artist, album and year tags, read once from a MediaMetadataRetriever.
 */
package com.mivorio.dev546104.app960961;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A tag the file lacks is null; the screens then show the playlist
 * item's own title.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    /**
     * Reads the tags of the file the retriever has been set to.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a missing tag. The retriever is neither given a source
        // nor released here, so the caller must set its source before and release it after.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
