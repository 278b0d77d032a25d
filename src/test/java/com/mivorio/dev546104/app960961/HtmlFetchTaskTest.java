/*
 * Runs HtmlFetchTask against a local port with nothing listening and checks the result. The task
 * must report the stream URI with code -1 through its LoadListener and hand the shared empty
 * ShoutcastInfo to onLoaded. fetch blocks until the background work ends and then runs the main
 * looper, so both callbacks have fired before the assertions.
 */
package com.mivorio.dev546104.app960961;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HtmlFetchTaskTest {
    /**
     * Each error is recorded as "uri code".
     */
    private final List<String> errors = new ArrayList<>();
    private ShoutcastInfo loaded;

    @Test
    public void unreachableServerIsReportedAsCodeMinus1() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket at once leaves that port with
        // no listener, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String uri = "http://localhost:" + closedPort + "/stream";
        fetch(uri);
        assertEquals("[" + uri + " -1]", errors.toString());
        // assertSame requires the very instance that ShoutcastInfo.empty() returns, not an equal
        // copy.
        assertSame(ShoutcastInfo.empty(), loaded);
    }

    private void fetch(String streamUri) throws Exception {
        HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.LoadListener() {
            @Override
            public void onLoaded(ShoutcastInfo info) {
                loaded = info;
            }

            @Override
            public void onError(String uri, int code) {
                errors.add(uri + " " + code);
            }
        });
        // get waits up to 30 s for the background work, and idling the main looper then runs the
        // listener callbacks queued there.
        task.execute(streamUri).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
