/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * driven by action intents, and reports each outcome as a local broadcast. Each job moves a
 * PlaylistStatus through stages kept both in a volatile field and in private SharedPreferences, so
 * the static isLoading, isSaving and isExpanding checks work without a service instance. A static
 * currentPlaylist links the jobs: LOAD and EXPAND replace it, and EXPAND and SAVE read it. CANCEL
 * is caught in onStartCommand, which marks the running loader and expander cancelled while
 * onHandleIntent is still busy.
 */
package com.mivorio.dev546104.app960961;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521277_PlaylistManager extends IntentService {

    /**
     * Preference file holding only the last status under STATUS_KEY; readStatus and putStatus must
     * use the same name and key.
     */
    private static final String PREFS_NAME = "com.mivorio.dev546104.app960961.Audio521277.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev546104.app960961.Audio521277.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev546104.app960961.Audio521277.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev546104.app960961.Audio521277.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev546104.app960961.Audio521277.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app960961.Audio521277.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev546104.app960961.Audio521277.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app960961.Audio521277.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app960961.Audio521277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app960961.Audio521277.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra names use a different prefix from the action and broadcast names, so getActionPrefix
     * does not cover them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app960961.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev546104.app960961.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app960961.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app960961.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app960961.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app960961.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app960961.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app960961.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * In-memory copy of the stored status, read by broadcastError and onDestroy; change it only
     * through setStatus so both copies stay in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Held in fields rather than locals so onStartCommand and onDestroy can mark a running job
     * cancelled from outside the worker thread; volatile makes the new object visible there.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives this service between commands and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL command and read by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast method relies on it, so none may run before onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // ~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~
    // Constructors
    // ~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~+~

    public Audio521277_PlaylistManager() {
        super("Audio521277_PlaylistManager");
    }


    /**
     * Builds a LOAD intent with a max age of 0; loadPlaylist skips the staleness test when the
     * limit is not positive, so this load accepts a file of any age.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio521277_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
     * or has an error. Status is set to match.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before load starts so a CANCEL arriving mid-read reaches this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taking the time before reading means the time spent in load does not add to the
                // file's age.
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = start - loader.timestamp;
                    // Example: start 10,000,000 and timestamp 9,000,000 give an age of
                    // 1,000,000 ms, which is fresh under a one-day limit. A negative age (a file
                    // time in the future) counts as stale.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Reached ahead of the IOException handler because FileNotFoundException is its
                // subclass; a missing file gives NOT_FOUND and prints no stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last stored by the service, with no service instance needed; UNKNOWN when
     * nothing was stored. A stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String key = STATUS_KEY;
            if (prefs.contains(key)) {
                status = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as both loading and saving, so a status of EXPANDING makes isLoading,
     * isSaving and isExpanding all true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ name, but not the EXTRA_ names or
     * PREFS_NAME.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev546104.app960961.Audio521277.PlaylistManager.";
    }

    /**
     * Writes a playlist through a new PlaylistLoader and reports SAVED or ERROR_SAVING by
     * broadcast. A null playlist or a null or empty filename is rejected before this method sets
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // ERROR_SAVING: no playlist and/or filename to save to
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the loader field; while the status is SAVING, onDestroy does not mark it
        // cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        // Success returns straight after the SAVED broadcast; an IOException falls through to the
        // ERROR_SAVING report below.
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // ERROR_SAVING
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the stored copy together; broadcastError reads the field, so call this
     * before broadcasting an error.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the caller sends
                // its broadcast and readStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process get it.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must allow
     * for either being absent; EXTRA_STATUS is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled; otherwise a loader is
        // flagged only while it is pending or running.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first so isLoading is true for the whole job, including the early
            // filename error.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default limit of one day, 1000 × 60 × 60 × 24 = 86,400,000 ms, used only when the
            // intent has no max-age extra; newLoadIntent always supplies 0.
            long maxAgeMillis = 1000L * 60L * 60L * 24L;
            maxAgeMillis  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked only after loadPlaylist returns. A cancelled loader or a
            // cancelled expander also leads here.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast so a receiver calling
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
            } else {
                // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING from
                // loadPlaylist, or still LOADING when the loader ended with an error without
                // throwing.
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            }
        } else if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a playlist already in currentPlaylist, from an earlier LOAD or from
            // setCurrentPlaylist.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                String id = playlist.id;
                // All four resource ids must be supplied; the default 0 is not a valid resource
                // id, and getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfter = false;
                // A null filename passes this test and may turn saving on, in which case
                // savePlaylist rejects it with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist newPlaylist = null;
                if (cancelled || playlist == null) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Assigned to the field before expand runs so a CANCEL can reach it
                        // through expander.cancel().
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander starts from the current playlist's description, artwork,
                            // author and link.
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            newPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    // Saving overwrites EXPANDED, so after a save the stored status ends as SAVED
                    // or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
        } else if(ACTION_SAVE.equals(action)) {
            // SAVING is stored before savePlaylist checks its inputs, so a rejected save records
            // SAVING and then ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            Playlist playlist = currentPlaylist;
            savePlaylist(playlist, filename);
        } else if(ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before onHandleIntent for every command
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy, so setting
            // these flags here reaches a job already under way.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service after flagging the jobs; onDestroy then repeats the cancel
                // checks on the loader and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
