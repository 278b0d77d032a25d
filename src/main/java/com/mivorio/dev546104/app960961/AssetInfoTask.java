/*
 * Runs MediaMetadataRetriever over the part of an asset file given by a descriptor's offset and
 * length. It then hands the resulting TrackInfo, or null on failure, to the listener once the work
 * ends.
 */
package com.mivorio.dev546104.app960961;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the app's assets. The task takes over the descriptor the
 * screen opened and closes it when done.
 */
final class AssetInfoTask extends LoadTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is used; try-with-resources closes it whether reading succeeds
        // or throws.
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException | IOException e) {
            // Not a file the retriever can read: the screen shows the item without tags.
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Released in finally so the retriever is freed on both paths. release is declared
                // to throw IOException, which is only logged.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
