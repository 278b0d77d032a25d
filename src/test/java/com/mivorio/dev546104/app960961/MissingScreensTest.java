package com.mivorio.dev546104.app960961;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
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
 * The job of the screens written for issue 9: each opens from the launcher with its playlist,
 * plays a tapped track through AudioService, and shows the track info of a stream and of a file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MissingScreensTest {
    private static final int ASSET = 0;
    private static final int REMOTE_FILE = 1;
    private static final int STREAM = 2;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audio521224.class},
                {Audio521277.class},
                {Audio521423.class},
                {Audio521427.class},
        });
    }

    private final Class<? extends Activity> screen;
    private AppHost host;

    public MissingScreensTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void opensPlaysATappedTrackAndShowsTrackInfo() throws Exception {
        host = new AppHost().withMediaServer();
        Activity activity = host.open(screen);
        RecyclerView list = activity.findViewById(R.id.recycler);
        AudioService service = host.service(AudioService.class);

        list.findViewHolderForAdapterPosition(REMOTE_FILE).itemView.performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(REMOTE_FILE, service.getPlaylist().getCurrentIndex());
        assertEquals(screen.getName(), service.getPlaylist().ownerClassName);

        // The stand-in server's status page names the song "tone".
        String stream = titleOf(list, STREAM);
        String streamInfo = trackInfo(activity, list, STREAM);
        assertTrue(streamInfo, streamInfo.startsWith(stream) && streamInfo.endsWith("\ntone"));
        assertEquals(titleOf(list, ASSET), trackInfo(activity, list, ASSET));
    }

    private static String titleOf(RecyclerView list, int row) {
        return ((PlaylistAdapter) list.getAdapter()).getItem(row).title;
    }

    /**
     * Long-presses a row, picks "track info" (group 6), lets the fetch run until the info dialog
     * shows, and closes it again as the user would. Returns its title_text.
     */
    private String trackInfo(Activity activity, RecyclerView list, int row) throws InterruptedException {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        host.await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && latest.isShowing() && latest.findViewById(R.id.title_text) != null;
        });
        Dialog info = ShadowDialog.getLatestDialog();
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        info.dismiss();
        return title;
    }
}
