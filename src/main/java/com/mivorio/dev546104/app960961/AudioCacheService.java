/*
 * Keeps an in-memory AudioCacheMap for each cache file name in a static map, and one of these maps
 * is the current cache that the public AudioCacheApi methods read and change. Loading, saving,
 * downloading and cross-file updates are handed to the AudioCacheLoader, AudioCacheSaver,
 * FileDownloader and AudioCacheUpdater services through intents. Their results come back as local
 * broadcasts to four inner receivers, which update the current map, the pending-download set and
 * the foreground count, then re-broadcast AudioCache.* events. loadingFileName and savingFileName
 * stop a second load or save of the same name, and lastChangeTime against lastSavedTime decides
 * whether a save is needed. onCreate must run first, since it sets the LocalBroadcastManager that
 * every broadcast helper uses.
 */
package com.mivorio.dev546104.app960961;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev546104.app960961.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that holds the current audio cache, starts {@link AudioCacheLoader}, {@link AudioCacheSaver}
 * and {@link FileDownloader}, and reports cache changes through
 * {@link android.support.v4.content.LocalBroadcastManager} broadcasts.
 *
 * @see AudioCacheApi
 * @see CacheItem
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file whose map is currentCache. It is empty until selectFile picks a file.
     * download stamps it on each FileDownloader intent as AUDIO_CACHE_FILENAME, and the receivers
     * compare it with that extra to tell whether a result belongs to the current file.
     */
    private String currentFileName = "";
    /**
     * Name of a file whose load waits for a save to finish. Any saver result for savingFileName
     * starts a loader for it and clears it. startLoader and a LOADED broadcast for that name also
     * clear it.
     */
    private String queuedFileName = "";
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File the saver is writing right now. startSaver will not start a second save for the same
     * name. The saver receiver ignores results for any other name and resets this field to "" once
     * the result for this name arrives.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File the loader is loading right now for the current file. startLoader skips a request for
     * the same name. CANCELLED, FILE_NOT_FOUND and ERROR results count only when they carry this
     * name.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs whose downloads count toward foregroundCount. It is filled by download and by
     * DOWNLOADING broadcasts. Every removal that empties the set also sets it back to null, so
     * each reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Wall-clock millisecond stamps that are compared by hasUnsavedChanges. For example, a status
     * change at 5000 with the last save at 4000 means a save is due. A SAVED result at 6000 makes
     * lastSavedTime 6000, and no save is due until the next change.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Count of download starts that have not ended. startForegroundNotification adds one per
     * queued download. Each DOWNLOADED, CANCELLED or ERROR event for the current file or a pending
     * URI takes one away, and the count is clamped at 0, where the service saves if changed and
     * leaves the foreground.
     */
    private int foregroundCount;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    // listener for when items in cache change state
    private StatusListener statusListener;
    // in-memory cache maps by cache file name
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Lazily creates the ConcurrentHashMap on first use. An empty or null name is ignored, and a
     * null map removes that name's entry. The map is static, so it outlives this service instance,
     * and AudioCacheSaver reads the map to save from it.
     */
    public static void putCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (map != null) {
                    audioCacheMaps.put(fileName, map);
                } else {
                    audioCacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Capacity passed as the first constructor argument to every AudioCacheMap this service
     * creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Given to each map that becomes current. It turns the map's delete result into a DELETED
     * broadcast, or into an ERROR broadcast whose message formats R.string.unable_to_delete_file
     * with the path.
     */
    private AudioCacheMap.ItemDeleteCallback deleteCallback = new AudioCacheMap.ItemDeleteCallback() {
        /**
         * Called from {@link AudioCacheMap} after it tried to delete a cached file.
         * @param uri key item is cached with.
         * @param path pathname for cached file/temp file.
         * @param delete true if the file at path was deleted.
         */
        @Override
        public final void onItemDeleted(String uri, String path, boolean delete) {
            if (delete) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Currently active cache. All new items queue in this cache.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Forwards item status changes as local broadcasts and to {@link #statusListener}.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        // Every change stamps lastChangeTime, and that stamp is what makes saveIfChanged and
        // ONLY_IF_CHANGED saves do any work. The state travels as its enum name string. The local
        // broadcast goes out before the optional external listener is called.
        @Override
        public final void onStatusChanged(String file, CacheState state) {
            // marks the cache as changed since the last save
            lastChangeTime = System.currentTimeMillis();
            final AudioCacheService cacheService = AudioCacheService.this;
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev546104.app960961.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev546104.app960961.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev546104.app960961.extra.FILE", file);
            cacheService.localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(file, state);
            }
        }
    };
    /**
     * Each call adds one to foregroundCount and posts under R.id.audio_download_notification.
     * PROGRESS updates notify with that same id, so they replace the content of this foreground
     * notification.
     */
    private void startForegroundNotification(android.app.Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * Registers currentCache under currentFileName and then saves it. selectFile calls this before
     * switching, so the previous file's state is written under its own name.
     */
    private void saveCurrentCache() {
        putCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }
    /**
     * Makes fileName the current file. If a map for it is in memory, that map becomes the
     * current cache, and the previous cache is merged into it when fromCache is true.
     * Otherwise a new blank cache is created and {@link AudioCacheLoader} is started for it.
     *
     * @param fileName new current file.
     * @param fromCache true to merge the previous cache into the one found in memory.
     */
    private void setCurrentFile(String fileName, boolean fromCache) {
        // Example: with "a" current, selectFile("b") calls this with fromCache false. No map is
        // registered for "b", so a blank map is made, registered as "b" and a loader is started.
        // When LOADED for "b" arrives, this runs again with fromCache true and takes the else
        // branch for the map registered under "b".
        AudioCacheMap audioCacheMap = getCache(fileName);
        if (audioCacheMap == null) {
            // The map is registered under fileName before the loader starts. A later
            // setCurrentFile for the same name then finds it in memory instead of starting another
            // load. With fromCache true the previous cache is kept so the loaded map merges it.
            if (!fromCache || currentCache == null) {
                currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            }
            // New or reused map gets the service listener so its state changes reach
            // cacheStatusListener.
            currentCache.statusListener = cacheStatusListener;
            putCache(fileName, currentCache);
            startLoader(fileName);
        }
        // a map for this file is already in memory, use it here
        else {
            // A map from memory may have been made by another service instance, or may still carry
            // detached listeners from onDestroy, so both callbacks are reattached here.
            audioCacheMap.deleteCallback = deleteCallback;
            audioCacheMap.statusListener = cacheStatusListener;
            // merge any state from current cache to this one
            if (fromCache && currentCache != null && audioCacheMap != currentCache) {
                audioCacheMap.merge(currentCache);
            }
            currentCache = audioCacheMap;
        }
        // Set in both branches, after currentCache has been replaced, so name and map change
        // together.
        currentFileName = fileName;
    }

    /**
     * Checks {@link SharedPreferences} whether a file was marked as not found.
     *
     * @param context context
     * @param fileName filename to check.
     * @return true if the file was marked as not found
     */
    private static boolean isNotFound(Context context, String fileName) {
        // Reads the boolean "notfound_" + fileName from the private preferences named
        // "AudioCacheService", with mode 0 meaning MODE_PRIVATE. An empty or null name gives
        // false.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", 0);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Marks a file as not found in {@link SharedPreferences}, so {@link #mergeAndDelete(String)} skips it.
     *
     * @param context context
     * @param fileName file to mark.
     */
    private static void setNotFound(Context context, String fileName) {
        // Writes the same "notfound_" key. apply() writes to disk asynchronously, but the
        // in-memory preferences change at once, so a following isNotFound already sees true. Once
        // the key is set, mergeAndDelete skips that name.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", 0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Returns null for an empty name, for a name with no entry, or before the first putCache has
     * created the map.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (audioCacheMaps != null) {
                return audioCacheMaps.get(fileName);
            }
        }
        return null;
    }
    /**
     * True only when a change was stamped after the last reported save. Both stamps start at 0, so
     * a fresh service reports no unsaved changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Starts the saver if the cache changed since it was last saved.
     */
    private void saveIfChanged() {
        // Saves under currentFileName. When no file is selected the name is empty, and startSaver
        // then does nothing.
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Sent by download when the item's file already exists on disk and overwrite is false. No
     * download is started in that case.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app960961.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev546104.app960961.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Set in onCreate. Every broadcast helper, the status listener and the receiver registration
     * use it.
     */
    LocalBroadcastManager localBroadcastManager;
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before the receivers below are registered with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // The channel is required on Android O and later. Its id "audio_cache" matches the one
        // used in getNotificationBuilder. It is set to low importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // currentCache is already built when the field is initialized, so it is replaced here only
        // if it is null or the shared EMPTY map. The status listener is attached either way.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        currentCache.statusListener = cacheStatusListener;
        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and sets the field back to null. This pairing keeps registration from happening twice.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960961.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev546104.app960961.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev546104.app960961.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev546104.app960961.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app960961.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        // savingFileName is reset when this receiver is registered, so a stale name cannot block
        // startSaver.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960961.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev546104.app960961.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app960961.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        // loadingFileName is reset when this receiver is registered, for the same reason as
        // savingFileName.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960961.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev546104.app960961.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev546104.app960961.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app960961.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        // Listens for the results of SET_DOWNLOADED requests, which FileDownloaderReceiver sends
        // for downloads that belong to a cache file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960961.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev546104.app960961.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app960961.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Built once and then reused. setContentText and setProgress change this shared builder, so
     * each later build() carries the most recent text and progress. download resets the text to ""
     * when it starts the foreground.
     */
    private android.support.v4.app.NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result can change the cache during teardown.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while currentCache is still set, because startSaver does nothing with a null
        // map.
        saveIfChanged();
        // The map may stay reachable through the static audioCacheMaps, so its callbacks into this
        // service are removed. After this, the API methods fall back to their empty results
        // because currentCache is null.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands bound clients a ServiceBinder built around this service. The service implements
        // AudioCacheApi.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    /**
     * Handles the START, SAVE_CACHE, LOAD_CACHE, SET_ITEM, DOWNLOAD and DELETE actions.
     *
     * @param intent intent with the action and its extras.
     * @param flags see Android developer documentation for {@link Service}
     * @param startid see Android developer documentation for {@link Service}
     * @return how the service should be restarted if killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // Expects a non-null intent with a non-null action. With START_NOT_STICKY the system does
        // not restart the service with a null intent after killing it.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev546104.app960961.AudioCache.action.START")) {
            // only starts the service
        } else if (action.equals("com.mivorio.dev546104.app960961.AudioCache.action.SAVE_CACHE")) { // save cache for file name in extras
            String fileName = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // saveCache reaches startSaver with an empty name and nothing is saved.
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set to true, the save runs only when hasUnsavedChanges is true.
            // When the extra is absent or false, the save always runs.
            final boolean saveIfChanged = intent.getBooleanExtra("com.mivorio.dev546104.app960961.extra.ONLY_IF_CHANGED", false);
            if (saveIfChanged == false || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev546104.app960961.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)&& (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // Uses the same fallback name. startLoader drops the request when that file is already
            // loading.
            startLoader(fileName);
        } else {
            if (action.equals("com.mivorio.dev546104.app960961.AudioCache.action.SET_ITEM")) {
                // nothing to do
            } else {
                if (action.equals("com.mivorio.dev546104.app960961.AudioCache.action.DOWNLOAD")) {
                    // Maps the intent extras onto download. OVERWRITE and AUTOPLAY default to
                    // false, and AUTOPLAY_INTENT may be null.
                    download(
                        intent.getStringExtra("com.mivorio.dev546104.app960961.extra.FROM_URI"),
                        intent.getBooleanExtra("com.mivorio.dev546104.app960961.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY", false),
                        (PendingIntent)intent.getParcelableExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY_INTENT")
                    );
                } else {
                    if (action.equals("com.mivorio.dev546104.app960961.AudioCache.action.DELETE")) {
                            // The boolean result of deleteCachedFile is not used here.
                            deleteCachedFile(intent.getStringExtra("com.mivorio.dev546104.app960961.extra.FROM_URI"));
                    }
                }
            }
        }
        // The service is not recreated after the process is killed. Callers must send new commands
        // instead.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Saves the current cache under the given file name.
     * @param fileName name of content to act on.
     */
    private void saveCache(String fileName) {
        // Always writes currentCache under fileName. startSaver also registers currentCache under
        // that name, which replaces any other map kept for it.
        startSaver(fileName, currentCache);
    }

    /**
     * An event concerns the current cache when its AUDIO_CACHE_FILENAME equals currentFileName or
     * its URI is already in currentCache. Events that concern neither are ignored, except
     * DOWNLOADED, which is forwarded to AudioCacheUpdater so it can record the download in its own
     * cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.AUDIO_CACHE_FILENAME");
            boolean currentFile = fileName != null && fileName.equals(currentFileName);
            // update cache in message
            if ("com.mivorio.dev546104.app960961.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.FROM_URI");
                // Adding the URI to pendingDownloads here makes its later end event decrement
                // foregroundCount, even for downloads that download() did not queue.
                if (fromUri != null && fromUri.length() > 0 && (currentFile || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.TO_PATH");
                    currentCache.setState(fromUri, CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    final AudioCacheService cacheService = AudioCacheService.this;
                    Intent intent1 = new Intent();
                    intent1.setAction("com.mivorio.dev546104.app960961.AudioCache.broadcast.DOWNLOADING");
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", fromUri);
                    intent1.putExtra("com.mivorio.dev546104.app960961.extra.TO_PATH", toPath);
                    cacheService.localBroadcastManager.sendBroadcast(intent1);
                }
            }
            if ("com.mivorio.dev546104.app960961.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.TO_PATH");
                        // The downloaded flag is set before the state change, so listeners
                        // reacting to DOWNLOADED already see the flag set.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setState(fromUri, CacheState.DOWNLOADED);
                        // fire the autoplay if it's bundled with downloaded status
                        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI is removed from pendingDownloads, because the
                        // removal changes what isPendingDownload reports.
                        boolean existing = currentFile == true || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (existing) {
                            // Pairs with startForegroundNotification. Example: two downloads
                            // queued give a count of 2. The first DOWNLOADED brings it to 1 and
                            // the foreground stays. The second brings it to 0, which saves if
                            // changed and calls stopForeground(true) to remove the notification.
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file, let the updater record it there
                    if (!currentFile) {
                        // Example: a download queued while "a" was current finishes after "b" was
                        // selected. The event carries "a", so currentFile is false and the updater
                        // is asked to mark the URI downloaded in "a". The original extras,
                        // including autoplay, are copied first, and then the file name, KEY and
                        // PATH are set.
                        String path = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.TO_PATH");
                        if (fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty() && fileName != null && !fileName.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev546104.app960961.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev546104.app960961.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.mivorio.dev546104.app960961.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev546104.app960961.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev546104.app960961.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.contains(fromUri)) {
                        // Byte counts default to 0 when absent.
                        long progress = intent.getLongExtra("com.mivorio.dev546104.app960961.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev546104.app960961.extra.TOTAL_BYTES", 0);
                        // show filename from path
                        String toPath = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.TO_PATH");
                        // Example: "/data/files/audio/song.mp3" becomes "song.mp3". A backslash is
                        // searched only when there is no '/', and a path with neither separator is
                        // shown whole.
                        String fileLabel = "";
                        if (toPath != null) {
                            fileLabel = toPath;
                            int lastslash = fileLabel.lastIndexOf('/');
                            if (lastslash < 0) {
                                lastslash = fileLabel.lastIndexOf('\\');
                            }
                            if (lastslash >= 0) {
                                fileLabel = fileLabel.substring(lastslash + 1);
                            }
                        }
                        // The casts keep only the low 32 bits, so byte counts above
                        // Integer.MAX_VALUE do not show as their real values.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileLabel)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Uses the foreground notification id, so the foreground notification
                        // updates in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev546104.app960961.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.contains(fromUri)) {
                        // The state is set for any matching event. foregroundCount changes only
                        // for the current file or a pending URI, matching the rule used for
                        // DOWNLOADED.
                        currentCache.setState(fromUri, CacheState.CANCELLED);
                        if (currentFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.mivorio.dev546104.app960961.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.contains(fromUri)) {
                        currentCache.setState(fromUri, CacheState.ERROR);
                        // A non-empty message is re-broadcast in the FILE extra of an AudioCache
                        // ERROR broadcast. Without a message, broadcastError sends the same action
                        // with an empty FILE.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final AudioCacheService cacheService = AudioCacheService.this;
                            Intent intent1 = new Intent();
                            intent1.setAction("com.mivorio.dev546104.app960961.AudioCache.broadcast.ERROR");
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            intent1.putExtra("com.mivorio.dev546104.app960961.extra.FILE", errorMessage);
                            cacheService.localBroadcastManager.sendBroadcast(intent1);
                        } else {
                            broadcastError();
                        }
                        // Same pending and foreground bookkeeping as for CANCELLED, run after the
                        // error broadcast.
                        if (currentFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. MERGE_AND_DELETE loads, started by mergeAndDelete, fold another
     * file's map into the current cache. Plain loads, started by startLoader, finish switching to
     * the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app960961.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean broadcast = false;
                    // The merge branch ignores the current file's own name and names with no
                    // registered map. In the merge, the loaded map absorbs currentCache, becomes
                    // current, and is registered under currentFileName, so the merged items are
                    // kept and saved under the current name.
                    if (intent.getBooleanExtra("com.mivorio.dev546104.app960961.extra.MERGE_AND_DELETE", false)) {
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap audioCacheMap = getCache(fileName);
                            if (audioCacheMap != null) {
                                if (audioCacheMap != null) {
                                    // update listeners
                                    audioCacheMap.deleteCallback = deleteCallback;
                                    audioCacheMap.statusListener = cacheStatusListener;
                                    // merge the current cache into the loaded one
                                    if (audioCacheMap != currentCache && currentCache != null) {
                                        audioCacheMap.merge(currentCache);
                                    }
                                    currentCache = audioCacheMap;
                                    putCache(currentFileName, currentCache);
                                }
                                // delete the merged cache file
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    final FileDeleteTask.DeleteCallback deleteCallback = new AudioCacheDeleteCallback(AudioCacheService.this, path);
                                    final FileDeleteTask deleteTask = new FileDeleteTask(deleteCallback);
                                    deleteTask.execute(path);
                                }
                                // The name is marked not found even if the delete fails, so
                                // mergeAndDelete will not merge this file again. Its entry in
                                // audioCacheMaps is then dropped.
                                setNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (audioCacheMaps != null) {
                                        audioCacheMaps.remove(fileName);
                                    }
                                }
                                // Stamping the change makes the next saveIfChanged write the
                                // merged map.
                                lastChangeTime = System.currentTimeMillis();
                                broadcast = true;
                            }
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        // fromCache true means the map registered for this name absorbs the blank
                        // or earlier map that was current while it loaded. A LOADED for a name
                        // that is no longer current is not applied.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcast = true;
                        loadingFileName = "";
                    }
                    if (broadcast) {
                        broadcastLoaded(fileName);
                    }
                }
            } else if ("com.mivorio.dev546104.app960961.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.FILENAME");
                // Only a cancel for the file now loading is reported, and it frees loadingFileName
                // for a new load.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev546104.app960961.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.mivorio.dev546104.app960961.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is only recorded, so mergeAndDelete skips that
                // name from then on. No broadcast is sent.
                if (merge) {
                    setNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev546104.app960961.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.mivorio.dev546104.app960961.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped. Errors from a plain load of loadingFileName
                // become an AudioCache ERROR broadcast.
                if (!merge && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Starts {@link AudioCacheSaver} for fileName unless that file is already being saved.
     * @param fileName name of content to save cache for.
     * @param audioCacheMap in-memory cache to save.
     */
    private void startSaver(String fileName, AudioCacheMap audioCacheMap) {
        // Nothing happens for an empty name, a null map, or a name that is already being saved.
        if (fileName != null && fileName.length() > 0 && audioCacheMap != null) {
            // the saver reads the map from memory
            if (!fileName.equals(savingFileName)) {
                final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // The map is registered under the name before the saver starts, because the saver
                // reads it from audioCacheMaps rather than from the intent.
                putCache(fileName, audioCacheMap);
                intent.putExtra("com.mivorio.dev546104.app960961.extra.FILENAME", fileName);
                // Set before the service starts, so a second call for the same name made in the
                // meantime is skipped.
                savingFileName = fileName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts {@link AudioCacheLoader} for fileName unless that file is already loading.
     * @param fileName name of content file to load, without path.
     */
    final void startLoader(String fileName) {
        // Sends FILENAME only, without MERGE_AND_DELETE, so the result takes the plain-load path
        // in AudioCacheLoaderReceiver. The loader is started with startService, not as a
        // foreground service.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev546104.app960961.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Sets the progress of an item.
     *
     * @param from_uri key item is stored by.
     * @param progress progress to show for the item.
     */
    @Override
    public final void setItemProgress(String from_uri, int progress) {
        // These item setters write to currentCache only. After onDestroy has set it to null, they
        // do nothing.
        if (currentCache != null) {
            currentCache.setProgress(from_uri, progress);
        }
    }

    /**
     * Sets the state of an item.
     *
     * @param from_uri key item is stored by.
     * @param state state to set for item.
     */
    @Override
    public final void setItemState(String from_uri, CacheState state) {
        if (currentCache != null) {
            currentCache.setState(from_uri, state);
        }
    }

    /**
     * @param from_uri key item is stored by.
     * @param progress progress to show for the item.
     * @param state set state of item.
     */
    @Override
    public final void setItemProgressState(String from_uri, int progress, CacheState state) {
        if (currentCache != null) {
            currentCache.setProgressAndState(from_uri, progress, state);
        }
    }

    /**
     * Sets the downloaded flag of an item.
     *
     * @param from_uri key item is stored by.
     * @param flag true or false for item.
     */
    @Override
    public final void setItemFlag(String from_uri, boolean flag) {
        if (currentCache != null) {
            currentCache.setDownloaded(from_uri, flag);
        }
    }

    /**
     * ArraySet ignores duplicates, so adding a URI twice still takes one removal to clear it.
     */
    private void addPendingDownload(String from_uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(from_uri);
    }

    /**
     * Safe to call with a null URI or a null set; both give false.
     */
    final boolean isPendingDownload(String from_uri) {
        return pendingDownloads != null && from_uri != null && pendingDownloads.contains(from_uri);
    }

    /**
     *
     * @param fromUri The URI of the file to download.
     * @param overwrite false will skip downloading if the file already exists.
     * @param autoplay true to start playing this on complete.
     * @param autoplayIntent pending intent to send when the download completes.
     * @return true if the file is already cached or was queued to download.
     */
    public final boolean download(String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // A URI already pending returns true without a second intent or a second foreground
        // increment, which keeps foregroundCount matched to end events.
        if (isPendingDownload(fromUri)) { // don't double-queue things
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // file exists already, only replace if overwrite on
            if (overwrite == false && currentCache.isCached(fromUri)) {
                String path = currentCache.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    currentCache.setState(fromUri, CacheState.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        return true;
                }
            }
            // When NetworkPolicy.isAllowed() returns false, the method returns false without
            // changing the item's state.
            if (NetworkPolicy.isAllowed()) {
                currentCache.setState(fromUri, CacheState.QUEUED);
                // Makes sure the cache directory exists before the path is made. The result of
                // mkdirs is not checked.
                new File(currentCache.getDirectory()).mkdirs();
                // The path is made and stored first, and the intent then reads it back through
                // getPath.
                String toPath = currentCache.makePath(fromUri);
                currentCache.setPath(fromUri, toPath);
                final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev546104.app960961.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.mivorio.dev546104.app960961.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY", autoplay);
                // Records which cache file was current at queue time. If the user switches files
                // before the download ends, the result is routed to AudioCacheUpdater.
                intent.putExtra("com.mivorio.dev546104.app960961.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev546104.app960961.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only controls the already-cached check above. The
                // downloader itself is always sent false here.
                intent.putExtra("com.mivorio.dev546104.app960961.extra.OVERWRITE", false);
                // HTML responses are listed as unacceptable, which lets the downloader reject
                // pages served in place of audio.
                ArrayList<String> skipTypes = new ArrayList<String>();
                skipTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev546104.app960961.extra.UNACCEPTABLE_MIME_TYPES", skipTypes);
                // Foreground is entered only when a download is queued, so each rise of
                // foregroundCount has a matching end event.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                // The URI is added to pendingDownloads only after the foreground increment, so
                // both are done once per queued download.
                startService(intent);
                addPendingDownload(fromUri);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * @return pathname to the disk cache directory of the current cache.
     */
    @Override
    public final String getCacheDirectory() {
        // Returns "" once currentCache is null.
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Sends a local broadcast reporting an error.
     */
    final void broadcastError() {
        // The FILE extra is an empty string, which receivers get when no message is available.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app960961.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app960961.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a local broadcast that a file was downloaded.
     * @param url location the file was downloaded from.
     * @param path path of the downloaded file.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app960961.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev546104.app960961.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a local broadcast reporting an error with a message.
     * @param path file the error is about.
     * @param message error message.
     */
    final void broadcastErrorMessage(final String path, final String message) {
        // The first argument goes into the FILE extra. Both callers in this service pass the item
        // URI there, not a file path.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app960961.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app960961.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev546104.app960961.extra.FILE", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app960961.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev546104.app960961.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent after a plain load of the current file and after each merge load.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app960961.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app960961.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Used both for cancelled loads and for cancelled saves, told apart only by FILENAME.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app960961.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app960961.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes fileName the current file, saving the cache of the previous one first.
     * @param fileName file to make current.
     */
    @Override
    public final void selectFile(String fileName) {
        // fileName must be non-null. Choosing the current name does nothing. The first selection,
        // when no name is set yet, adopts the file with fromCache true, so items queued before any
        // file was chosen merge into that file's map. Any other switch saves the previous file
        // first and starts the new one from a blank or registered map.
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    // nothing to do; already cached this file
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(fileName, true);
                    return;
                }
                saveCurrentCache();
            }
            setCurrentFile(fileName, false);
        }
    }

    @Override
    public final boolean downloadFile(final String fromUri) {
        // Same as download with no overwrite, no autoplay and no autoplay intent.
        return download(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(final String fromUri) {
        // Only QUEUED or DOWNLOADING items get a cancel request. The state changes later, when
        // FileDownloader sends its CANCELLED broadcast.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            final CacheState state = currentCache.getState(fromUri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev546104.app960961.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev546104.app960961.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev546104.app960961.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Deletes the disk file of a cached item and marks the item as not downloaded.
     * @param fromUri key of the cached item.
     * @return true if the item is cached and its file is deleted or being deleted, else false.
     */
    @Override
    public final boolean deleteCachedFile(final String fromUri) {
        // Returns true for any cached item that passes the NetworkPolicy check, even when its
        // stored path is empty, in which case nothing changes. The delete of an existing file is
        // asynchronous, and its result arrives through the callback. A file already missing from
        // disk is marked not downloaded and READY at once.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkPolicy.isAllowed()) {
                if (currentCache.isCached(fromUri)) {
                    String path = currentCache.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            final String url = fromUri;
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean delete) {
                                    if (delete) {
                                        // The callback reads the currentCache field when it runs,
                                        // not the map that was current when the delete started.
                                        currentCache.setDownloaded(fromUri, false);
                                        currentCache.setState(fromUri, CacheState.READY);
                                        broadcastDeleted(url, path);
                                    } else {
                                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            currentCache.setDownloaded(fromUri, false);
                            currentCache.setState(fromUri, CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        // Before onCreate this cannot happen, since the field is initialized. After onDestroy an
        // empty item is returned instead of null.
        return CacheItem.empty();
    }


    @Override
    public final boolean hasItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.contains(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (currentCache != null) {
            return currentCache.isCached(fromUri);
        }
        return false;
    }

    @Override
    public final String getItemPath(String fromUri) {
        if (currentCache != null) {
            // Returns "" once currentCache is null.
            return currentCache.getPath(fromUri);
        }
        return "";
    }

    @Override
    public final String getItemTempPath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getTempPath(fromUri);
        }
        return "";
    }

    @Override
    public final void mergeAndDelete(String fileName) {
        // fileName must be non-null. Names marked not found and the current name are skipped. The
        // loader runs with MERGE_AND_DELETE and does not touch loadingFileName, so it can run
        // alongside a plain load, and its result is handled in the merge branch of
        // AudioCacheLoaderReceiver.
        if (fileName.length() > 0 && !isNotFound(this, fileName)) {
            if (!fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev546104.app960961.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev546104.app960961.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Handles results for downloads that finished under another cache file. SAVED runs the bundled
     * autoplay intent and broadcasts DOWNLOADED. For all three results, the pending and foreground
     * bookkeeping runs only when the key is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app960961.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Example: a URI queued by download() while "a" was current, which finished
                    // after the switch to "b". FileDownloaderReceiver left it pending, so this
                    // result ends its foreground share. A key that is not pending only gets the
                    // DOWNLOADED broadcast.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev546104.app960961.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app960961.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results are applied only for the name in savingFileName. Each of the three results frees
     * savingFileName and starts any load that waited in queuedFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app960961.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The stamp is taken when the result arrives. Any change stamped before this
                    // moment, including one made while the saver was still running, therefore
                    // counts as saved.
                    lastSavedTime = System.currentTimeMillis();
                    final AudioCacheService cacheService = AudioCacheService.this;
                    Intent intent1 = new Intent();
                    intent1.setAction("com.mivorio.dev546104.app960961.AudioCache.broadcast.SAVED");
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra("com.mivorio.dev546104.app960961.extra.FILENAME", fileName);
                    cacheService.localBroadcastManager.sendBroadcast(intent1);
                    savingFileName = "";
                    // start a load that waited for the save
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev546104.app960961.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // start a load that waited for the save
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev546104.app960961.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // start a load that waited for the save
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

}
