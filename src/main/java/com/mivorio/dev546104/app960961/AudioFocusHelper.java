/*
 * Wraps AudioManager's two ways to ask for focus: the AudioFocusRequest one, and the older
 * stream-type one that registers this helper as listener. Each returns true only for
 * AUDIOFOCUS_REQUEST_GRANTED, so a delayed or failed request gives false. Every focus change goes
 * on to AudioService.onAudioFocusChange, which decides what to do.
 */
package com.mivorio.dev546104.app960961;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the system for audio focus for AudioService and tells it when focus comes and goes: it
 * pauses on a loss and plays on again when a transient loss ends.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(Context context, AudioService service) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        // abandonAudioFocus needs the same listener that was passed in requestFocus(int), which is
        // why that overload registers this.
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        service.onAudioFocusChange(focusChange);
    }
}
