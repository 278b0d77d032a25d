/*
 * An IntentService that downloads one URL per queued intent to a file path on its worker thread,
 * reporting each stage through local broadcasts that carry the requesting intent's extras.
 * onHandleIntent reads the request, records the URI and timestamp in volatile fields and calls
 * download, which holds a Wi-Fi lock around DownloadHelper.download with a fresh ProgressListener.
 * Cancel intents are checked in onStartCommand on the main thread against those fields, and set
 * the cancelled flags that the listener hands back to DownloadHelper. onCreate must run before any
 * broadcast, since it sets broadcastManager.
 */
package com.mivorio.dev546104.app960961;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Written by the worker thread in onHandleIntent and read by onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Listener of the running download, kept so that onStartCommand and onDestroy can set its
     * cancelled flag.
     */
    ProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Returns the target file, downloading into it unless it exists and overwrite is false, in
     * which case the existing file is returned untouched; returns null after an IOException, once
     * ERROR has been broadcast.
     */
    private File download(String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent sourceIntent) {
        File toFile = null;
        if (from != null && to != null) {
            toFile = new File(to);
            // When the target is a directory the name comes from the URL, e.g. a URL ending in
            // /files/report.pdf with target /sdcard/Download gives /sdcard/Download/report.pdf.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(from, null, null);
                if (filename == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                toFile = new File(toFile, filename);
            }
            if (overwrite || !toFile.exists()) {
                // The lock is not reference counted, so one release undoes the acquire; the
                // finally block releases it only if held, since acquire may have thrown.
                final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    final String absolutePath = toFile.getAbsolutePath();
                    Intent intent = new Intent();
                    // Announces the start with the resolved absolute path, so receivers know where
                    // the file will land before any progress arrives.
                    intent.setAction("com.mivorio.dev546104.app960961.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (sourceIntent != null)
                        intent.putExtras(sourceIntent.getExtras());
                    intent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", from);
                    intent.putExtra("com.mivorio.dev546104.app960961.extra.TO_PATH", absolutePath);
                    broadcastManager.sendBroadcast(intent);
                    // A new listener per download, stored in the field so a cancel request can
                    // reach it, holding a copy of the source intent.
                    progressListener = new ProgressListener(from, new Intent(sourceIntent));
                    DownloadHelper.download(from, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                } catch (IOException e) {
                    e.printStackTrace();
                    sendError(from, e.getMessage(), sourceIntent);
                    return null;
                } finally {
                    if (wifiLock != null && wifiLock.isHeld())
                        wifiLock.release();
                }
            }
        }
        return toFile;
    }

    /**
     * Callback for DownloadHelper that turns progress reports into PROGRESS broadcasts and returns
     * its cancelled flag from each report.
     */
    final class ProgressListener implements DownloadHelper.Callback {
        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;
        /**
         * Set from the main thread by onStartCommand or onDestroy; once true, no more PROGRESS
         * broadcasts are sent.
         */
        boolean cancelled;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                sendProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            }
            return cancelled;
        }

        // Bytes between progress reports: 5% of the total, at least 2 MiB.
        @Override
        public final int getProgressStep() {
            // For a 100,000,000-byte total, 5% is 5,000,000, above 2,097,152, so that is the step;
            // for 10,000,000 bytes, 500,000 is smaller, so the step is 2 MiB.
            return Math.max((int) ((double) totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called totalBytes stays 0, so PROGRESS carries a total of 0 and the
            // step is 2 MiB.
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Used both for IOExceptions during the transfer and for requests missing the URI or target
     * path.
     */
    private void sendError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app960961.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app960961.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app960961.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app960961.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev546104.app960961.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the other senders, it copies the source intent's extras only when there are some.
     */
    private void sendCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app960961.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, and the lifecycle calls onCreate before any start
        // command reaches the service.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread, so a cancel takes effect while the worker thread is
            // still busy downloading.
            if (action != null && action.equals("com.mivorio.dev546104.app960961.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.FROM_URI");
                long ts = intent.getLongExtra("com.mivorio.dev546104.app960961.extra.TIMESTAMP", 0);
                // A timestamp of 0 on either side matches anything; otherwise the cancel must be
                // no older than the running download, e.g. a cancel stamped 1000 does not stop a
                // download stamped 2000.
                boolean matchesTimestamp = ts == 0 || timestamp == 0 || ts >= timestamp;
                // Because && binds tighter than ||, a null URI cancels whatever is running, while
                // a non-null one must be non-empty, equal sourceUri and pass the timestamp check.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUri) && matchesTimestamp) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    sendCancelled(sourceUri, intent);
                    // stopSelf leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }
        // The cancel intent is still passed on, so IntentService queues it, and onHandleIntent
        // returns early for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are handled in onStartCommand; the queued copy has nothing to do.
        if (intent != null && "com.mivorio.dev546104.app960961.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Stored so that onStartCommand can match incoming cancel requests against this download.
        sourceUri = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev546104.app960961.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev546104.app960961.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the caller asks otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev546104.app960961.extra.OVERWRITE", true);
        if (sourceUri != null && toPath != null) {
            File downloadedFile = download(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result because download returns the file without regard to the
            // flag; CANCELLED is sent here even if onStartCommand already sent one.
            if (cancelled) {
                sendCancelled(sourceUri, intent);
            } else if (downloadedFile != null) {
                Intent i = new Intent();
                i.setAction("com.mivorio.dev546104.app960961.FileDownloader.broadcast.DOWNLOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    i.putExtras(intent.getExtras());
                i.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", sourceUri);
                i.putExtra("com.mivorio.dev546104.app960961.extra.TO_PATH", downloadedFile.getAbsolutePath());
                broadcastManager.sendBroadcast(i);
            }
        } else
            sendError(sourceUri, getString(R.string.error_invalid_parameters), intent);
    }

    @Override
    public void onDestroy() {
        // Sets both flags, so the listener's next progress report sends no PROGRESS and returns
        // true to DownloadHelper.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

}
