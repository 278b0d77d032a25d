/*
 * Checks with Robolectric that Audio521392 keeps its current-time view steadily shown while a
 * track plays and makes it blink while paused. The test starts the first row, then presses pause,
 * then play. After each step it samples the view's visibility over two seconds of main-looper
 * time. A one-element set means the view never changed in that span.
 */
package com.mivorio.dev546104.app960961;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Audio521392 called its blinker's start and stop the other way round, so the time blinked while
 * playing and stood still while paused.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio521392Test {
    private AppHost host;

    /**
     * Stops the host after every test, even one that failed an assertion, so the next test gets a
     * fresh media server.
     */
    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void theTimeBlinksOnlyWhilePaused() throws Exception {
        host = new AppHost().withMediaServer();
        Audio521392 activity = host.open(Audio521392.class);
        RecyclerView list = activity.findViewById(R.id.recycler);
        View time = activity.findViewById(R.id.time_current);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Lets the work started by the click run before any sampling, so the first samples already
        // show the playing state.
        host.settle();
        assertEquals(setOf(View.VISIBLE), visibilitiesOverTwoSeconds(time));

        activity.findViewById(R.id.pause).performClick();
        host.settle();
        // Paused, the set only has to include INVISIBLE, because which samples land in a hidden
        // phase depends on the blink's timing.
        assertTrue(visibilitiesOverTwoSeconds(time).contains(View.INVISIBLE));

        activity.findViewById(R.id.play).performClick();
        host.settle();
        assertEquals(setOf(View.VISIBLE), visibilitiesOverTwoSeconds(time));
    }

    private static Set<Integer> visibilitiesOverTwoSeconds(View view) {
        Set<Integer> seen = new HashSet<>();
        // Eight steps of 250 ms advance two seconds of looper time. Each step runs the tasks due
        // in it and then records the visibility, so the set holds every state seen at those eight
        // instants.
        for (int i = 0; i < 8; i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            seen.add(view.getVisibility());
        }
        return seen;
    }

    private static Set<Integer> setOf(int visibility) {
        Set<Integer> set = new HashSet<>();
        set.add(visibility);
        return set;
    }
}
