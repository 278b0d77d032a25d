/*
 * Runs on a background thread. It builds the status-page address from the stream's host and port,
 * fetches it with a browser user agent and a timeout, and parses the body. Any failure is recorded
 * as an error code, and an empty info is returned instead. On the main thread, onPostExecute
 * reports the recorded code, if there is one, and then the info.
 */
package com.mivorio.dev546104.app960961;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page ({@code /7.html}) of the SHOUTcast server behind a live stream's
 * address and reads it into {@link ShoutcastInfo}.
 */
final class HtmlFetchTask extends LoadTask<String, ShoutcastInfo> {

    /**
     * Told on the main thread. A failed fetch calls onError first and then onLoaded with
     * {@link ShoutcastInfo#empty()}, so a screen that only implements onLoaded still shows its
     * dialog.
     */
    interface LoadListener {
        void onLoaded(ShoutcastInfo info);

        /**
         * @param uri  the stream address given to execute, which a screen remembers so that it
         *             doesn't fetch a status page again that failed to give info
         * @param code -1: the page could not be fetched (no connection, no server, or an address
         *             that is no URL); -2: the server answered with an HTTP error status, which
         *             may pass; -3: the page is no SHOUTcast status line
         */
        default void onError(String uri, int code) {
        }
    }

    private static final int UNREACHABLE = -1;
    private static final int HTTP_ERROR = -2;
    private static final int UNPARSEABLE = -3;

    // A SHOUTcast server sends its status page only to a browser; any other client gets the
    // stream itself.
    private static final String BROWSER_USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    // The user waits behind a progress dialog, so a server that doesn't answer soon counts as
    // unreachable.
    private static final int TIMEOUT_MILLIS = 10000;

    private final LoadListener listener;
    private String streamUri;
    /**
     * Stays 0 on success; doInBackground sets it, and onPostExecute reads it afterwards.
     */
    private int errorCode;

    HtmlFetchTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        // Only the first address is used; the listener gets it back in onError.
        streamUri = uris[0];
        HttpURLConnection connection = null;
        try {
            // The status page is served on the stream's own host and port, whatever the stream's
            // path.
            URL stream = new URL(streamUri);
            connection = (HttpURLConnection) new URL("http", stream.getHost(), stream.getPort(), "/7.html")
                    .openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", BROWSER_USER_AGENT);
            // An answer other than 200 never reaches the parser.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = HTTP_ERROR;
                return ShoutcastInfo.empty();
            }
            ShoutcastInfo info = ShoutcastInfo.parse(read(connection.getInputStream()));
            // The parse counts as failed only when it returns the very instance that empty()
            // gives; the info is still passed on as it is.
            if (info == ShoutcastInfo.empty()) {
                errorCode = UNPARSEABLE;
            }
            return info;
        } catch (IOException e) {
            // A malformed address throws MalformedURLException, which is an IOException, so it
            // ends up here too.
            errorCode = UNREACHABLE;
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (errorCode != 0) {
            // onError always comes before onLoaded and gets the same address that was passed to
            // execute.
            listener.onError(streamUri, errorCode);
        }
        listener.onLoaded(info);
    }

    /**
     * Reads the whole body into memory, decodes it as UTF-8, and closes the stream even when a
     * read fails.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
