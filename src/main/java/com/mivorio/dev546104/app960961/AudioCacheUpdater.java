/*
 * Runs on its worker thread and finds the index for AUDIO_CACHE_FILENAME: first the map registered
 * in memory, then the file read by AudioCacheLoader.read, then a new empty map. It marks KEY as
 * downloaded at PATH and writes the whole index back with AudioCacheSaver.write. The result
 * broadcast copies every extra of the request.
 */
package com.mivorio.dev546104.app960961;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev546104.app960961.CacheItem.CacheState;

import java.io.IOException;

/**
 * Records a finished download in the index of another cache file than the service's current one
 * (SET_DOWNLOADED: AUDIO_CACHE_FILENAME, KEY, PATH), and reports SAVED or ERROR with the request's
 * extras, so the service can still fire an autoplay intent.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it shows a notification while it works.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.KEY");
        String action = "com.mivorio.dev546104.app960961.AudioCacheUpdater.broadcast.SAVED";
        try {
            // A map still in memory for that file is updated too, so a later save of it keeps
            // the download.
            AudioCacheMap audioCacheMap = AudioCacheService.getCache(fileName);
            if (audioCacheMap == null) {
                // Reached only when no map is registered. A map read here is written back and then
                // dropped, never registered.
                audioCacheMap = AudioCacheLoader.read(this, fileName);
            }
            if (audioCacheMap == null) {
                // A missing index file starts a new map, so the first download recorded for that
                // file creates it.
                audioCacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // The path is set, then the flag, then the state. Each setter notifies the map's
            // statusListener, so a map held in memory reports up to three changes.
            audioCacheMap.setPath(key, intent.getStringExtra("com.mivorio.dev546104.app960961.extra.PATH"));
            audioCacheMap.setDownloaded(key, true);
            audioCacheMap.setState(key, CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, audioCacheMap);
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.mivorio.dev546104.app960961.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Passing back KEY, AUDIO_CACHE_FILENAME and the rest lets the receiver match the result
        // to its request without keeping state of its own.
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
