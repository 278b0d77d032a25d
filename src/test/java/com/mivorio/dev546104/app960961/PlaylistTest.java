/*
 * Checks Playlist's order rules under Robolectric. A helper builds a new playlist from the
 * Audio521332 resource arrays for each test. Each test then sets the current index and the shuffle
 * and repeat modes, and walks the playlist with advance and previous, checking the index after
 * each step.
 */
package com.mivorio.dev546104.app960961;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * A new playlist is built on every call, so an index or mode set by one test never reaches
     * another.
     */
    private static Playlist playlist() {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        pe.name = "Audio521332/playlist_11";
        return pe.addTracks(RuntimeEnvironment.getApplication(), R.array.Audio521332_track_files, R.array.Audio521332_track_titles,
                R.array.Audio521332_track_descriptions, R.array.Audio521332_track_types).build();
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEachOtherOnceBeforeTheEnd() {
        Playlist playlist = playlist();
        // Index 2 must exist, so the resource arrays need at least three tracks.
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // The loop ends when advance returns false at the end of the order with no repeat. An add
        // returning false would mean a track came up twice.
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(playlist.size(), played.size());

        // With all tracks repeated, the end wraps to the first of the shuffled order: the track
        // that was current when it was shuffled.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        // With ALL_TRACKS, previous from the first track of the shuffled order wraps to the last
        // track of that order. That track is some other track, so previous follows the shuffled
        // order rather than the plain indexes.
        assertTrue(playlist.previous());
        assertFalse(playlist.isCurrentIndex(2));
    }

    @Test
    public void previousStopsAtTheStartUnlessAllTracksRepeat() {
        Playlist playlist = playlist();
        playlist.setCurrentIndex(0);
        // At index 0 with no repeat, previous returns false and leaves the index alone. After
        // ALL_TRACKS is set, it wraps to size - 1.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(playlist.size() - 1, playlist.getCurrentIndex());
        // A user's next moves on even when the one track repeats.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }
}
