/*
 * Runs one scenario on each of the four screens listed in screens(), with a fresh AppHost and its
 * media server for every run. The test taps the remote file row, then asks for track info on the
 * stream and asset rows through the long-press menu and closes each dialog with OK. askTrackInfo
 * waits until the info dialog is showing, and trackInfo reads its title_text and dismisses it.
 * Finally the screen is recreated with an info dialog open, to check that the same info comes
 * back.
 */
package com.mivorio.dev546104.app960961;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The job of the four shortest screens: each opens from the launcher with its playlist, plays a
 * tapped track through AudioService, and shows the track info of a stream and of a file, also
 * after a rotation. They keep no download cache, so their rows offer track info alone.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MissingScreensTest {
    /**
     * Row positions that all four screens' playlists share: an asset at 0, a remote file at 1 and
     * a stream at 2.
     */
    private static final int ASSET = 0;
    private static final int REMOTE_FILE = 1;
    private static final int STREAM = 2;

    /**
     * "{0}" labels each run with the screen's class.
     */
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
        // The service is looked up through the host so that the test reads the instance the screen
        // drives.
        AudioService service = host.service(AudioService.class);

        list.findViewHolderForAdapterPosition(REMOTE_FILE).itemView.performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(REMOTE_FILE, service.getPlaylist().getCurrentIndex());
        // The playlist records the class name of the screen that handed it over.
        assertEquals(screen.getName(), service.getPlaylist().ownerClassName);

        // Exactly one menu item, in group 6 (track info), is offered.
        assertEquals(Arrays.asList(6), groupsOf(menu(activity, list, REMOTE_FILE)));

        // The stand-in server's status page names the song "tone". Each request shows its own
        // track, and the progress dialog goes with the answer.
        String stream = titleOf(list, STREAM);
        String asset = titleOf(list, ASSET);
        String streamInfo = trackInfo(activity, list, STREAM);
        // The stream's info starts with the row title and ends with a line that holds the song
        // name from the server's status page.
        assertTrue(streamInfo, streamInfo.startsWith(stream) && streamInfo.endsWith("\ntone"));
        // For the asset the info is the title alone.
        assertEquals(asset, trackInfo(activity, list, ASSET));
        // Asking for the stream again gives the same text, so the asset request in between left
        // nothing behind.
        assertEquals(streamInfo, trackInfo(activity, list, STREAM));
        // Every dialog shown during the test, progress dialogs included, has to be closed by now.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }

        // Rotated with the info open, the screen shows the same info again.
        askTrackInfo(activity, list, ASSET);
        activity.recreate();
        host.settle();
        assertEquals(asset, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    private static String titleOf(RecyclerView list, int row) {
        // Reads the title from the adapter's item for that row rather than from the row's views.
        return ((PlaylistAdapter) list.getAdapter()).getItem(row).title;
    }

    private static ContextMenuBuilder menu(Activity activity, RecyclerView list, int row) {
        // The menu is filled the way a long press would fill it, without showing any UI.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    private static List<Integer> groupsOf(ContextMenuBuilder menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /**
     * Long-presses a row, picks "track info" (group 6) and lets the fetch run until the info
     * dialog shows.
     */
    private void askTrackInfo(Activity activity, RecyclerView list, int row) throws InterruptedException {
        ContextMenuBuilder menu = menu(activity, list, row);
        // The item is found by the position of group 6, so its place in the menu doesn't matter.
        activity.onContextItemSelected(menu.getItem(groupsOf(menu).indexOf(6)));
        host.await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // Requiring title_text lets the wait pass over the progress dialog and stop only at
            // the info dialog.
            return latest != null && latest.isShowing() && latest.findViewById(R.id.title_text) != null;
        });
    }

    /**
     * Asks for a row's track info and closes it with OK, as the user would. Returns its
     * title_text.
     */
    private String trackInfo(Activity activity, RecyclerView list, int row) throws InterruptedException {
        askTrackInfo(activity, list, row);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        // Clicking OK and settling closes the dialog before the next request.
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        return title;
    }
}
