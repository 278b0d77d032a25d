/*
 * Checks two behaviours of the Audio521376 screen through AppHost: the share text built from a
 * track's artist and year, and that an unparseable SHOUTcast status page is fetched once and then
 * remembered by the stream's address.
 */
package com.mivorio.dev546104.app960961;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The two rules Audio521376 got wrong in its first commit: its share text names a track's year
 * (it read a stream title), and it remembers a stream whose status page can't be parsed by the
 * stream's address (it kept the page's text and compared that with the address).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio521376Test {
    private final AppHost host = new AppHost();
    private HttpServer statusServer;

    @After
    public void tearDown() {
        // Stops the host first to reset the app's statics, then the status server with no shutdown
        // delay.
        host.stop();
        if (statusServer != null) {
            statusServer.stop(0);
        }
    }

    @Test
    public void sharedTrackNamesItsArtistAndYear() {
        Audio521376 screen = host.open(Audio521376.class);
        // The tags are set on the adapter's own item, so the share action reads them without any
        // file being parsed.
        AudioItem tone = track(screen, 0);
        tone.artist = "Artist";
        tone.year = "1999";

        // Group 4 is the share action; the intent it starts carries the text checked below.
        screen.onContextItemSelected(rowMenuItem(4, 0));

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Tone (Artist, 1999)", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void streamWhoseStatusPageCannotBeParsedIsNotFetchedAgain() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below to build the stream's
        // address.
        statusServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        statusServer.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            // The body holds no comma-separated status line, so ShoutcastInfo.parse returns its
            // empty instance.
            byte[] page = "<html><body>It works!</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        statusServer.start();
        Audio521376 screen = host.open(Audio521376.class);
        AudioItem stream = track(screen, 2);
        // Pointing row 2 at this server makes the screen's /7.html request land here and count;
        // /stream itself is never served.
        stream.uri = "http://localhost:" + statusServer.getAddress().getPort() + "/stream";

        showTrackInfo(screen, 2);
        // After one fetch the screen has recorded the stream's address, not the page's text.
        assertEquals(stream.uri, screen.lastBadHtml);
        showTrackInfo(screen, 2);

        // Only the first showTrackInfo reached the server, and the second still opened the dialog.
        assertEquals(1, fetches.get());
        assertTrue(screen.showingTrackInfo);
    }

    private static AudioItem track(Audio521376 screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Returns the adapter's item itself, so changes made to it are seen by the screen.
        return ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    // A row's context menu item: the group is the action, the item id the row.
    private static RoboMenuItem rowMenuItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    // Group 6 is "track info"; the fetch runs off the main thread until the info dialog opens.
    private static void showTrackInfo(Audio521376 screen, int row) throws InterruptedException {
        screen.showingTrackInfo = false;
        screen.onContextItemSelected(rowMenuItem(6, row));
        // Polls up to 100 times, 50 ms apart, about 5 s, running posted main-looper work each
        // time; it does not fail by itself when the dialog never opens.
        for (int wait = 0; wait < 100 && !screen.showingTrackInfo; wait++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
