/*
 * Exercises AudioCacheService's download cache with Robolectric: downloading, download-and-play,
 * cancelling, deleting, refusing bad responses, and saving, loading, switching and merging index
 * files. Each test calls the service directly. runStartedServices then takes the services it
 * started off the application's queue, builds them and runs them one intent at a time, idling the
 * main looper after each so their local broadcasts arrive. A receiver records each broadcast by
 * the last word of its action. Tests assert on that list, on CacheItem state and on the files on
 * disk, and await polls for work that finishes on other threads.
 */
package com.mivorio.dev546104.app960961;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev546104.app960961.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The download cache through AudioCacheService, with the services it starts run as the system
 * would run them, against the stand-in media server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the app's intent actions. Names are built by appending to it, so it keeps its
     * trailing dot.
     */
    private static final String PACKAGE = "com.mivorio.dev546104.app960961.";
    /**
     * Index file the tests select as the current cache. tearDown clears it and the two below from
     * the service's in-memory caches.
     */
    private static final String INDEX = "audio_cache.dat";
    /**
     * Index written directly by the merge test, then merged into INDEX and deleted.
     */
    private static final String OLD_INDEX = "Audio521332_cache.dat";
    /**
     * Index active when a download is requested in the switch test, before INDEX replaces it.
     */
    private static final String OTHER_INDEX = "other_cache.dat";

    /**
     * A new folder for each test holds the files the media server serves from its root.
     */
    @Rule
    public TemporaryFolder media = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInMediaServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    // Local broadcasts seen, by the last part of their action (DOWNLOADED, ERROR, ...).
    private final List<String> broadcasts = new ArrayList<>();
    // Services started through a PendingIntent or otherwise outside the cache.
    private final List<Intent> otherStarts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps the text after the last dot. For example, the action ending in
            // AudioCache.broadcast.DOWNLOADED is recorded as DOWNLOADED, and FileDownloader's ends
            // as CANCELLED, so tests check and count events by plain word.
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    @Before
    public void setUp() throws IOException {
        // Reports external storage as mounted to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The relative path resolves against the working directory, so the tests must run from the
        // module root, where stubs/media/tone.wav lives.
        Files.copy(new File("stubs/media/tone.wav").toPath(), new File(media.getRoot(), "tone.wav").toPath());
        // An HTML page served where audio is expected, used by the refusal test.
        Files.write(new File(media.getRoot(), "page.html").toPath(),
                "<html><body>Sign in</body></html>".getBytes(StandardCharsets.UTF_8));
        // url() reads the port back from the server, so no test depends on a fixed port number.
        server = StandInMediaServer.start(0, media.getRoot());
        IntentFilter filter = new IntentFilter();
        for (String event : new String[]{"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PACKAGE + "AudioCache.broadcast." + event);
        }
        filter.addAction(PACKAGE + "FileDownloader.broadcast.CANCELLED");
        // An intent matches a filter only if the filter has every category the intent carries, so
        // broadcasts sent with CATEGORY_DEFAULT still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is created but sent no start command, so tests drive it through its methods.
        startCacheService();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test: its receivers go, so no later test reaches them.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
        // putCache and getCache are static, so these caches outlive the service. Clearing each one
        // keeps one test's index out of the next.
        AudioCacheService.putCache(INDEX, null);
        AudioCacheService.putCache(OLD_INDEX, null);
        AudioCacheService.putCache(OTHER_INDEX, null);
    }

    private void startCacheService() {
        // create() runs onCreate only. Destroying this controller and calling startCacheService
        // again gives a fresh service.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private String url(String name) {
        // Address of a file served by the media server under /files/.
        return "http://localhost:" + server.getPort() + "/files/" + name;
    }

    /**
     * Runs each service that was started, one intent at a time as an IntentService does, and
     * delivers the local broadcasts they send.
     */
    private void runStartedServices() {
        Intent intent;
        // Loops until the queue is empty, so services started by the ones just run also run, such
        // as the save that follows a finished download.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                ServiceController<FileDownloader> started = Robolectric.buildService(FileDownloader.class, intent).create();
                // onHandleIntent runs on the test thread, so each service's work is finished
                // before the next intent is taken off the queue.
                started.get().onHandleIntent(intent);
                started.destroy();
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                ServiceController<AudioCacheLoader> started = Robolectric.buildService(AudioCacheLoader.class, intent).create();
                started.get().onHandleIntent(intent);
                started.destroy();
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                ServiceController<AudioCacheSaver> started = Robolectric.buildService(AudioCacheSaver.class, intent).create();
                started.get().onHandleIntent(intent);
                started.destroy();
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                ServiceController<AudioCacheUpdater> started = Robolectric.buildService(AudioCacheUpdater.class, intent).create();
                started.get().onHandleIntent(intent);
                started.destroy();
            } else {
                // Anything else, such as the AudioService start sent by a download's
                // PendingIntent, is only recorded for tests to inspect.
                otherStarts.add(intent);
            }
            // Delivers the local broadcasts and main-thread posts the service just queued before
            // the next service runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits for work on other threads (file deletion, a download's worker), delivering what they
     * post to the main thread.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The limit is ten seconds of wall-clock time. An idle runs before the first check, so
        // work already posted to the main looper counts.
        final long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private File download(String uri) {
        // The service must accept the request. The returned file is where the item would be and
        // need not exist, which lets assertRefused reuse this.
        assertTrue(service.downloadFile(uri));
        runStartedServices();
        return new File(service.getItemPath(uri));
    }

    @Test
    public void downloadsARemoteFileIntoTheCache() throws IOException {
        String uri = url("tone.wav");
        File file = download(uri);

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        // The cached flag and the DOWNLOADED state are both set by a finished download.
        assertTrue(item.cached);
        assertArrayEquals(Files.readAllBytes(new File(media.getRoot(), "tone.wav").toPath()), Files.readAllBytes(file.toPath()));
        // The screens look the file up by the item's fileName.
        assertEquals(file.getPath(), service.getItemPath(item.fileName));
        // No temporary file is left behind once the download ends.
        assertFalse(new File(service.getItemTempPath(uri)).exists());
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // Foreground is stopped and no notification remains after the download completes.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        // Asked again, the file is already there: nothing is downloaded and no notification shows.
        assertTrue(service.downloadFile(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayFiresItsIntentWhenDownloaded() {
        Intent play = new Intent(PACKAGE + "audio.action.PLAY", null, app, AudioService.class);
        String uri = url("tone.wav");
        // The PendingIntent is the only route by which the play request reaches AudioService.
        // runStartedServices therefore records it in otherStarts instead of running it.
        service.download(uri, false, true, PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        runStartedServices();

        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        // Exactly one outside start, so the play intent is fired once per finished download.
        assertEquals(1, otherStarts.size());
        assertEquals(PACKAGE + "audio.action.PLAY", otherStarts.get(0).getAction());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // A server that sends part of a long file, then waits until the download is cancelled.
        final CountDownLatch sending = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        HttpServer slowServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slowServer.createContext("/files/long.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Announces 6 << 20 = 6,291,456 bytes but sends only 3 << 20 first, so the downloader
            // is mid-file when the cancel comes.
            exchange.sendResponseHeaders(200, 6 << 20);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[3 << 20]);
                body.flush();
                sending.countDown();
                // Blocks until the test releases it or ten seconds pass. If the downloader has
                // hung up, the second write throws, and the catch absorbs it.
                cancelled.await(10, TimeUnit.SECONDS);
                body.write(new byte[3 << 20]);
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
        });
        slowServer.start();
        try {
            String uri = "http://localhost:" + slowServer.getAddress().getPort() + "/files/long.wav";
            assertTrue(service.downloadFile(uri));
            // Taken by hand instead of through runStartedServices, because this download must run
            // on the service's own worker thread while the test cancels it.
            Intent download = shadowOf(app).getNextStartedService();
            // The downloader's worker thread runs the download, as in the app.
            ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
            // Waits until the first half was written, so the download is running before the
            // cancel.
            assertTrue(sending.await(10, TimeUnit.SECONDS));

            service.cancelDownload(uri);
            // cancelDownload starts FileDownloader again. Delivering that intent to the same
            // instance as start id 2 makes it stop itself, as the next check requires.
            downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
            // The system destroys the stopped service; its worker ends the download.
            downloader.destroy();
            // Released only after destroy, so the server's second write comes after the download
            // has already ended.
            cancelled.countDown();
            // Counts two CANCELLED broadcasts. await keeps idling the main looper, where the
            // worker thread's results arrive.
            await(() -> broadcasts.stream().filter("CANCELLED"::equals).count() == 2);

            assertEquals(CacheState.CANCELLED, service.getCacheItem(uri).state);
            assertFalse(service.isCached(uri));
            // A cancelled download leaves neither the target file nor the temporary file.
            assertFalse(new File(service.getItemPath(uri)).exists());
            assertFalse(new File(service.getItemTempPath(uri)).exists());
            assertFalse(broadcasts.contains("ERROR"));
            assertTrue(shadowOf(service).isForegroundStopped());
        } finally {
            slowServer.stop(0);
        }
    }

    @Test
    public void deletesACachedFile() throws InterruptedException {
        String uri = url("tone.wav");
        File file = download(uri);
        assertTrue(file.exists());

        assertTrue(service.deleteCachedFile(uri));
        // Deletion runs on another thread, so the file is checked only after DELETED arrives.
        await(() -> broadcasts.contains("DELETED"));

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // The item stays known to the cache after deletion, back in the READY state.
        assertEquals(CacheState.READY, service.getCacheItem(uri).state);
    }

    /**
     * Shared checks for a download the cache refuses: ERROR and no DOWNLOADED, neither file left
     * on disk, and foreground stopped.
     */
    private void assertRefused(String uri) {
        File file = download(uri);

        assertEquals(CacheState.ERROR, service.getCacheItem(uri).state);
        assertTrue(broadcasts.contains("ERROR"));
        assertFalse(broadcasts.contains("DOWNLOADED"));
        assertFalse(file.exists());
        assertFalse(new File(service.getItemTempPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHttpErrorIsAnError() {
        // missing.wav was never put in the media folder.
        assertRefused(url("missing.wav"));
    }

    @Test
    public void aWebPageInPlaceOfAudioIsRefused() {
        // page.html is the HTML page written in setUp.
        assertRefused(url("page.html"));
    }

    @Test
    public void theIndexSurvivesASaveAndALoad() {
        // selectFile starts a loader. Running it before the download makes INDEX the active index.
        service.selectFile(INDEX);
        runStartedServices();
        String uri = url("tone.wav");
        File file = download(uri);
        // The end of the last download saved the index.
        assertTrue(broadcasts.contains("SAVED"));
        assertTrue(app.getFileStreamPath(INDEX).exists());

        // As after a restart: a new service, nothing in memory.
        controller.destroy();
        AudioCacheService.putCache(INDEX, null);
        startCacheService();
        service.selectFile(INDEX);
        runStartedServices();

        assertTrue(broadcasts.contains("LOADED"));
        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(file.getPath(), service.getItemPath(uri));
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInItsOwnIndex() throws IOException {
        // OTHER_INDEX is active when the download is requested. INDEX is selected before the
        // downloader runs, so the result must go to OTHER_INDEX's file and not to the map that is
        // now active.
        service.selectFile(OTHER_INDEX);
        runStartedServices();
        String uri = url("tone.wav");
        assertTrue(service.downloadFile(uri));
        // The screen switches to another cache file before the download runs.
        service.selectFile(INDEX);
        runStartedServices();

        // The item never enters INDEX, yet the download still finishes and is broadcast.
        assertFalse(service.hasItem(uri));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Reads OTHER_INDEX straight from disk, independent of the service's in-memory state.
        assertTrue(AudioCacheLoader.read(app, OTHER_INDEX).isCached(uri));
    }

    @Test
    public void anOldIndexIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        // A family's own index, as an older version of the app kept it.
        String uri = url("tone.wav");
        // Path, downloaded flag and state are set as a finished download leaves them. No audio
        // file is written for it.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setPath(uri, old.makePath(uri));
        old.setDownloaded(uri, true);
        old.setState(uri, CacheState.DOWNLOADED);
        AudioCacheSaver.write(app, OLD_INDEX, old);

        service.selectFile(INDEX);
        // Starts a load of OLD_INDEX, run just below. Its items are merged into INDEX and its file
        // is deleted on another thread, hence the await.
        service.mergeAndDelete(OLD_INDEX);
        runStartedServices();
        await(() -> !app.getFileStreamPath(OLD_INDEX).exists());

        assertTrue(service.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        // The old index's in-memory copy is dropped once merged.
        assertNull(AudioCacheService.getCache(OLD_INDEX));
        // A merged file is not loaded again.
        service.mergeAndDelete(OLD_INDEX);
        // Nothing was started, so the merge is not loaded again.
        assertNull(shadowOf(app).getNextStartedService());
        // The next save writes the merged item into audio_cache.dat.
        service.onStartCommand(new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE"), 0, 1);
        runStartedServices();
        assertTrue(AudioCacheLoader.read(app, INDEX).isCached(uri));
    }
}
