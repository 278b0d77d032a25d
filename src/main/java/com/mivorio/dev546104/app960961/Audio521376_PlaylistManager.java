/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status string persisted in private
 * shared preferences. A LOAD reads a file through a Playlist.PlaylistLoader, rejects it as stale
 * when it is older than the requested age, and stores the result in the static current playlist.
 * An EXPAND builds a new playlist from four string-array resources on top of that current playlist
 * and may then save it, while a SAVE writes the current playlist to a file. The static helpers let
 * other components read the persisted status and the current playlist without binding. A CANCEL is
 * caught in onStartCommand on the main thread and flags the running loader and expander through
 * volatile fields, so the worker sees the change. EXPAND and SAVE rely on a current playlist set
 * earlier by a LOAD or by setCurrentPlaylist.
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

public class Audio521376_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds the persisted status; getStatus reads it back, so the status
     * outlives this service instance and is visible to callers outside it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev546104.app960961.Audio521376.PlaylistManager";

    /**
     * Single key under which setStatus writes the enum name of every status change.
     */
    private static final String PLAYLIST_STATUS_KEY = "STATUS";

    /**
     * The four request actions; onHandleIntent dispatches LOAD, EXPAND and SAVE, and CANCEL is
     * acted on earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev546104.app960961.Audio521376.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.mivorio.dev546104.app960961.Audio521376.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.mivorio.dev546104.app960961.Audio521376.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.mivorio.dev546104.app960961.Audio521376.PlaylistManager.action.CANCEL";

    /**
     * Results are sent through LocalBroadcastManager, so only receivers in this process that
     * registered with it get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app960961.Audio521376.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app960961.Audio521376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app960961.Audio521376.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app960961.Audio521376.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = "com.mivorio.dev546104.app960961.Audio521376.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a prefix without the Audio521376 part, so unlike the action and broadcast
     * names they do not start with getActionPrefix().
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
     * Max age used when a LOAD intent carries no max-age extra; createLoadIntent always passes 0
     * instead.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so the send helpers can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Replaced on each expand so onStartCommand and onDestroy can cancel the one in progress.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Replaced on each load and each save, so a cancel targets whichever of the two is current.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * In-memory copy of the last status, used for the status extra in broadcasts; getStatus reads
     * the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance; written by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it parses the enum name that
     * persistStatus wrote.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PLAYLIST_STATUS_KEY)) {
                playlistStatus = PlaylistStatus.valueOf(
                        preferences.getString(PLAYLIST_STATUS_KEY,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio521376_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so a LOADING value left by an instance that ended mid-load stays
     * until the next setStatus call.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness test, so any file read without error is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio521376_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Each ACTION_ and BROADCAST_ string in this class starts with this prefix, so a receiver can
     * match them by prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev546104.app960961.Audio521376.PlaylistManager.";
    }

    /**
     * EXPANDING counts here because an expand with the save flag ends in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a playlist only in the fresh case, which also sets FRESH and notifies AudioService;
     * stale, missing, unreadable, cancelled and failed loads return null. If the loader ends
     * cancelled or with an error but throws nothing, no status is set here, so it stays LOADING as
     * onHandleIntent set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the load.
                // For example, a timestamp 2 hours old with a max age of 86,400,000 is fresh. A
                // negative age, meaning a timestamp in the future, counts as stale.
                long currentTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long ageMillisecs = currentTimeMillisecs
                            - loader.timestamp;
                    // A max age of 0 or less turns the age check off entirely.
                    if (maxAgeMillisecs > 0
                            && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously on the worker thread, so the status is stored before the
     * broadcast that follows it is sent.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, a null or empty filename and an IOException all end in ERROR_SAVING and an
     * error broadcast; success sets SAVED and broadcasts the filename. The loader field is
     * replaced with one wrapping the playlist, but onDestroy leaves it alone while the status is
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Audio521376_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Carries the current status name, so receivers tell a cancel from a failure by the status
     * extra; filename and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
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

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each status change goes through here, so the in-memory field and the preferences stay in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PLAYLIST_STATUS_KEY, status);
    }

    /**
     * The name given to IntentService is used for its worker thread.
     */
    public Audio521376_PlaylistManager() {
        super("Audio521376_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While saving, the loader is left untouched so the save is not marked cancelled; a running or
     * pending expander is cancelled in any state.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a SAVE queued after a
     * LOAD sees the playlist that LOAD stored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true even for a request that then fails.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; intents from createLoadIntent always
                // carry 0.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Only broadcast the result if neither the service nor the
                    // loader or expander has been cancelled
                    if (!cancelled &&
                        (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                        // A null playlist reaches the else branch with status STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported an error
                        // without throwing.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistBroadcastIntent = new Intent();
                                playlistBroadcastIntent
                                        .setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistBroadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only after the cancel checks
                                // pass, although loadPlaylist has already notified AudioService.
                                currentPlaylist = playlist;
                                playlistBroadcastIntent.putExtra(
                                        EXTRA_FILENAME, filename);
                                playlistBroadcastIntent.putExtra(
                                        EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager
                                        .sendBroadcast(playlistBroadcastIntent);
                            }
                        } else {
                            Intent playlistBroadcastIntent = new Intent();
                            playlistBroadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistBroadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            playlistBroadcastIntent.putExtra(EXTRA_STATUS,
                                    status.name());
                            playlistBroadcastIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                            broadcastManager
                                    .sendBroadcast(playlistBroadcastIntent);
                        }
                    } else {
                        // A cancel that lands during the load ends here, even when the load itself
                        // succeeded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy of the static field, so a setCurrentPlaylist call on another thread
                // cannot swap it mid-expansion.
                Playlist currentPlaylist = Audio521376_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save happens only when the flag is true and the filename is not empty; a
                    // null filename passes this test and later fails in savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Checks the service flag before building; a cancel that arrives after this
                    // point is caught through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes id and title in its constructor, and the lines
                            // below copy description, artwork, author and link, so the expanded
                            // playlist keeps them.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.artwork = currentPlaylist.artwork;
                                expander.author = currentPlaylist.author;
                                expander.link = currentPlaylist.link;
                                expandedPlaylist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander may have been cancelled while it was running
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            // EXPANDED is set and AudioService notified before the broadcast, and
                            // the static playlist is replaced so a later SAVE writes the expanded
                            // version.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent playlistBroadcastIntent = new Intent();
                                playlistBroadcastIntent
                                        .setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playlistBroadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                Audio521376_PlaylistManager.currentPlaylist = expandedPlaylist;
                                playlistBroadcastIntent.putExtra(
                                        EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager
                                        .sendBroadcast(playlistBroadcastIntent);
                            }
                            // The save runs inline on the same worker thread, and its SAVING,
                            // SAVED or ERROR_SAVING status overwrites EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // Without a current playlist the error broadcast carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever the static playlist holds; a null playlist or filename
                // leads to ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(
                        Audio521376_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a long
     * load or expand is still running instead of waiting its turn. The loader is cancelled by
     * writing its state field directly, the expander through cancel(). The super call still queues
     * the CANCEL intent, which onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
