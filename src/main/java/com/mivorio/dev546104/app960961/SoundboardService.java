/*
 * A soundboard playback service on top of AudioService that turns action intents into playback
 * calls from the base class. onStartCommand matches each action string to a method such as play or
 * pausePlayback, and play first seeks back to zero when a sound is already playing. Audio focus is
 * requested and abandoned through audioFocusHelper, with the AudioFocusRequest form on Android O
 * and later and the stream form before it. A receiver registered in onCreate and removed in
 * onDestroy turns the becoming-noisy broadcast into a PAUSE intent handed straight to
 * onStartCommand.
 */
package com.mivorio.dev546104.app960961;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily by buildFocusRequest and then reused, so abandonFocus gets the same request
     * object that requestFocus was given.
     */
    protected AudioFocusRequest focusRequest = null;

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent is passed directly to this instance's onStartCommand rather than sent
                // through the system, so it is handled here with flags and startId of 0.
                Intent serviceIntent = new Intent("com.mivorio.dev546104.app960961.soundboard.action.PAUSE", null, context, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev546104.app960961.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(serviceIntent, 0, 0);
            }
        }
    };

    @Override
    final int getServiceType() {
        return 1;
    }

    @Override
    final int getMode() {
        return 2;
    }

    @Override
    final void play(Intent intent) {
        // Restart the current sound from the beginning if it is already playing
        if (playbackState == PlaybackState.Playing) {
            // Without SEEK_TO support the sound is not rewound and super.play runs as is.
            if (player != null && player.supportsAction(AudioPlayer.Action.SEEK_TO)) {
                player.seekTo(0);
            }
        }

        super.play(intent);
    }

    /**
     * These action strings match the ones onStartCommand checks for.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev546104.app960961.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev546104.app960961.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev546104.app960961.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev546104.app960961.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev546104.app960961.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }

        return focusRequest;
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Skipped when focus is already held or there is no helper; audioFocus becomes Focused
            // only when the helper reports success, otherwise it is left unchanged.
            if (audioFocus != AudioFocus.Focused && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus(buildFocusRequest())) {
                    audioFocus = AudioFocus.Focused;
                }
            }
        } else {
            if (audioFocus != AudioFocus.Focused && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                    audioFocus = AudioFocus.Focused;
                }
            }
        }
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Mirrors requestAudioFocus: audioFocus returns to NoFocus only when abandonFocus
            // reports success.
            if (audioFocus == AudioFocus.Focused && audioFocusHelper != null) {
                if (audioFocusHelper.abandonFocus(buildFocusRequest())) {
                    audioFocus = AudioFocus.NoFocus;
                }
            }
        } else {
            if (audioFocus == AudioFocus.Focused && audioFocusHelper != null) {
                if (audioFocusHelper.abandonFocus()) {
                    audioFocus = AudioFocus.NoFocus;
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Register the "becoming noisy" receiver
        try {
            // Registered on the application context; any exception is swallowed, so the service
            // still starts, just without pausing on the noisy broadcast.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister the "becoming noisy" receiver
        try {
            // Exceptions are swallowed here too; unregisterReceiver throws when the receiver is
            // not registered, for example if registration in onCreate failed.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set to Playing before the notification update and startPlayer. For a title
        // "Bell" the notification reads "Bell (" plus the audio_notification_playing string plus
        // ")".
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /**
     * This hook and the five below are empty, so pause, stop, rewind, skip, progress and source
     * changes cause no extra work in this service.
     */
    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackRewound() {

    }

    @Override
    protected final void onPlaybackSkipped() {

    }

    @Override
    protected final void onProgress(String file, long pos) {

    }

    @Override
    protected final void onSourceChanged(String file) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing, and so does an action that matches none of the strings
        // below.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app960961.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev546104.app960961.soundboard.action.PAUSE".equals(action)) {
                pausePlayback(true);
            } else if ("com.mivorio.dev546104.app960961.soundboard.action.SKIP".equals(action)) {
                skipPlayback();
            } else if ("com.mivorio.dev546104.app960961.soundboard.action.STOP".equals(action)) {
                stopPlayback();
            } else if ("com.mivorio.dev546104.app960961.soundboard.action.REWIND".equals(action)) {
                rewindPlayback();
            } else if ("com.mivorio.dev546104.app960961.soundboard.action.URL".equals(action)) {
                // URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter among the action methods
                // above; they are matched only here.
                playUrl(intent);
            } else if ("com.mivorio.dev546104.app960961.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev546104.app960961.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }
}
