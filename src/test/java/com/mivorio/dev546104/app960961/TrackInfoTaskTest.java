package com.mivorio.dev546104.app960961;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
    private boolean assetClosed;

    private final TrackInfoListener listener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            reported = info;
        }
    };

    @Test
    public void assetTagsAreReportedAndAMissingTagIsNull() throws Exception {
        AssetFileDescriptor asset = openAsset();
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        new AssetInfoTask(listener).execute(asset).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tone", reported.title);
        assertEquals("Stand-in", reported.artist);
        assertNull(reported.album);
        assertEquals("2026", reported.year);
        assertTrue(assetClosed);
    }

    @Test
    public void unreadableAssetIsReportedAsNull() throws Exception {
        AssetFileDescriptor asset = openAsset();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), new IllegalArgumentException("not audio"));
        reported = new TrackInfo(new MediaMetadataRetriever());
        new AssetInfoTask(listener).execute(asset).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(reported);
    }

    @Test
    public void remoteFileTagsAreReadFromItsAddress() throws Exception {
        String uri = "http://localhost:8930/files/tone.wav";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        new RemoteInfoTask(listener).execute(uri).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tones", reported.album);
    }

    private AssetFileDescriptor openAsset() throws Exception {
        File file = new File("stubs/media/tone.wav");
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                0, file.length()) {
            // Notes the close, which AssetInfoTask owes the asset.
            @Override
            public void close() {
                assetClosed = true;
            }
        };
    }
}
