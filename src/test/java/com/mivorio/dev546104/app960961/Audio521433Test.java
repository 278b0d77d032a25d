/*
 * Checks that Audio521433 remembers a stream whose status-page fetch failed and answers later
 * track-info requests without fetching again. The test points the shared playlist's third item at
 * a port where nothing answers and asks for track info through the context-menu path. It polls
 * until the info shows, then asks again. The second time it expects no load in progress and the
 * info shown after a single looper pass.
 */
package com.mivorio.dev546104.app960961;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Audio521433 took a failed status-page fetch for a null result, where HtmlFetchTask reports it
 * as ShoutcastInfo.empty(): the failing stream must be remembered and not fetched again.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio521433Test {
    private AppHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsNotFetchedAgain() throws Exception {
        host = new AppHost();
        Audio521433 screen = host.open(Audio521433.class);
        // The service shares the screen's playlist; nothing answers on port 1.
        AudioItem stream = host.service(AudioService.class).getPlaylist().getItem(2);
        stream.uri = "http://localhost:1/stream";

        askTrackInfo(screen);
        // Up to 100 rounds, each a real 50 ms sleep plus 50 ms of looper time (about five
        // seconds), let the fetch fail on its worker thread and its result reach the main thread.
        for (int i = 0; i < 100 && !screen.showingTrackInfo; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(screen.showingTrackInfo);
        assertEquals(stream.uri, screen.lastBadHtml);
        // An empty shoutcast text means the failure left no status-page content to show.
        assertEquals("", screen.trackInfoShoutcast);

        screen.showingTrackInfo = false;
        askTrackInfo(screen);
        // No load was started: the remembered bad address is answered without a new fetch.
        assertNull(screen.currentLoad);
        ShadowLooper.idleMainLooper();
        assertTrue(screen.showingTrackInfo);
    }

    private static void askTrackInfo(Audio521433 screen) {
        // Item id 2 in group 6 is the entry the screen answers with track info. A bare menu item
        // is enough, since onContextItemSelected reads only these values here.
        RoboMenuItem trackInfo = new RoboMenuItem(2);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
    }
}
