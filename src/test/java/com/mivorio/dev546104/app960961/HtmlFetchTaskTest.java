package com.mivorio.dev546104.app960961;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HtmlFetchTaskTest {
    private HttpServer otherServer;
    private final List<String> errors = new ArrayList<>();
    private ShoutcastInfo loaded;

    @After
    public void stopServers() {
        if (otherServer != null) otherServer.stop(0);
    }

    @Test
    public void pageWithoutStatusLineIsReportedAsCodeMinus3ThenEmpty() throws Exception {
        String uri = "http://localhost:" + serve(200, "<html><body>It works!</body></html>") + "/;stream.mp3";
        fetch(uri);
        assertEquals("[" + uri + " -3]", errors.toString());
        assertSame(ShoutcastInfo.empty(), loaded);
    }

    @Test
    public void httpErrorIsReportedAsCodeMinus2() throws Exception {
        String uri = "http://localhost:" + serve(503, "<html><body>Busy</body></html>") + "/";
        fetch(uri);
        assertEquals("[" + uri + " -2]", errors.toString());
        assertSame(ShoutcastInfo.empty(), loaded);
    }

    @Test
    public void unreachableServerIsReportedAsCodeMinus1() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String uri = "http://localhost:" + closedPort + "/stream";
        fetch(uri);
        assertEquals("[" + uri + " -1]", errors.toString());
        assertSame(ShoutcastInfo.empty(), loaded);
    }

    private int serve(int code, String page) throws Exception {
        otherServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        otherServer.createContext("/7.html", exchange -> {
            byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(bytes);
            }
        });
        otherServer.start();
        return otherServer.getAddress().getPort();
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
        task.execute(streamUri).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
