/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step goes through setStatus, which keeps
 * the status both in a volatile field and in a private SharedPreferences file, so the static
 * status checks can read it through any ContextWrapper. A loaded or expanded playlist is kept in
 * the static currentPlaylist, which later EXPAND and SAVE requests read. CANCEL is acted on in
 * onStartCommand on the calling thread, where it can flag a loader or expander that is already
 * working.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio521423_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "com.mivorio.dev546104.app960961.Audio521423.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.mivorio.dev546104.app960961.Audio521423.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app960961.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    /**
     * One day in milliseconds (24*60*60*1000 = 86,400,000), used only when a LOAD intent carries
     * no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = (long)24*60*60*1000;

    /**
     * Static so it outlives each service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Holds the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send
     * its name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * which is why these fields are volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio521423_PlaylistManager() {
        super("Audio521423_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, instead of
     * applying the one-day default used when the extra is absent.
     */
    static Intent buildLoadIntent(final Context context, final String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio521423_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns the playlist only when the load finished without a cancel or error and is within the
     * age limit. Otherwise it returns null with the status at STALE, NOT_FOUND or ERROR_LOADING,
     * or still at LOADING for a cancelled or failed loader.
     */
    private Playlist loadPlaylist(final String aFilename, final long maxAgeMillisecs) {
        Playlist result = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // Taken before load, so the time spent loading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                loader.load(Audio521423_PlaylistManager.this,aFilename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    final long age = now - loader.timestamp;
                    // Example: maxAge 86,400,000, timestamp 1,000 and now 90,000,000 give an age
                    // of 89,999,000, which exceeds the limit, so the status becomes STALE and null
                    // is returned. A negative age, with the timestamp after now, is also stale
                    // unless maxAge is 0 or less.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        result = loader.getPlaylist(Audio521423_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads the value saved by writeStatus, and gives UNKNOWN when nothing has been saved yet; it
     * needs no running service because the state lives in SharedPreferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            if (settings.contains(KEY_STATUS))
                result = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast carrying the filename if there is one.
     */
    private void savePlaylist(final Playlist playlistToSave, final String playlistFilename) {
        if (playlistToSave == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The saver goes into the same loader field, so a CANCEL during a save reaches it;
            // onDestroy leaves it alone only because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(Audio521423_PlaylistManager.this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(playlistFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename, null);
                }
            }
        }
    }

    /**
     * Every status change is persisted through writeStatus, so readStatus in other components sees
     * the new value.
     */
    private void setStatus(final PlaylistStatus aStatus) {
        status = aStatus;
        writeStatus(KEY_STATUS, aStatus);
    }

    private void broadcastSaved(final String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the enum name so that readStatus can turn it back with valueOf; commit writes before
     * returning, on the worker thread that calls setStatus.
     */
    private void writeStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
           final  SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name plus whichever of filename and playlist id is non-null, so
     * receivers can tell which request failed and in what state.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME,filename);
        if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they answer from the last state written, even
     * when no service instance exists.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return(readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus ps = readStatus(context);
        return(ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus ps = readStatus(context);
        return(ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(Audio521423_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // If the file is loading, stop the load
        if (status != PlaylistStatus.SAVING) {
            // The loader is marked cancelled only while it is still pending or running, and only
            // outside a save, so a save in progress is left alone.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expander that is still pending or running is cancelled whatever the status.
        if (expander!=null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means DEFAULT_MAX_AGE; buildLoadIntent always sends 0, which
                // means no age limit.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist result = loadPlaylist(playlistFilename, maxAge);
                    // Cancellation wins over any result: even a loaded playlist is dropped and
                    // reported as CANCELLED_LOADING when the flag or either worker was cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (result != null) {
                            // Broadcast the success result
                            if (result != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = result;
                                broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // Reached for STALE, NOT_FOUND, ERROR_LOADING, or a loader error that
                            // left the status at LOADING; the status name tells receivers which.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion always works on the static currentPlaylist, so a LOAD or
                // setCurrentPlaylist must come first; without one the request fails with
                // ERROR_EXPANDING and an error broadcast carrying no id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist input = currentPlaylist;
                if (input != null ) {
                    String sourcePlaylistID = input.id;
                    Playlist result = null;
                    // Each resource id defaults to 0 when its extra is absent; the four string
                    // arrays are passed to expand together.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so with the flag set savePlaylist still
                    // runs and then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked once before the work starts; a cancel that arrives during expand is
                    // caught through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,input.id);
                        return;
                    } else if (input != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(input.id, input.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // The expanded playlist takes its id, title and metadata from the
                                // source playlist.
                                expander.description = input.description;
                                expander.artwork = input.artwork;
                                expander.author = input.author;
                                expander.link = input.link;
                                result = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistID);
                    } else {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, before currentPlaylist is
                            // replaced by the result.
                            AudioService.onPlaylistExpanded(result);
                            if (result != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = result;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs only after the EXPANDED broadcast, so receivers see
                            // EXPANDED before SAVED or ERROR_SAVING.
                            if (save) savePlaylist(result, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistID);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, and with no current playlist or no filename it
                // reports ERROR_SAVING instead.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued for
     * onHandleIntent, which is why CANCEL can reach work that is already running. The CANCEL
     * intent is still passed on to super, and it later reaches onHandleIntent, where it does
     * nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Flag the loader for cancellation
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null) expander.cancel();

                // stopSelf asks the system to stop the service, which leads to onDestroy and its
                // own cancel checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
