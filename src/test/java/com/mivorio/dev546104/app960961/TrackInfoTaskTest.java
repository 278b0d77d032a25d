/*
 * Runs AssetInfoTask and RemoteInfoTask against Robolectric's ShadowMediaMetadataRetriever, which
 * returns metadata or throws for each registered data source. Each test waits up to ten seconds
 * for the task's background work. It then idles the main looper so the listener's result lands in
 * reported.
 */
package com.mivorio.dev546104.app960961;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private TrackInfo reported;

    private final TrackInfoListener listener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            reported = info;
        }
    };

    @Test
    public void unreadableAssetIsReportedAsNull() throws Exception {
        AssetFileDescriptor asset = openAsset();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), new IllegalArgumentException("not audio"));
        // reported starts out non-null, so assertNull proves the listener was called with null
        // rather than never called.
        reported = new TrackInfo(new MediaMetadataRetriever());
        new AssetInfoTask(listener).execute(asset).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(reported);
    }

    @Test
    public void remoteFileTagsAreReadFromItsAddress() throws Exception {
        String uri = "http://localhost:8930/files/tone.wav";
        // The shadow looks up metadata by this URI string, so no server needs to answer at the
        // address. The album comes from the value registered here.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        new RemoteInfoTask(listener).execute(uri).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tones", reported.album);
    }

    private AssetFileDescriptor openAsset() throws Exception {
        // The descriptor spans the whole file from offset 0. The exception is registered for the
        // data source built from this same descriptor, offset and length.
        File file = new File("stubs/media/tone.wav");
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                0, file.length());
    }
}
