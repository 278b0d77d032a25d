/*
 * Drives Audio521332_PlaylistManager by calling onHandleIntent on the test thread, so each action
 * has finished before the assertions; CANCEL goes through onStartCommand. setUp starts a fresh
 * media server and records the manager's local broadcasts as bare event names. tearDown stops
 * whichever server is current and clears AudioService's static instance, so a service built in one
 * test does not reach the next. Tests that stop the server for their own purposes start a new one
 * at the end so that tearDown has one to stop.
 */
package com.mivorio.dev546104.app960961;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts use this screen-specific prefix, while the extras use the generic
     * PlaylistManager prefix below; the two differ.
     */
    private static final String PREFIX = "com.mivorio.dev546104.app960961.Audio521332.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev546104.app960961.PlaylistManager.extra.";

    /**
     * Replaced by tests that stop it, so tearDown always stops the current one.
     */
    private StandInMediaServer server;
    private Audio521332_PlaylistManager manager;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppHost.startMediaServer();
        manager = Robolectric.buildService(Audio521332_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // "...broadcast.PLAYLIST_SAVED" is recorded as "PLAYLIST_SAVED".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
    }

    private Intent action(String name) {
        // Every action names the same save file, so a save in one step is what a later LOAD reads.
        return new Intent(PREFIX + "action." + name).putExtra(EXTRA + "FILENAME", "Audio521332_playlist.json");
    }

    private Intent expand() {
        // Expansion takes the tracks from the four resource arrays, and SAVE_AFTER_EXPANDING is
        // what brings the status to SAVED.
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio521332_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio521332_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio521332_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio521332_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void setListToExpand() {
        // The manager's static list is set to one named "Audio521332/playlist_11" with no tracks
        // added; expand() fills it.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        pe.name = "Audio521332/playlist_11";
        Audio521332_PlaylistManager.setPlaylist(pe.build());
    }

    @Test
    public void loadsExpandsAgainstTheServerSavesAndLoadsBack() {
        // No file has been saved yet, so the first LOAD ends in NOT_FOUND and broadcasts
        // PLAYLIST_NOT_LOADED.
        manager.onHandleIntent(action("LOAD"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio521332_PlaylistManager.getStatus(manager));

        // The service exists before the expansion so that, once the looper runs, it holds a
        // playlist equal to the expanded one.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        setListToExpand();
        manager.onHandleIntent(expand());
        assertEquals(PlaylistStatus.SAVED, Audio521332_PlaylistManager.getStatus(manager));
        Playlist expanded = Audio521332_PlaylistManager.getPlaylist();
        // The remote playlist's two entries take its place: an asset, a file, a stream, then both.
        assertEquals(5, expanded.size());
        ShadowLooper.idleMainLooper();
        assertEquals(expanded, service.getPlaylist());
        assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(4).type);
        // The folder matches the part of the list's name before the slash.
        assertEquals("Audio521332", expanded.folder);

        // With the in-memory list cleared, LOAD has to read the saved file, and a file this new
        // counts as FRESH.
        Audio521332_PlaylistManager.setPlaylist(null);
        manager.onHandleIntent(action("LOAD"));
        assertEquals(PlaylistStatus.FRESH, Audio521332_PlaylistManager.getStatus(manager));
        Playlist loaded = Audio521332_PlaylistManager.getPlaylist();
        assertEquals(expanded.getItemUri(3), loaded.getItemUri(3));
        ShadowLooper.idleMainLooper();
        // One broadcast per step, in order: the failed load, the expansion, the save and the load
        // from file.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", broadcasts.toString());
    }

    @Test
    public void aSavedListOlderThanItsMaxAgeIsStale() throws Exception {
        setListToExpand();
        manager.onHandleIntent(expand());
        File saved = manager.getFileStreamPath("Audio521332_playlist.json");
        // Saved a day and a minute ago: the default max age is one day.
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8").replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - 86460000L));
        Files.write(saved.toPath(), json.getBytes("UTF-8"));
        ShadowLooper.idleMainLooper();
        // Idling first and then clearing leaves only the broadcasts of the second LOAD.
        broadcasts.clear();
        manager.onHandleIntent(action("LOAD"));
        assertEquals(PlaylistStatus.STALE, Audio521332_PlaylistManager.getStatus(manager));
        ShadowLooper.idleMainLooper();
        // A stale list is announced as not loaded.
        assertEquals("[PLAYLIST_NOT_LOADED]", broadcasts.toString());
    }

    @Test
    public void aCancelWhileExpandingReportsCancelled() throws Exception {
        // Stopping the server frees the playlist port for the host that never answers.
        server.stop();
        // A host that takes the connection and never answers keeps the expansion running.
        try (ServerSocket silentHost = AppHost.onPlaylistPort(port -> new ServerSocket(port, 1, InetAddress.getLoopbackAddress()))) {
            // These timeouts make a failed run end after 10 s instead of hanging.
            silentHost.setSoTimeout(10000);
            setListToExpand();
            // onHandleIntent blocks while it waits for the answer, so it runs on its own thread
            // and the test thread stays free to cancel.
            Thread worker = new Thread(() -> manager.onHandleIntent(expand()));
            worker.start();
            Socket waiting = silentHost.accept();
            waiting.setSoTimeout(10000);
            // The request has arrived, so the expander now waits for the answer.
            waiting.getInputStream().read();
            // CANCEL arrives while the worker is still blocked on the unanswered request.
            manager.onStartCommand(action("CANCEL"), 0, 1);
            // The join is bounded, so a worker that never returns cannot hang the test.
            worker.join(10000);
            waiting.close();
        }
        // Polls every 50 ms, for at most 100 × 50 ms = 5 s, until the status becomes
        // CANCELLED_EXPANDING.
        for (int wait = 0; wait < 100 && Audio521332_PlaylistManager.getStatus(manager) != PlaylistStatus.CANCELLED_EXPANDING; wait++) {
            Thread.sleep(50);
        }
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio521332_PlaylistManager.getStatus(manager));
        server = StandInMediaServer.start(0, new File("stubs/media"));
    }

    @Test
    public void aCancelBeforeExpandingIsReportedOnce() {
        setListToExpand();
        // A CANCEL that arrives before any expansion still cancels the next one, and it is
        // reported once, as a single ERROR broadcast.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        manager.onHandleIntent(expand());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio521332_PlaylistManager.getStatus(manager));
        ShadowLooper.idleMainLooper();
        assertEquals("[ERROR]", broadcasts.toString());
    }

    @Test
    public void anUnreachablePlaylistFailsTheExpansion() throws Exception {
        server.stop();
        setListToExpand();
        // With the server stopped the playlist cannot be fetched, so the expansion ends in
        // ERROR_EXPANDING.
        manager.onHandleIntent(expand());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio521332_PlaylistManager.getStatus(manager));
        server = StandInMediaServer.start(0, new File("stubs/media"));
    }

}
