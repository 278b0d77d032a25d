/*
 * Drives AudioService and SoundboardService under Robolectric by calling onStartCommand with
 * action intents and then moving the main looper on. The tests then check the playback state, the
 * playlist's current index and the local broadcasts the service sends. setUp makes every track
 * take 100 ms to prepare and registers one receiver, so a single list records the order of events
 * across a test. Each test builds its own service and playlist. The download test runs through
 * AppHost instead and must stop it in its finally block.
 */
package com.mivorio.dev546104.app960961;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every action, broadcast and extra name below is built on this prefix, so it has to match the
     * names the service uses.
     */
    private static final String PREFIX = "com.mivorio.dev546104.app960961.";

    /**
     * JUnit makes a new test instance per test, so this list starts empty each time and gains one
     * entry per recorded broadcast, in arrival order.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Every source is a 10 s track that takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        // Only these four broadcast actions are recorded; any other broadcast from the service
        // never reaches the list.
        IntentFilter filter = new IntentFilter();
        for (String event : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cutting off PREFIX + "broadcast." turns an action such as
                // "...broadcast.TRACK_CHANGED" into "TRACK_CHANGED".
                String event = intent.getAction().substring((PREFIX + "broadcast.").length());
                String state = intent.getStringExtra(PREFIX + "extra.STATE");
                String text = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
                // The state extra wins, then the now-playing text, then the event name; the first
                // PLAY of track 1 therefore records "Downloadable tone", "Preparing",
                // "TRACK_CHANGED" and "Playing".
                broadcasts.add(state != null ? state : text != null ? text : event);
            }
        }, filter);
    }

    /**
     * Builds the Audio521332 list named "Audio521332/playlist_11" from its four resource arrays;
     * each call returns a new Playlist, so no index or state carries over between tests.
     */
    private static Playlist playlist() {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        pe.name = "Audio521332/playlist_11";
        return pe.addTracks(RuntimeEnvironment.getApplication(), R.array.Audio521332_track_files, R.array.Audio521332_track_titles,
                R.array.Audio521332_track_descriptions, R.array.Audio521332_track_types).build();
    }

    /**
     * Sends with start id 1 and then idles twice: the first idle runs the queued work, and the 200
     * ms advance gets past the 100 ms preparation set in setUp, so a started track reaches
     * Playing. Callers pass -1 where the action needs no track.
     */
    private static void send(AudioService service, String action, int index) {
        service.onStartCommand(new Intent(PREFIX + "audio.action." + action).putExtra(PREFIX + "extra.TRACK_INDEX", index), 0, 1);
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
    }

    @Test
    public void playsThePlaylistAScreenHandsOver() {
        // The service is created but never bound; setPlaylist hands it the list directly.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = playlist();
        service.setPlaylist(playlist);

        send(service, "PLAY", 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Downloadable tone", service.getCurrentTitle());
        assertEquals("[Downloadable tone, Preparing, TRACK_CHANGED, Playing]", broadcasts.toString());

        // The index is read from the test's own Playlist object, so SKIP (1 to 2) and REWIND (2 to
        // 1) must move that same instance.
        send(service, "SKIP", -1);
        assertEquals(2, playlist.getCurrentIndex());
        send(service, "REWIND", -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(service, "PAUSE", -1);
        // After PAUSE the state is read from the playlist's playbackState field rather than from
        // the service.
        assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
        send(service, "PLAY", 1);
        assertTrue(service.isPlaying());
        send(service, "STOP", -1);
        assertTrue(service.isStopped());
        // Once stopped, the service reports a position of -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void aTrackWaitsWhileTheSystemRefusesAudioFocus() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist());
        // The shadow AudioManager answers only the next focus request with the response set here,
        // so the first PLAY is refused and the second is granted.
        ShadowAudioManager audio = shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE));
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send(service, "PLAY", 1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertFalse(service.player.mediaPlayer.isPlaying());

        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        send(service, "PLAY", 1);
        assertTrue(service.player.mediaPlayer.isPlaying());
    }

    @Test
    public void theEndOfTheListFollowsTheRepeatMode() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        // Index 3 is the last track of this list, as the repeat-off step shows when its end stops
        // playback.
        send(service, "PLAY", 3);

        // Repeat off: the last track's end stops playback.
        shadowOf(service.player.mediaPlayer).invokeCompletionListener();
        assertTrue(service.isStopped());

        // One track: the same track plays again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, "PLAY", 3);
        shadowOf(service.player.mediaPlayer).invokeCompletionListener();
        // The repeated track goes through preparation again, so the clock moves 200 ms before the
        // Playing check.
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // All tracks: the list wraps to the first track.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The mode changes while track 3 plays, and the index is checked without idling, so the
        // wrap to 0 must happen inside the completion callback.
        shadowOf(service.player.mediaPlayer).invokeCompletionListener();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aDownloadsPlayWhoseListCantBeLoadedEndsInAnError() {
        // AppHost runs the app with its real services; the finally block stops it even when an
        // assertion fails.
        AppHost host = new AppHost();
        try {
            AudioService service = host.service(AudioService.class);
            // No list was saved: the manager answers the load with PLAYLIST_NOT_LOADED.
            Intent load = Audio521332_PlaylistManager.createLoadIntent(host.app, "Audio521332_playlist.json");
            // The play intent names the list, the manager's prefix and a PendingIntent that wraps
            // the load request; with no saved list, the test expects ERROR to be the last recorded
            // event.
            service.onStartCommand(new Intent(service.getPlayAction())
                    .putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio521332/playlist_11")
                    .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio521332_PlaylistManager.getPrefix())
                    .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)), 0, 1);
            // settle lets the load attempt and its broadcasts finish before the last entry is
            // read.
            host.settle();
            assertEquals("ERROR", broadcasts.get(broadcasts.size() - 1));
        } finally {
            host.stop();
        }
    }

    @Test
    public void aSoundboardPlayOfAPlayingSoundRestartsIt() {
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(playlist());
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(PREFIX + "extra.TRACK_INDEX", 1), 0, 1);
        // 200 ms covers the 100 ms preparation, so the sound is playing before the clock moves on.
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        MediaPlayer sound = service.player.mediaPlayer;
        // The shadow player's position follows the looper clock, so 3000 ms of idling puts it at
        // 3000 or more.
        ShadowLooper.idleMainLooper(3000, MILLISECONDS);
        assertTrue(sound.getCurrentPosition() >= 3000);

        // The second PLAY of the same index uses start id 2 and runs only the queued work without
        // moving the clock, so a position under 100 means the sound went back to its start.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(PREFIX + "extra.TRACK_INDEX", 1), 0, 2);
        ShadowLooper.idleMainLooper();
        // The restart reuses the same MediaPlayer instance rather than making a new one.
        assertEquals(sound, service.player.mediaPlayer);
        assertTrue(sound.getCurrentPosition() < 100);
        // A soundboard plays one sound and stops at its end.
        shadowOf(sound).invokeCompletionListener();
        assertFalse(service.isPlaying());
    }
}
