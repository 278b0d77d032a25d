/*
 * Handles one intent at a time on the IntentService worker thread. It takes the FILENAME extra,
 * reads that index with read, and only on success registers the map with
 * AudioCacheService.putCache before it broadcasts. Every result broadcast carries FILENAME and the
 * MERGE_AND_DELETE flag copied from the request, false when absent, whatever the outcome.
 * AudioCacheUpdater also calls read directly when it needs an index without a broadcast.
 */
package com.mivorio.dev546104.app960961;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache index from the app's files into an {@link AudioCacheMap}, registers the map with
 * {@link AudioCacheService#putCache} under the file's name, and reports LOADED, FILE_NOT_FOUND or
 * ERROR. MERGE_AND_DELETE goes back with the result, so the service knows what the load was for.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.FILENAME");
        String action = "com.mivorio.dev546104.app960961.AudioCacheLoader.broadcast.LOADED";
        try {
            final AudioCacheMap audioCacheMap = read(this, fileName);
            // A missing file is not an error: read returns null, the broadcast is FILE_NOT_FOUND,
            // and nothing is registered.
            if (audioCacheMap == null) {
                action = "com.mivorio.dev546104.app960961.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } else {
                AudioCacheService.putCache(fileName, audioCacheMap);
            }
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.mivorio.dev546104.app960961.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev546104.app960961.extra.FILENAME", fileName);
        result.putExtra("com.mivorio.dev546104.app960961.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev546104.app960961.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * @return the index saved under fileName, or null when there is none.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        final File file = context.getFileStreamPath(fileName);
        if (!file.exists()) {
            return null;
        }
        // The map has no delete callback. Any item that read pushes past the size limit has its
        // files deleted without a report.
        final AudioCacheMap audioCacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            audioCacheMap.read(in);
        }
        return audioCacheMap;
    }
}
