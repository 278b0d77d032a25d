/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each request records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so static helpers such as isLoading can answer
 * from any context without a service instance. Loaded and expanded playlists are stored in the
 * static currentPlaylist, which later expand and save requests read as their input, so a load or
 * expand must succeed before those have anything to work on. Cancellation arrives on the main
 * thread through onStartCommand or onDestroy and reaches the running job through the volatile
 * loader, expander and cancelled fields.
 */
package com.mivorio.dev546104.app960961;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521433_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.mivorio.dev546104.app960961.Audio521433.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev546104.app960961.Audio521433.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev546104.app960961.Audio521433.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev546104.app960961.Audio521433.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared by request intents and outgoing broadcasts; unlike the action strings they
     * lack the Audio521433 segment, so getActionPrefix() does not match them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app960961.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app960961.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app960961.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app960961.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app960961.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev546104.app960961.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app960961.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String ERROR_ACTION = "com.mivorio.dev546104.app960961.Audio521433.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev546104.app960961.Audio521433.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev546104.app960961.Audio521433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev546104.app960961.Audio521433.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev546104.app960961.Audio521433.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app960961.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev546104.app960961.Audio521433.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name; readStatus turns it back with valueOf.
     */
    private static final String PLAYLIST_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * broadcastError reads this field, so a request must set its failing status before
     * broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance between requests and is shared with other
     * classes through the accessors below.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy change these on the main thread while
     * onHandleIntent uses them on the worker thread. savePlaylist reuses loader, so it may hold a
     * saving loader rather than a loading one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand, so after one cancel every later load or expand
     * handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Matches the start of every action and broadcast action string above, so callers can filter
     * on it.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev546104.app960961.Audio521433.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A maximum age of 0 turns off the age check in loadPlaylist, so the file is used however old
     * its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio521433_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio521433_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio521433_PlaylistManager");
    }

    /**
     * EXPANDING counts as both loading and saving, since an expand request may end by saving its
     * result.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string must be a PlaylistStatus
     * name, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
            String statusStr = prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes to disk before returning, unlike apply(), keeping the stored
                // status in step with the worker thread's progress.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored value stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PLAYLIST_STATUS, newStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Create the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // First, mark that we're trying to cancel the loading or expanding process ...

        // Load:
        if (status != PlaylistStatus.SAVING) // Don't cancel saving ...
            if (loader != null)
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // Expand:
        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();

        super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass null when a restarted service has no intent to redeliver.
        if (intent == null) return;

        final String action = intent.getAction();
        boolean success;
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
            // ^ Default behaviour: do not load the file if it last saved more than 24 hours ago (24 hours = 86400000L milliseconds)
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // A cancel may arrive while loadPlaylist runs; checking afterwards reports a finished
            // but cancelled load as CANCELLED_LOADING instead of broadcasting it as loaded.
            boolean wasCancelled = cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
            if (wasCancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // On null, status is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, or
            // still LOADING when the loader reported an error without a status being set.
            success = playlist != null;
            if (success && playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
            }
            else
                broadcastPlaylistNotLoaded(filename, status);

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // With no current playlist the request ends as ERROR_EXPANDING in the else branch,
            // with neither filename nor id.
            Playlist base = currentPlaylist;
            Playlist playlist = null;
            if (base != null) {
                int defaultResId = 0;
                // All four ids default to 0, which is never a valid resource id, so the request
                // must carry every array id for getStringArray below to succeed.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, defaultResId);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultResId);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defaultResId);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defaultResId);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check; savePlaylist then refuses it and broadcasts
                // ERROR_SAVING after the expansion succeeds.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, base.id);
                    return;
                } else if (base != null) {
                    // Create expanded playlist ...
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so a cancel arriving mid-run can
                        // reach it through expander.cancel().
                        expander = new Playlist.PlaylistExpander(base.id, base.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.description = base.description;
                            playlistExpander.title = base.title;
                            playlistExpander.author = base.author;
                            playlistExpander.link = base.link;
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expand() leaves the expander marked cancelled; checking here
                // drops the built playlist before the success branch.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, base.id);
                    return;
                }

                if (playlist != null)
                {
                    // Order: status first, then AudioService, then the broadcast, which also
                    // stores the result in currentPlaylist, then the optional save of this local
                    // playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist here.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        broadcastPlaylistExpanded(playlist);
                    }

                    if (saveAfterExpanding) {
                        // Save the expanded playlist:
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, base.id);
                }

            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds at this moment; savePlaylist turns a null
            // playlist or a null or empty filename into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // This is actually handled by onStartCommand() - it doesn't get here
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent arrives, so the cancel flags are set while
        // the current job is still running on the worker thread rather than after it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when loading finished without cancel or error and the file is
     * fresh enough; other outcomes return null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Read before loading, so age is measured from when the request started, not when
                // reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasError())
                {
                    return null;
                }
                long ageMillis = now - loader.timestamp;
                // With the 24-hour default, a timestamp 25 hours old gives an age of 90,000,000
                // ms, over 86,400,000, so STALE; a timestamp in the future gives a negative age
                // and is also STALE. A maxAgeMillis of 0 or less skips the check.
                if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before the cancel check in onHandleIntent, so it
                // receives the playlist even when the request then ends as CANCELLED_LOADING.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own status, apart from other I/O failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success broadcasts SAVED; a null playlist, a null or empty filename or an IOException falls
     * through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel arriving now targets this saving loader;
            // onDestroy skips it while status is SAVING, but onStartCommand does not.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and playlist id are added below only when non-null, so receivers must allow for
        // either extra being absent.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            // Assigned before sending, so receivers that call getCurrentPlaylist() see the new
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus status) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status passed in is the one loadPlaylist left, which tells receivers why nothing was
        // loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            // As in broadcastPlaylistLoaded, the expanded playlist becomes the current one before
            // receivers hear of it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent only after loader.save returned without an exception.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

}
