/*
 * Drives SetRingtoneService on the test thread. Each test calls onHandleIntent directly with an
 * AudioItem, a folder and a RingtoneManager type, then idles the main looper so local broadcasts
 * arrive. It then checks the RINGTONE_SET or ERROR broadcasts, the Settings.System entry and the
 * MediaStore row. The track comes from an asset, from a local HTTP server, or from a download
 * cache filled by hand.
 */
package com.mivorio.dev546104.app960961;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric answers MediaStore with its FakeMediaProvider, which keeps rows and files as
 * Android 10's and later do, and its RingtoneManager writes Settings.System.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra and action name is this prefix plus a short name. The receiver strips the
     * prefix, so the assertions compare only RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = "com.mivorio.dev546104.app960961.SetRingtoneService.";

    private SetRingtoneService service;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        service = Robolectric.buildService(SetRingtoneService.class).create().get();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Adding CATEGORY_DEFAULT still matches broadcasts that carry no category. IntentFilter
        // only requires that every category of the intent appears in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    private void setSound(String uri, int type) {
        setSound(new AudioItem(uri, "Tone", "A short tone", AudioItem.TrackType.ASSET), type);
    }

    private void setSound(AudioItem item, int type) {
        service.onHandleIntent(new Intent(service, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio521332")
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
        // LocalBroadcastManager delivers sendBroadcast through the main looper. Until the looper
        // idles, broadcasts stays empty even though onHandleIntent has returned.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unreadableTrackSendsErrorAndLeavesNoEntry() {
        // The expected result is one ERROR broadcast and nothing written: no RINGTONE setting and
        // no row in the external audio table.
        setSound("missing.wav", RingtoneManager.TYPE_RINGTONE);

        assertEquals(List.of("ERROR"), broadcasts);
        assertNull(Settings.System.getString(service.getContentResolver(), Settings.System.RINGTONE));
        try (Cursor rows = service.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void remoteFileIsFetchedFromItsAddress() throws Exception {
        // Port 0 lets the system choose a free port, and getPort reads it back to build the URL.
        // The server is stopped in finally even when the service throws.
        StandInMediaServer server = StandInMediaServer.start(0, new File("stubs/media"));
        try {
            setSound(new AudioItem("http://localhost:" + server.getPort() + "/files/tone.wav", "Tone", "",
                    AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_ALARM);
        } finally {
            server.stop();
        }

        // ALARM_ALERT must hold the content URI of the new MediaStore row. That row's DATA column
        // is the path of the written file, whose bytes must equal the served file.
        Uri uri = Uri.parse(Settings.System.getString(service.getContentResolver(), Settings.System.ALARM_ALERT));
        try (Cursor row = service.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertArrayEquals(Files.readAllBytes(new File("stubs/media/tone.wav").toPath()),
                    Files.readAllBytes(new File(row.getString(0)).toPath()));
        }
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
    }

    @Test
    public void downloadedFileIsCopiedFromTheCache() throws Exception {
        // Nothing answers at the address: the track can only come from the cache.
        String address = "http://localhost:9/files/tone.wav";
        // The cache is built by hand. The address is mapped to a path and marked downloaded, three
        // known bytes are written at that path, and the cache is installed under audio_cache.dat
        // where the service looks it up.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        cache.setPath(address, cache.makePath(address));
        cache.setDownloaded(address, true);
        File cached = new File(cache.getPath(address));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[]{1, 2, 3});
        AudioCacheService.putCache("audio_cache.dat", cache);
        try {
            setSound(new AudioItem(address, "Tone", "", AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_RINGTONE);
        } finally {
            // The shared cache is cleared in finally so this entry cannot reach other tests.
            AudioCacheService.putCache("audio_cache.dat", null);
        }

        Uri uri = Uri.parse(Settings.System.getString(service.getContentResolver(), Settings.System.RINGTONE));
        try (Cursor row = service.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // Reading back 1, 2, 3 shows that the row's file was copied from the cache path and
            // not fetched.
            assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(row.getString(0)).toPath()));
        }
    }
}
