/*
 * Each intent names an index file. The map registered under that name is fetched with
 * AudioCacheService.getCache and written whole by write. A missing map is turned into an
 * IOException, so it takes the same ERROR path as a failed write. The result broadcast gives
 * FILENAME back. buildNotification is shared with AudioCacheUpdater, so both show the same ongoing
 * notification under the same id.
 */
package com.mivorio.dev546104.app960961;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that {@link AudioCacheService} registered under a file name to that file in the
 * app's files, and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it shows a notification while it works.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.FILENAME");
        String action = "com.mivorio.dev546104.app960961.AudioCacheSaver.broadcast.SAVED";
        // Runs on the worker thread. The map's synchronized write keeps changes made on the main
        // thread from landing in the middle of a save.
        final AudioCacheMap audioCacheMap = AudioCacheService.getCache(fileName);
        try {
            if (audioCacheMap == null) {
                throw new IOException("No cache for " + fileName);
            }
            write(this, fileName, audioCacheMap);
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.mivorio.dev546104.app960961.AudioCacheSaver.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev546104.app960961.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static void write(Context context, String fileName, AudioCacheMap audioCacheMap) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            audioCacheMap.write(out);
        }
    }

    /**
     * The notification of the saver and the updater, on the channel AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        // setOngoing keeps the notification from being swiped away while the work runs;
        // setShowWhen(false) hides the time.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
