/*
 * AudioService builds a new AudioPlayer, with its own MediaPlayer, for each track and releases it
 * before the next one.
 */
package com.mivorio.dev546104.app960961;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of the current track, and what it can do: a live stream has no position to
 * seek to.
 */
final class AudioPlayer {
    enum Action {
        SEEK_TO
    }

    final MediaPlayer mediaPlayer = new MediaPlayer();
    private final boolean liveStream;

    AudioPlayer(boolean liveStream) {
        this.liveStream = liveStream;
    }

    boolean supportsAction(Action action) {
        // Only SEEK_TO is ever refused, and only for a live stream.
        return action != Action.SEEK_TO || !liveStream;
    }

    void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }
}
