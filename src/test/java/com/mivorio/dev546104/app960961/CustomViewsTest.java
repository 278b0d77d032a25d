/*
 * Checks that Glide decodes a JPEG with the app's module applied, and checks the custom views on
 * the Audio521332 screen once AppHost has opened it with its media server. Each test assigns host,
 * either directly or through openScreen, and tearDown stops it without a null check, so every test
 * has to assign one. The view tests act the way a user or the framework would: they change
 * visibility, click a row, remove the list from its parent, or draw the decorations onto a
 * recording Canvas.
 */
package com.mivorio.dev546104.app960961;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The Glide module as Glide finds it in the manifest, and the four custom views where a screen
 * uses them: the music controls' SlidingPanel, the row's AspectRatioImageView, the playlist's
 * SelectiveDividerItemDecoration and its DetachingRecyclerView.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * Set by each test and stopped in tearDown.
     */
    private AppHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void glideDecodesAnOpaqueImageAsArgb8888() throws Exception {
        host = new AppHost();
        // Without the module Glide 3 decodes an image without alpha, such as a JPEG, as RGB_565.
        File jpeg = new File(host.app.getCacheDir(), "opaque.jpg");
        // try-with-resources closes the stream, so the file is complete before Glide reads it.
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            // An 8 by 8 bitmap saved as JPEG at quality 90; JPEG keeps no alpha, which is the case
            // the module has to change.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The anonymous target can only write into an effectively final local, so a one-element
        // array carries the bitmap out.
        final Bitmap[] decoded = new Bitmap[1];
        Glide.with(host.app).load(jpeg).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                decoded[0] = resource;
            }
        });
        // Glide delivers the bitmap asynchronously; await polls until the target has fired, and
        // the assertNotNull that follows reports a wait that ended without it.
        host.await(() -> decoded[0] != null);
        assertNotNull("Glide decoded nothing", decoded[0]);
        assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
    }

    @Test
    public void musicControlsFadeOutOverTheirSlideDurationBeforeTheyGo() throws Exception {
        Activity screen = openScreen();
        View panel = screen.findViewById(R.id.music_controls);

        // Hiding is deferred: the panel stays VISIBLE while its fade runs and becomes GONE only
        // when the looper runs the end of the animation.
        panel.setVisibility(View.GONE);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // music_controls gives the panel a slideDuration of 200; the fade animation says 300.
        assertEquals(200, panel.getAnimation().getDuration());
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, panel.getVisibility());

        // Shown again during a fade, the panel stays.
        panel.setVisibility(View.VISIBLE);
        panel.setVisibility(View.GONE);
        // Setting VISIBLE before the looper runs cancels the pending hide, so the panel is still
        // shown after idling.
        panel.setVisibility(View.VISIBLE);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void playingRowIconTakesItsWidthFromItsHeightAndPicture() throws Exception {
        Activity screen = openScreen();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Clicking row 0 starts its track, and settle lets playback start and the row refresh so
        // its state icon shows.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle();

        View icon = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_state);
        // The row gives the icon 24dp of height; its square picture is 48 px, which a plain
        // ImageView would take as its width.
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The assertions read 24dp as 24 px, which holds at the test's screen density.
        assertEquals(24, icon.getMeasuredHeight());
        // The width comes from the height times the picture's aspect ratio: 24 × 48/48 = 24, not
        // the picture's 48.
        assertEquals(24, icon.getMeasuredWidth());
    }

    @Test
    public void dividersAreDrawnOnRowsThatWantThemButTheFirst() throws Exception {
        Activity screen = openScreen();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The playlist's rows all want one; the first row never gets one.
        List<Float> tops = new ArrayList<>();
        // The loop starts at child 1 because the first row never gets a divider; one divider is
        // expected at the top of every other visible row.
        for (int i = 1; i < list.getChildCount(); i++) {
            tops.add((float) list.getChildAt(i).getTop());
        }
        // Comparing whole lists also checks the order and that no extra divider was drawn.
        assertEquals(tops, dividerTops(list));
    }

    @Test
    public void playlistDropsItsAdapterWhenTakenOffTheScreen() throws Exception {
        Activity screen = openScreen();
        RecyclerView list = screen.findViewById(R.id.recycler);

        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
        // The adapter took its dividers with it.
        assertEquals(0, list.getItemDecorationCount());
    }

    /**
     * host is assigned before the screen opens, so tearDown can stop it even when opening fails.
     */
    private Activity openScreen() throws Exception {
        host = new AppHost().withMediaServer();
        return host.open(Audio521332.class);
    }

    /**
     * The tops of the rectangles that the list's decorations draw under its rows.
     */
    private static List<Float> dividerTops(RecyclerView list) {
        final List<Float> tops = new ArrayList<>();
        // Only the drawRect(RectF, Paint) overload is recorded, so a divider drawn through any
        // other call would not show up in the list.
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                tops.add(rect.top);
            }
        };
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            // Each decoration draws with a fresh, empty RecyclerView.State.
            list.getItemDecorationAt(i).onDraw(canvas, list, new RecyclerView.State());
        }
        return tops;
    }
}
