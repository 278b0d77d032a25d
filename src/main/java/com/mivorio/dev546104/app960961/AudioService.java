/*
 * A started and bound service that drives one MediaPlayer through Stopped, Preparing, Playing and
 * Paused. Every state change goes through setPlaybackState, which copies it into the playlist and
 * broadcasts STATE_CHANGED. onStartCommand sends each action intent to its handler. play picks a
 * track, playCurrent builds a new AudioPlayer and prepares it asynchronously, onPrepared starts it
 * once focus is held, and onCompletion moves on or stops. Lists from the playlist managers arrive
 * through the static hand-over, which posts to the main thread. Subclasses change the type, mode,
 * actions and hooks.
 */
package com.mivorio.dev546104.app960961;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of the playlist that a screen hands it, through MediaPlayer, as a
 * foreground service. The screens bind it, start it with the audio.action.* intents and follow it
 * through local broadcasts. SoundboardService plays single sounds through the same code.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    public enum AudioFocus {
        Focused,
        NoFocus
    }

    private static final String PREFIX = "com.mivorio.dev546104.app960961.";
    private static final String CHANNEL_ID = "audio";
    /**
     * The notification id is NOTIFICATION_ID plus getServiceType, so a subclass that returns
     * another type shows its own notification beside this one.
     */
    private static final int NOTIFICATION_ID = 1;

    // The running service, for the playlist managers' hand-over from their worker threads.
    private static AudioService instance;

    PlaybackState playbackState = PlaybackState.Stopped;
    AudioPlayer player;
    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper audioFocusHelper;

    public int startIndex;

    private Playlist playlist;
    // The track that the player holds, so a PLAY of another track starts it anew.
    private AudioItem preparedItem;
    private boolean autoStart;
    private String currentTitle = "";
    /**
     * Sent in every STATE_CHANGED so the screens can tell whose player changed; it keeps its value
     * from the last PLAY that carried the extra.
     */
    private int playerType;
    // A PLAY that waits for its playlist to be loaded by a playlist manager.
    private Intent pendingPlay;
    // A pause by focus loss, which focus coming back undoes.
    private boolean pausedByFocusLoss;
    private LocalBroadcastManager broadcastManager;
    /**
     * Moves the managers' hand-overs from their worker threads onto the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // A playlist manager could not load the playlist that a pending PLAY waits for.
    private final BroadcastReceiver notLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only while a PLAY waits. Every place that clears
            // pendingPlay also unregisters it, so the two stay in step.
            pendingPlay = null;
            broadcastManager.unregisterReceiver(this);
            sendError(getString(R.string.error_no_playlist));
        }
    };

    int getServiceType() {
        // This player returns 0. The value is added to NOTIFICATION_ID in both startForeground and
        // updateNotification.
        return 0;
    }

    /**
     * 1 plays the list on from track to track; the soundboard's 2 plays one sound and stops.
     */
    int getMode() {
        return 1;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The managers' lists go to the screens' player, not to a soundboard.
        if (getClass() == AudioService.class) {
            instance = this;
        }
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
    }

    @Override
    public void onDestroy() {
        // The receiver is registered exactly while pendingPlay is set, so pendingPlay is the test
        // for unregistering it.
        if (pendingPlay != null) {
            broadcastManager.unregisterReceiver(notLoadedReceiver);
        }
        // Unlike stopPlayback, this sends no STATE_CHANGED and calls none of the hooks.
        releasePlayer();
        abandonAudioFocus();
        // Clears instance only if it is this service: a soundboard subclass never set it, and a
        // newer instance may already have replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action leaves the service as it was.
        if (intent != null) {
            String action = intent.getAction();
            // The first five actions come from getters that can be overridden, so a subclass can
            // answer to its own action names. URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED always use
            // this class's prefix.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                // true marks a user pause, which regaining focus will not undo.
                pausePlayback(true);
            } else if (getSkipAction().equals(action)) {
                skipPlayback();
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getRewindAction().equals(action)) {
                rewindPlayback();
            } else if ((PREFIX + "audio.action.URL").equals(action)) {
                playUrl(intent);
            } else if ((PREFIX + "audio.action.PAUSE_IF_PLAYING").equals(action)) {
                pauseIfPlaying();
            } else if ((PREFIX + "audio.action.PLAY_IF_PAUSED").equals(action)) {
                playIfPaused(intent);
            }
        }
        // With START_NOT_STICKY, the system does not restart a killed service to run a command
        // again.
        return START_NOT_STICKY;
    }

    /**
     * A manager loaded a playlist: a PLAY waiting for it plays now, and a service without a list
     * takes it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        handOver(loaded);
    }

    /**
     * A manager expanded a playlist and hands over the expanded list.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist handed) {
        // Reads instance once into a local, because onDestroy may clear the field before the
        // posted task runs.
        final AudioService service = instance;
        if (service == null || handed == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                Intent waiting = service.pendingPlay;
                // A waiting PLAY is matched by its PLAYLIST_ID extra against the handed list's id.
                // A list that matches nothing is taken only when the service has none.
                if (waiting != null && handed.id != null
                        && handed.id.equals(waiting.getStringExtra(PREFIX + "extra.PLAYLIST_ID"))) {
                    service.pendingPlay = null;
                    // pendingPlay is cleared and the list set before play runs. play then finds
                    // the id matching and plays directly, instead of sending the load intent
                    // again.
                    service.broadcastManager.unregisterReceiver(service.notLoadedReceiver);
                    service.setPlaylist(handed);
                    service.play(waiting);
                } else if (service.playlist == null) {
                    service.setPlaylist(handed);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Starts only when Stopped, so a list handed over during playback does not interrupt the
        // current track.
        if (autoStart && playlist != null && playbackState == PlaybackState.Stopped) {
            playCurrent();
        }
    }

    /**
     * With auto start on, a list handed over while stopped starts playing its current track.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no list, the getters report OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True once the current track is prepared, so position and duration can be read.
     */
    public boolean hasTrack() {
        // Preparing is left out because position and duration are not valid until onPrepared has
        // run.
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.type.isLiveStream();
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getCurrentTitle() {
        return currentTitle;
    }

    /**
     * Milliseconds into the current track, or -1 when none is prepared.
     */
    public int getCurrentPosition() {
        // Also returns -1 while Stopped or Preparing.
        return hasTrack() ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        // A seek on a live stream is ignored without notice. onProgress gets the requested
        // position, not one read back from the player.
        if (hasTrack() && player.supportsAction(AudioPlayer.Action.SEEK_TO)) {
            player.seekTo(position);
            onProgress(getCurrentItem().uri, position);
        }
    }

    /**
     * Plays TRACK_INDEX (the current track without it). The same track resumes when paused and
     * goes on when playing. A PLAY from a download names its playlist; when the service holds
     * another, the playlist's manager loads it first through the PendingIntent that comes with it.
     */
    void play(Intent intent) {
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        // The load path is taken only when the intent has both PLAYLIST_ID and the load intent,
        // and the service holds no list or a different one. A PLAY for the list already held skips
        // loading.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            try {
                loadIntent.send();
                // The receiver is registered only for the first waiting PLAY. A later one replaces
                // pendingPlay and uses the same registration, so only the latest waiting PLAY will
                // play.
                if (pendingPlay == null) {
                    IntentFilter notLoaded = new IntentFilter(
                            intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastManager.registerReceiver(notLoadedReceiver, notLoaded);
                }
                pendingPlay = intent;
                // The title is shown at once, before the list arrives.
                setCurrentTitle(intent.getStringExtra(PREFIX + "extra.TITLE"));
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent reports that there is no playlist and leaves any earlier
                // pendingPlay as it was.
                sendError(getString(R.string.error_no_playlist));
            }
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // Without a PLAYER_TYPE extra, the previous type is kept.
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex());
        // An index the list rejects falls back to the first track instead of failing.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Compares references with preparedItem, and needs a live player. Paused resumes;
        // Preparing and Playing return untouched; a Stopped state falls through and prepares the
        // track again.
        if (playlist.getItem(index) == preparedItem && player != null) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            if (playbackState != PlaybackState.Stopped) {
                return;
            }
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /**
     * Plays the address that the intent carries, as a one-track list.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        // Without a data uri nothing happens, not even an error broadcast.
        if (url == null) {
            return;
        }
        // Builds a one-entry list whose entry is typed "stream", with the url filling the other
        // arrays.
        Playlist single = new Playlist.PlaylistExpander(url, url)
                .expand(new String[]{url}, new String[]{url}, new String[]{""}, new String[]{"stream"}).build();
        single.setCurrentIndex(0);
        setPlaylist(single);
        playCurrent();
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pausePlayback(true);
        }
    }

    void playIfPaused(Intent intent) {
        // Resumes only from Paused; in any other state the call does nothing.
        if (playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    /**
     * byUser false is a pause for focus loss, which focus coming back undoes.
     */
    void pausePlayback(boolean byUser) {
        // A pause while Preparing is ignored, and the track still starts once it is prepared.
        if (playbackState == PlaybackState.Playing && player != null) {
            player.mediaPlayer.pause();
            // A user pause clears the flag, so a later focus gain will not resume it.
            pausedByFocusLoss = !byUser;
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }
    }

    void stopPlayback() {
        if (pendingPlay != null) {
            pendingPlay = null;
            broadcastManager.unregisterReceiver(notLoadedReceiver);
        }
        releasePlayer();
        abandonAudioFocus();
        setPlaybackState(PlaybackState.Stopped);
        // true removes the notification along with the foreground state.
        stopForeground(true);
        onPlaybackStopped();
    }

    void skipPlayback() {
        // When advance returns false, nothing changes and the current track keeps playing.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playCurrent();
            onPlaybackSkipped();
        }
    }

    void rewindPlayback() {
        if (playlist != null && playlist.previous()) {
            playCurrent();
            onPlaybackRewound();
        }
    }

    private void resume() {
        // The flag is cleared first, so a later focus gain does not resume a second time.
        pausedByFocusLoss = false;
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        // If focus is not granted, startPlayer falls back to Paused right after Playing was
        // broadcast.
        startPlayer();
    }

    /**
     * Prepares the current track asynchronously: an asset from assets/folder/uri, a downloaded
     * file from the download cache, anything else from its address.
     */
    private void playCurrent() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return;
        }
        // The previous player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        player = new AudioPlayer(item.type.isLiveStream());
        // preparedItem is set before preparing, so a second PLAY of this track while Preparing
        // returns without restarting it.
        preparedItem = item;
        MediaPlayer mediaPlayer = player.mediaPlayer;
        mediaPlayer.setAudioAttributes(getAudioAttributes());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        setCurrentTitle(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // Only the cache registered as "audio_cache.dat" is checked; a track recorded in
                // another index plays from its address.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // Example: a uri marked cached plays from its file in the cache folder; any other
                // uri goes to MediaPlayer as it is.
                mediaPlayer.setDataSource(cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : item.uri);
            }
            setPlaybackState(PlaybackState.Preparing);
            // The service goes to the foreground as soon as a track starts preparing, not only
            // once it plays.
            startForeground(NOTIFICATION_ID + getServiceType(), buildNotification(
                    getCurrentTitle() + " (" + getString(R.string.audio_notification_preparing) + ")"));
            onSourceChanged(item.uri);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setPlaybackState(PlaybackState.Stopped);
            sendError(getString(R.string.error_playing_track, getCurrentTitle()));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playing is broadcast before startPlayer checks focus.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /**
     * At the end of a track the list moves on, by its repeat and shuffle modes; at the end of the
     * list, or of a soundboard's sound, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Any mode other than 1 stops after a single track.
        if (getMode() == 1 && playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
        // after it.
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        sendError(getString(R.string.error_playing_track, getCurrentTitle()));
        return true;
    }

    void startPlayer() {
        // Focus is asked for on every start and resume. A denied request leaves the track Paused
        // with pausedByFocusLoss unchanged, so a focus gain resumes it only if a focus loss had
        // paused it.
        requestAudioFocus();
        if (audioFocus != AudioFocus.Focused) {
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
            return;
        }
        player.mediaPlayer.start();
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
            // preparedItem is cleared with the player, so the next PLAY of the same track prepares
            // it again.
            preparedItem = null;
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Built for the AudioFocusRequest overloads; requestAudioFocus below uses the stream-type one
     * instead.
     */
    AudioFocusRequest buildFocusRequest() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(audioFocusHelper)
                .build();
    }

    void requestAudioFocus() {
        // Asks only when focus is not held; a denied request leaves the state at NoFocus.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null
                && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    void abandonAudioFocus() {
        // The state changes only if the system grants the abandon.
        if (audioFocus == AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
            audioFocus = AudioFocus.NoFocus;
        }
    }

    void onAudioFocusChange(int focusChange) {
        // On a gain, only a pause caused by focus loss is undone; a user pause stays paused.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocus = AudioFocus.Focused;
            if (pausedByFocusLoss && playbackState == PlaybackState.Paused) {
                resume();
            }
        } else {
            // Every other change pauses, transient losses included. Only a lasting loss marks
            // focus as gone, so requestAudioFocus asks again on the next start.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                audioFocus = AudioFocus.NoFocus;
            }
            pausePlayback(false);
        }
    }

    void setPlaybackState(PlaybackState state) {
        // Copied into the playlist so the state stays with the list.
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void setCurrentTitle(String title) {
        // A null title becomes empty, so the NOW_PLAYING_TEXT extra is never null.
        currentTitle = title != null ? title : "";
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", currentTitle);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    void updateNotification(String text) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(NOTIFICATION_ID + getServiceType(), buildNotification(text));
    }

    /**
     * The notification reopens the screen whose playlist plays.
     */
    private Notification buildNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created again on every build. An existing channel with this id is kept,
        // and only its name may be updated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        // Without an owner class name, tapping the notification does nothing.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent screen = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT reuses the PendingIntent for the same screen and replaces its
            // extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    protected void onPlaybackPaused() {
        // Shows the paused text; the other hooks are left empty for subclasses.
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackRewound() {
    }

    protected void onPlaybackSkipped() {
    }

    /**
     * A seek in the current track: the screens move their seek bars.
     */
    protected void onProgress(String file, long pos) {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The cast loses nothing here, because seekTo passes an int position.
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", (int) pos);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Another track starts: TRACK_CHANGED, which the screens receive but do not act on.
     */
    protected void onSourceChanged(String file) {
        // Sent before prepareAsync, so receivers learn of the new track while it is still
        // preparing.
        Intent intent = new Intent(PREFIX + "broadcast.TRACK_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
