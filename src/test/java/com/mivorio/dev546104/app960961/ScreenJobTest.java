/*
 * Runs one Robolectric scenario once for each listed audio screen class. AppHost opens the screen
 * with a media server. The test then taps list rows and the next and pause buttons, settles the
 * host after each tap, and reads AudioService's state and playlist. The host is created inside the
 * test and stopped by tearDown after every run.
 */
package com.mivorio.dev546104.app960961;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;

/**
 * The job of every audio screen: it opens from the launcher with its playlist, plays a tapped
 * track through AudioService, and its next and pause buttons drive the service; another track
 * tapped while one plays plays in its place.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobTest {
    /**
     * Each row is the single constructor argument, and the name pattern {0} labels each run with
     * its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audio521332.class},
                {Audio521361.class},
                {Audio521340.class},
                {Audio521352.class},
                {Audio521411.class},
                {Audio521433.class},
                {Audio521418.class},
                {Audio521376.class},
                {Audio521392.class},
        });
    }

    private final Class<? extends Activity> screen;
    /**
     * The host is set in the test and stopped in tearDown, so each screen class gets a new host
     * and media server.
     */
    private AppHost host;

    public ScreenJobTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void opensPlaysATappedTrackAndFollowsItsButtons() throws Exception {
        host = new AppHost().withMediaServer();
        Activity activity = host.open(screen);
        RecyclerView list = activity.findViewById(R.id.recycler);
        AudioService service = host.service(AudioService.class);

        // The row's view holder must already be laid out for findViewHolderForAdapterPosition to
        // return it. settle lets the tap's work reach the service before its state is read.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // The playlist records the full class name of the screen that started it, and that name is
        // compared here.
        assertEquals(screen.getName(), service.getPlaylist().ownerClassName);

        activity.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // Another row tapped while one plays plays in its place.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.settle();
        assertEquals(((PlaylistAdapter) list.getAdapter()).getItem(2).title, service.getCurrentTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        activity.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
    }
}
