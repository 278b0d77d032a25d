/*
 * Checks that Audio521418's current-time view alternates while paused and stays visible once play
 * resumes. After starting the first row and pausing, it reads the visibility, advances the main
 * looper by 500 ms and expects the opposite value. After play it expects VISIBLE both at once and
 * 500 ms later.
 */
package com.mivorio.dev546104.app960961;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Audio521418 called its blinker's start and stop the other way round: the time must blink while
 * paused and stand still, shown, once playing again.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio521418Test {
    private AppHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void theTimeBlinksWhilePausedAndStandsWhilePlaying() throws Exception {
        host = new AppHost().withMediaServer();
        Activity activity = host.open(Audio521418.class);
        RecyclerView list = activity.findViewById(R.id.recycler);
        View time = activity.findViewById(R.id.time_current);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle();

        activity.findViewById(R.id.pause).performClick();
        host.settle();
        // The first 500 ms lets the blink get going before the reference reading is taken.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int first = time.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // This requires exactly one toggle in the 500 ms step: VISIBLE then INVISIBLE, or the
        // reverse.
        assertEquals(first == View.VISIBLE ? View.INVISIBLE : View.VISIBLE, time.getVisibility());

        activity.findViewById(R.id.play).performClick();
        host.settle();
        // Checked right after play and again 500 ms later, so a view left hidden or one that keeps
        // toggling both fail.
        assertEquals(View.VISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
    }
}
