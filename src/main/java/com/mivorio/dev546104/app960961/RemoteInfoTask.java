/*
 * A background task that turns one address into a TrackInfo and hands it to the listener when
 * done. Only the first argument is read, a failure hands over null instead, and the retriever is
 * released on every path.
 */
package com.mivorio.dev546104.app960961;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its address. The retriever fetches only as much of
 * the file as it needs for them.
 */
final class RemoteInfoTask extends LoadTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The variant with headers is the one that accepts an http address.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Unreachable or unreadable: the screen shows the item without tags.
            e.printStackTrace();
            // Null reaches onPostExecute, so the listener has to accept it.
            return null;
        } finally {
            try {
                // Frees the retriever's native resources; the catch is there because release is
                // declared to throw IOException.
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
