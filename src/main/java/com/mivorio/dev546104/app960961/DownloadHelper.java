/*
 * Opens an HTTP connection, rejects answers that are not 200 or that carry a listed mime type,
 * then streams the body into a temp file while reporting progress through the callback. The
 * callback can cancel at any report. On completion the temp file is renamed to the target. On
 * cancel or failure the temp file is deleted, so the target file is only ever written by the final
 * rename.
 */
package com.mivorio.dev546104.app960961;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one address over HTTP into a file. The body goes to a temp file beside it, which is
 * renamed once complete, so the cache never holds half a file under the file's own name.
 */
final class DownloadHelper {
    private DownloadHelper() {
    }

    interface Callback {
        /**
         * @param progressBytes bytes received so far.
         * @return true to cancel the download.
         */
        boolean onProgress(long progressBytes);

        /**
         * Bytes between two progress reports.
         */
        int getProgressStep();

        /**
         * The body's length, 0 when the server doesn't tell it.
         */
        void setTotalBytes(long totalBytes);
    }

    static File getTempFile(File toFile) {
        // For example, "song.mp3" becomes "song.mp3.tmp" in the same directory, which keeps the
        // rename within one directory.
        return new File(toFile.getPath() + ".tmp");
    }

    /**
     * Returns when the file is in place or the callback cancelled (then nothing is left behind).
     *
     * @throws IOException on a failed connection, an answer other than 200, a refused mime type
     * or a failed write.
     */
    static void download(String from, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode performs the request, so connection failures surface here as an
            // IOException.
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(code + " " + connection.getResponseMessage() + ": " + from);
            }
            // A server may answer with a web page (an error or login page) in place of the file.
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // For example, "Text/HTML; charset=UTF-8" becomes "text/html", so the listed types
                // must be written in lower case with no parameters.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + from);
                }
            }
            // getContentLength returns -1 when the length is unknown; clamping turns that into the
            // 0 the callback expects.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            final File tempFile = getTempFile(toFile);
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                final byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // With a step of 65536, the first report comes once at least 65536 bytes are
                // written, and each later report comes one step past the last reported count.
                long nextReport = callback.getProgressStep();
                int count;
                // Cancellation is checked before each read, so no more data is read after the
                // callback returns true.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes >= nextReport) {
                        cancelled = callback.onProgress(progressBytes);
                        nextReport = progressBytes + callback.getProgressStep();
                    }
                }
                // The last report gives the whole length, so a progress bar ends full.
                if (!cancelled) {
                    cancelled = callback.onProgress(progressBytes);
                }
            } catch (IOException e) {
                // A failed read or write removes the partial temp file before passing the error
                // on.
                tempFile.delete();
                throw e;
            }
            if (cancelled) {
                tempFile.delete();
            } else if (!tempFile.renameTo(toFile)) {
                tempFile.delete();
                throw new IOException("Unable to rename " + tempFile + " to " + toFile);
            }
        } finally {
            connection.disconnect();
        }
    }
}
