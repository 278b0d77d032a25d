/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file through a PlaylistLoader, EXPAND builds a fuller playlist from string-array
 * resources with a PlaylistExpander, and SAVE writes the current playlist to a file. Results go
 * out as local broadcasts whose actions start with getActionPrefix(). A loaded or expanded
 * playlist is kept in a static field that later EXPAND and SAVE intents read. Every step writes
 * its PlaylistStatus both to a field and to SharedPreferences, so static helpers can query
 * progress with only a context. CANCEL is handled on the main thread in onStartCommand by setting
 * volatile flags that the worker checks after each step.
 */
package com.mivorio.dev546104.app960961;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev546104.app960961.Playlist.PlaylistExpander;
import com.mivorio.dev546104.app960961.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521418_PlaylistManager extends IntentService {
    //////////////////////////////////////////////////////////////////////
    ////////////////////////////// CONSTS ////////////////////////////////
    //////////////////////////////////////////////////////////////////////

    /////////////////////////////////////
    // ACTIONS
    /////////////////////////////////////
    @SuppressWarnings("UnusedDeclaration")
    public static final String ACTION_EXPAND = "action.EXPAND";
    /**
     * Action suffixes: intents must use getActionPrefix() plus one of these, because
     * onHandleIntent and onStartCommand compare against the prefixed form.
     */
    static final String ACTION_LOAD = "action.LOAD";
    static final String ACTION_SAVE = "action.SAVE";
    static final String ACTION_CANCEL = "action.CANCEL";

    /////////////////////////////////////
    // BROADCAST ACTIONS
    /////////////////////////////////////
    @SuppressWarnings("UnusedDeclaration")
    public static final String BROADCAST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast suffixes, also sent with getActionPrefix() prepended and CATEGORY_DEFAULT added.
     */
    static final String BROADCAST_LOADED = "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_SAVED = "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "broadcast.ERROR";

    /////////////////////////////////////
    // EXTRAS
    /////////////////////////////////////
    @SuppressWarnings("UnusedDeclaration")
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app960961.PlaylistManager.extra.PLAYLIST_ID";
    @SuppressWarnings("UnusedDeclaration")
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app960961.PlaylistManager.extra.FILES_RES_ID";
    @SuppressWarnings("UnusedDeclaration")
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app960961.PlaylistManager.extra.TITLES_RES_ID";
    @SuppressWarnings("UnusedDeclaration")
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app960961.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    @SuppressWarnings("UnusedDeclaration")
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app960961.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME";
    /**
     * Carries PlaylistStatus.name() on NOT_LOADED and ERROR broadcasts, so receivers can tell
     * which step failed.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev546104.app960961.PlaylistManager.extra.STATUS";
    /**
     * Maximum accepted age of a saved playlist in milliseconds; a value of 0 or less turns off the
     * staleness check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app960961.PlaylistManager.extra.MAX_AGE_MILLISECS";
    @SuppressWarnings("UnusedDeclaration")
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app960961.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //////////////////////////////////////////////////////////////////////
    //////////////////////// PRIVATE MEMBERS /////////////////////////////
    //////////////////////////////////////////////////////////////////////
    private LocalBroadcastManager broadcastManager;
    /**
     * Loader of the latest load or save. It is volatile because onStartCommand and onDestroy, on
     * the main thread, mark it cancelled while the worker may still be using it.
     */
    private volatile PlaylistLoader playlistStore;
    /**
     * Static so the playlist outlives a single service instance; LOAD and EXPAND set it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status set; broadcasts read this field, while getStatus reads the
     * persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset, so once set it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Volatile for the same reason as playlistStore: the main thread can cancel it while expand
     * runs on the worker.
     */
    private volatile PlaylistExpander playlistExpander;

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts are local, so only receivers registered with LocalBroadcastManager in this
        // process see them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a load that is pending or running is marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isRunning() || playlistStore.isPending()) {
                    playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    public Audio521418_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audio521418_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // return immediately if we"re not passed an intent
        if (intent == null) {
            return;
        }

        /////////////////////////////////////////////////////////////////////
        /////////////////////////////////////////////////////////////////////
        /////////////////////////////////////////////////////////////////////
        final String action = intent.getAction();
        // Actions are compared with the prefix included, so an unprefixed action matches no branch
        // and is ignored.
        if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default max age is 86,400,000 ms, which is 24 hours; createLoadIntent overrides
            // it with 0, which accepts a file of any age.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            Playlist result = null;

            // try to load the playlist from file
            if ((filename == null) || "".equals(filename)) {
                // A null or empty filename fails at once with ERROR_LOADING and an error broadcast
                // that has no playlist id.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                result = loadPlaylist(filename, maxAge);
            }

            // if we were canceled, do nothing else
            if (cancelled ||
                    (((playlistStore != null) && playlistStore.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled()))) {
                // Cancellation takes priority over a successful load. A returned playlist is
                // dropped and never made current if CANCEL arrived, or if this instance's loader
                // or an earlier expander was cancelled.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Broadcast
            // Broadcast the result
            if (result != null) {
                // Broadcast that we loaded successfully
                if (result != null) {
                    final Intent intentToTransmit = new Intent();
                    intentToTransmit.setAction(getActionPrefix() + BROADCAST_LOADED);
                    intentToTransmit.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast is sent, so receivers that
                    // call getCurrentPlaylist see it.
                    setCurrentPlaylist(result);
                    intentToTransmit.putExtra(EXTRA_FILENAME, filename);
                    intentToTransmit.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(intentToTransmit);
                }
            } else {
                // Broadcast that we didn"t load
                final Intent intentToTransmit = new Intent();
                intentToTransmit.setAction(getActionPrefix() + BROADCAST_NOT_LOADED);
                intentToTransmit.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is whatever loadPlaylist left, for example STALE when the file is
                // older than maxAge or NOT_FOUND when it does not exist.
                intentToTransmit.putExtra(EXTRA_STATUS, status.name());
                intentToTransmit.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intentToTransmit);
            }
        }
        /////////////////////////////////////////////////////////////////////
        /////////////////////////////////////////////////////////////////////
        /////////////////////////////////////////////////////////////////////
        else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // expand playlist
            final Playlist sourcePlaylist = getCurrentPlaylist();
            // Expansion only works on a playlist already loaded or expanded in this process;
            // without one it fails with ERROR_EXPANDING.
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // parse args
            final String playlistId = sourcePlaylist.id;
            // All four array ids are required: a missing extra defaults to 0, which
            // Resources.getStringArray rejects with a NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a filename other than an empty string. A null
            // filename still passes this check, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist expandedPlaylist = null;

            // report if we were cancelled
            if (cancelled) {
                // A CANCEL received earlier in this service's life stops the expansion before any
                // resources are read.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            }
            // source playlist is required
            else if (sourcePlaylist != null) {
                // get resources and expand playlist
                final Resources resources = getResources();
                if (resources != null) {
                    playlistExpander = createPlaylistExpander(
                            sourcePlaylist.id, sourcePlaylist.title);
                    if (playlistExpander != null) {
                        // extract track info
                        final String[] filenames = resources.getStringArray(
                                filesResId);
                        final String[] titles = resources.getStringArray(
                                titlesResId);
                        final String[] descriptions = resources.getStringArray(
                                descsResId);
                        final String[] trackTypes = resources.getStringArray(
                                trackTypesResId);
                        // Description, author, link and artwork are copied from the source
                        // playlist onto the expander before expand and build run.
                        setupPlaylistExpander(
                                playlistExpander, sourcePlaylist);

                        // get the result
                        final Playlist result = playlistExpander.expand(
                                filenames,
                                titles,
                                descriptions,
                                trackTypes
                        ).build();

                        expandedPlaylist = result;
                    }
                }
            }

            // abort on cancel
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                // The expander is checked after expand returns, because onStartCommand or
                // onDestroy can cancel it from the main thread while it runs.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // abort on error
            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // update status
            setStatus(PlaylistStatus.EXPANDED);
            // notify the audio service
            AudioService.onPlaylistExpanded(expandedPlaylist);

            // Broadcast
            // Broadcast the result
            if (expandedPlaylist != null) {
                // Broadcast that we expanded successfully
                if (expandedPlaylist != null) {
                    // AudioService is notified before the expanded playlist replaces the current
                    // one and before the EXPANDED broadcast, which carries only the playlist id.
                    final Intent intentToTransmit = new Intent();
                    intentToTransmit.setAction(getActionPrefix() + BROADCAST_EXPANDED);
                    intentToTransmit.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expandedPlaylist);
                    intentToTransmit.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(intentToTransmit);
                }
            }

            // save playlist, if desired
            if (saveAfterExpanding) {
                // Saving runs after the EXPANDED broadcast on the same worker thread, so the
                // status moves on to SAVING and then to SAVED or ERROR_SAVING.
                savePlaylist(expandedPlaylist, filename);
            }
        }
        /////////////////////////////////////////////////////////////////////
        /////////////////////////////////////////////////////////////////////
        /////////////////////////////////////////////////////////////////////
        else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
            // SAVE writes whatever playlist is current; if there is none, savePlaylist fails with
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), filename);
        }
        /////////////////////////////////////////////////////////////////////
        /////////////////////////////////////////////////////////////////////
        /////////////////////////////////////////////////////////////////////
        else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
            // cancellation for this one happens in onStartCommand
        }
    }

    public static String getActionPrefix() {
        // Shared prefix for every action this service accepts and broadcasts; receivers must
        // register for the prefixed names.
        return "com.mivorio.dev546104.app960961.Audio521418.PlaylistManager.";
    }

    /**
     * These checks read the persisted status, so they work from any component that has no
     * reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(getActionPrefix() + ACTION_LOAD,
                null,
                context,
                Audio521418_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so any saved file is accepted whatever its
        // timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        final String prefsName = "com.mivorio.dev546104.app960961.Audio521418.PlaylistManager";
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName, MODE_PRIVATE);
        final String key = "STATUS";
        // storeStatus writes enum names under the key STATUS, so valueOf turns them back into
        // constants; if there are no preferences or no key, the result is UNKNOWN.
        return ((prefs != null) ?
                (prefs.contains(key) ? PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()))
                        : defaultStatus) : defaultStatus
        );
    }

    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        // The field and the preference are updated together so that broadcasts from this instance
        // and getStatus callers agree.
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        String prefsName = "com.mivorio.dev546104.app960961.Audio521418.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        playlistStore = new PlaylistLoader();
        if (playlistStore == null) {
            return null;
        }

        Playlist result = null;
        try {
            // The time is taken before loading, so the time spent loading is not counted in the
            // file's age.
            final long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            // A cancelled load or one with an error returns null without setting a new status.
            if (playlistStore.isCancelled() || playlistStore.hasError()) {
                // return nothing on cancel
            } else {
                // Example: a timestamp of 1,000 with now at 90,000,000 gives an age of 89,999,000,
                // which is above the 86,400,000 default, so the file is STALE. A timestamp later
                // than now gives a negative age and is also STALE.
                final long age = now - playlistStore.timestamp;
                if ((maxAgeMilliseconds > 0) &&
                        ((age < 0) || (age > maxAgeMilliseconds))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only a fresh playlist is returned. AudioService hears of it here, before
                    // onHandleIntent checks for cancellation.
                    result = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException catch because FileNotFoundException is a
            // subclass; a missing file becomes NOT_FOUND and other I/O failures become
            // ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    private void setupPlaylistExpander(
            PlaylistExpander expander, Playlist sourcePlaylist) {
        expander.description = sourcePlaylist.description;
        expander.author = sourcePlaylist.author;
        expander.link = sourcePlaylist.link;
        expander.artwork = sourcePlaylist.artwork;
    }

    private PlaylistExpander createPlaylistExpander(String playlistId, String playlistName) {
        return new PlaylistExpander(playlistId, playlistName);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // abort if there's no filename or playlist to save
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            // A null playlist, a null filename or an empty filename each fail with ERROR_SAVING
            // before any loader is created.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // save
        setStatus(PlaylistStatus.SAVING);
        // Saving replaces playlistStore, so a later CANCEL acts on this saving loader rather than
        // an earlier loading one.
        playlistStore = new PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // The SAVED broadcast carries only the filename, not the status.
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intentToTransmit = new Intent();
        intentToTransmit.setAction(getActionPrefix() + BROADCAST_SAVED);
        intentToTransmit.addCategory(Intent.CATEGORY_DEFAULT);
        intentToTransmit.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intentToTransmit);
    }

    /**
     * Error broadcasts always carry the current status name, which tells receivers which step
     * failed or was cancelled; the filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intentToTransmit = new Intent();
        intentToTransmit.setAction(getActionPrefix() + BROADCAST_ERROR);
        intentToTransmit.addCategory(Intent.CATEGORY_DEFAULT);
        intentToTransmit.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentToTransmit.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentToTransmit.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentToTransmit);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf asks the system to destroy the service, after which onDestroy runs.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent's CANCEL branch does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
