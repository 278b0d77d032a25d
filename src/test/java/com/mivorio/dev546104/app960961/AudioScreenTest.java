/*
 * Drives Audio521332 the way a user would, through an AppHost with its media server: track info,
 * the download cache's context-menu entries, setting a sound, repeat and shuffle, refresh, and
 * sharing. Context menus are built by asking a row's view to fill a ContextMenuBuilder. Entries
 * are found by group id and passed to onContextItemSelected, and the host then settles. Track info
 * is read from the latest dialog once the screen reports it is showing.
 */
package com.mivorio.dev546104.app960961;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The rules of an audio screen, through Audio521332 as the launcher opens it: track info, the
 * download cache's actions, setting a sound, shuffle and repeat, refresh and share.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Positions of the rows in the screen's list: an asset, a downloadable file and a live stream.
     */
    private static final int ASSET = 0;
    private static final int REMOTE_FILE = 1;
    private static final int STREAM = 2;

    private AppHost host;
    private Audio521332 screen;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own host and screen, and tearDown stops them.
        host = new AppHost().withMediaServer();
        screen = host.open(Audio521332.class);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * The context menu that a long press on a row opens.
     */
    private ContextMenuBuilder menu(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row's own view fills the builder, so the entries match those of a long press.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * The download cache's groups (11 to 19) in a row's context menu.
     */
    private List<Integer> cacheActions(int row) {
        ContextMenuBuilder menu = menu(row);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Entries below group 11 are skipped. Menu order is kept, so tests can compare exact
            // lists such as [11, 12].
            if (menu.getItem(i).getGroupId() >= 11) {
                groups.add(menu.getItem(i).getGroupId());
            }
        }
        return groups;
    }

    /**
     * Long-presses a row and picks the context menu entry of a group, as a user would.
     */
    private void pick(int row, int group) {
        ContextMenuBuilder menu = menu(row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Only the first entry of the group is picked. The host then settles so the result
                // is in place before the caller checks it.
                screen.onContextItemSelected(menu.getItem(i));
                host.settle();
                return;
            }
        }
        throw new AssertionError("No entry of group " + group + " for row " + row);
    }

    /**
     * Lets the track-info fetch run on its worker thread until the info dialog shows.
     */
    private String trackInfo(int id) throws InterruptedException {
        // The fetch runs on a worker thread, so the test polls the screen's flag before reading
        // the latest dialog.
        host.await(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void streamInfoShowsTheStatusPageAndABadPageIsNotFetchedAgain() throws Exception {
        pick(STREAM, 6);
        assertEquals("Live stream\n\ntone", trackInfo(R.id.title_text));
        assertTrue(trackInfo(R.id.shoutcast_text).contains("64"));

        // A status page that can't be read shows the item alone, and the address is remembered,
        // so it is not fetched again.
        host.stopMediaServer();
        HttpServer garbage = AppHost.onPlaylistPort(port -> HttpServer.create(new InetSocketAddress("localhost", port), 0));
        AtomicInteger fetches = new AtomicInteger();
        garbage.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            byte[] page = "<html><body>not a status line</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        garbage.start();
        try {
            // Asked twice, the screen shows only the title each time. The counter after the loop
            // proves that only the first request reached the network.
            for (int i = 0; i < 2; i++) {
                // The user closes the info and asks again.
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                pick(STREAM, 6);
                assertEquals("Live stream", trackInfo(R.id.title_text));
                assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
            }
        } finally {
            garbage.stop(0);
        }
        assertEquals(1, fetches.get());
    }

    @Test
    public void assetInfoShowsItsTags() throws Exception {
        // Every asset file descriptor maps to the data source named asset, so the metadata added
        // below answers the screen's tag read.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged tone");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        pick(ASSET, 6);
        assertEquals("Tagged tone", trackInfo(R.id.title_text));
        assertEquals("Tones", trackInfo(R.id.album_text));
        // The description comes from the playlist item, not from the tags.
        assertEquals("A tone shipped with the app", trackInfo(R.id.description_text));
    }

    @Test
    public void rotatedWhileAnAssetsInfoIsReadTheScreenShowsTheTrack() throws Exception {
        // The first screen's read of the tags is held, so the rotation comes first. The new
        // screen prepares the progress dialog again before its list is back, and shows the track.
        List<Runnable> reads = new ArrayList<>();
        // AsyncTasks are queued in reads and never run, so the first screen's tag read is still
        // pending when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        // The title is taken from the adapter before the rotation and compared with what the new
        // screen's dialog shows.
        String title = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(ASSET).title;
        ContextMenuBuilder menu = menu(ASSET);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        screen.recreate();
        // Waits until the latest dialog has a title view, which happens only once the new screen
        // has its list.
        host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals(title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void downloadThenPlayOfflineThenRemove() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The remote row's uri, which the cache service uses as the item's key.
        String uri = "http://localhost:8930/files/tone.wav";
        // The service plays another screen's list: the download's Play loads this one first.
        RecyclerView other = host.open(Audio521411.class).findViewById(R.id.recycler);
        // Another screen's list starts playing first, so the play request that follows the
        // download must switch the player to this screen's list.
        other.findViewHolderForAdapterPosition(ASSET).itemView.performClick();
        host.settle();
        // Group 11 downloads the row and plays it when the download is done, as the checks below
        // show.
        pick(REMOTE_FILE, 11);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        File file = new File(cache.getItemPath(uri));
        assertTrue(file.exists());
        // The download's PendingIntent played the track from the file.
        AudioService player = host.service(AudioService.class);
        assertEquals(REMOTE_FILE, player.getPlaylist().getCurrentIndex());
        // The player's source is the cached file's path, not the remote address.
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player.player.mediaPlayer).getDataSource());

        // Group 19 removes the downloaded file.
        pick(REMOTE_FILE, 19);
        // Removed, the track offers the downloads again, and they work again.
        host.await(() -> cacheActions(REMOTE_FILE).equals(Arrays.asList(11, 12)));
        assertFalse(file.exists());
        assertEquals(Arrays.asList(11, 12), cacheActions(REMOTE_FILE));
        // Group 12 downloads once more, and the file is back.
        pick(REMOTE_FILE, 12);
        assertTrue(file.exists());
    }

    @Test
    public void aDownloadWhoseFileWentWhileTheScreenWasClosedIsOfferedAgain() throws Exception {
        pick(REMOTE_FILE, 12);
        File file = new File(host.service(AudioCacheService.class).getItemPath("http://localhost:8930/files/tone.wav"));
        // Once downloaded, the row's cache entries are 15 and 19.
        assertEquals(Arrays.asList(15, 19), cacheActions(REMOTE_FILE));
        // The file is deleted behind the cache's back.
        assertTrue(file.delete());

        // Reopened, the screen checks its rows' files again once its list arrives.
        screen = host.open(Audio521332.class);
        host.await(() -> cacheActions(REMOTE_FILE).equals(Arrays.asList(11, 12)));
        assertEquals(Arrays.asList(11, 12), cacheActions(REMOTE_FILE));
    }

    @Test
    public void anAssetBecomesTheRingtoneAndAStreamIsRefused() {
        // Both the storage permission and the write-settings app op are granted, so writing the
        // ringtone setting is allowed.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Group 1 on the asset sets the ringtone, so RINGTONE is no longer empty.
        pick(ASSET, 1);
        assertNotNull(Settings.System.getString(screen.getContentResolver(), Settings.System.RINGTONE));

        // Group 3 on the stream is refused with a toast, and no setting is written.
        pick(STREAM, 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatAndShuffleCycleAndAreKeptAcrossRestarts() {
        // Each click moves repeat one step: off, then current song, then all songs.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // A second activity built from scratch reads the saved modes, so its first clicks wrap
        // round: repeat all becomes off, and shuffle on becomes off.
        Audio521332 again = Robolectric.buildActivity(Audio521332.class).setup().get();
        host.settle();
        again.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        again.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinnerWhileItRuns() {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item shows a spinner as its action view while the refresh runs, and settling
        // removes it.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.settle();
        assertEquals(null, MenuItemCompat.getActionView(refresh));
        // The remote playlist's two entries stand in its place.
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void shareSendsWhatPlaysOrTheTrackPressed() {
        // Group 4 shares the pressed row: a prefix, then the row's title and uri.
        pick(REMOTE_FILE, 4);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Downloadable tone http://localhost:8930/files/tone.wav",
                shared.getStringExtra(Intent.EXTRA_TEXT));

        // No track was started in this test, so the options-menu share sends the fallback text.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to app960961", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
