package com.mivorio.dev546104.app960961;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collection;

/**
 * The jobs of the screens written for the families that had none: each opens from the launcher
 * with its list, plays a tapped track through AudioService, and shows the info of a live stream
 * and of a file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MissingScreensTest {
    private static final int ASSET = 0;
    private static final int REMOTE_FILE = 1;
    private static final int STREAM = 2;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audio521423.class},
                {Audio521427.class},
        });
    }

    private final Class<? extends Activity> screen;
    private AppHost host;
    private Activity activity;

    public MissingScreensTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Long-presses a row, picks "track info" and waits on the fetch's worker thread until the
     * info dialog shows; gives its title.
     */
    private String trackInfoTitle(int row) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recycler);
        View rowView = list.findViewHolderForAdapterPosition(row).itemView;
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rowView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        host.settle();
        host.await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        info.dismiss();
        return title;
    }

    @Test
    public void opensPlaysATappedTrackAndShowsTrackInfo() throws Exception {
        host = new AppHost().withMediaServer();
        activity = host.open(screen);
        RecyclerView list = activity.findViewById(R.id.recycler);
        AudioService service = host.service(AudioService.class);

        list.findViewHolderForAdapterPosition(REMOTE_FILE).itemView.performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(REMOTE_FILE, service.getPlaylist().getCurrentIndex());
        assertEquals(screen.getName(), service.getPlaylist().ownerClassName);

        // The stand-in server's status page names the stream's song "tone".
        assertTrue(trackInfoTitle(STREAM).contains("tone"));
        assertEquals(((PlaylistAdapter) list.getAdapter()).getItem(ASSET).title, trackInfoTitle(ASSET));
    }
}
