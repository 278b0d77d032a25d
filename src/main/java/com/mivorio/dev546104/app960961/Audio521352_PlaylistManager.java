/*
 * Runs playlist loading, expansion and saving as queued background work and reports each outcome
 * through local broadcasts that carry the filename, the playlist id or the current status.
 * onHandleIntent chooses the work from the intent's action. Load reads a file through
 * Playlist.PlaylistLoader. Expand builds a new playlist from the current one plus four
 * string-array resources through Playlist.PlaylistExpander. Save writes a playlist back through a
 * loader. The static currentPlaylist is the shared result: expand and save read it, and load and
 * expand replace it. Every status change is also committed to SharedPreferences so static helpers
 * can query it, and cancel requests act in onStartCommand by flagging the running loader or
 * expander.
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

public class Audio521352_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.mivorio.dev546104.app960961.Audio521352.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev546104.app960961.Audio521352.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app960961.PlaylistManager.extra.";
    private static final String PREF_STATUS = "STATUS";
    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * Static, so it outlives each service instance, which stops once its queue is empty; load and
     * expand replace it, expand and save read it, and setPlaylist lets other code set it directly.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read in onHandleIntent on the worker
     * thread, hence volatile; nothing resets it, so once set it holds for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status; setStatus keeps it in step with the stored preference,
     * and the error and not-loaded broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    public Audio521352_PlaylistManager() {
        super("Audio521352_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which disables the staleness check in
     * loadPlaylist, so a saved copy is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio521352_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails, is missing or is too
     * old; on success it also sets FRESH and hands the playlist to AudioService. The loader is
     * kept in the field so onStartCommand and onDestroy can cancel it mid-load.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // The clock is read before load runs, and the age is this reading minus the
                // timestamp the loader reports.
                long loadCompletedMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns without setting a status, so the status stays
                // LOADING unless the caller changes it.
                if (loader.isCancelled() || loader.hasError()) {
                    return null;
                }
                long ageInMilliSecs = loadCompletedMilliSecs - loader.timestamp;
                // Example: with a max age of 5000, a reading of 10000 and a stored timestamp of
                // 4000 give an age of 6000, which is STALE; a timestamp later than the reading
                // gives a negative age, also STALE. A max age of 0 or less skips the check.
                if (maxAgeMilliSecs > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the committed status, so callers without the service instance can query it; when the
     * key is absent the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null
                && pref.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setPlaylist(final Playlist newPlaylist) {
        Audio521352_PlaylistManager.currentPlaylist = newPlaylist;
    }

    /**
     * Writes the playlist through a loader that wraps it and broadcasts PLAYLIST_SAVED with the
     * filename. A null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING and an ERROR broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist savePlaylistInstance, final String filename) {
        if (savePlaylistInstance != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(savePlaylistInstance);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the shared error tail below for the failure paths only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Both copies change together: the field feeds this instance's broadcasts and the preference
     * feeds readStatus.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio521352_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio521352_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String status, final PlaylistStatus value) {
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(status, value.name());
                // commit writes synchronously, so a readStatus right after setStatus sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Each identifier is added only when it is non-null, so an ERROR broadcast may lack
     * EXTRA_FILENAME, EXTRA_PLAYLIST_ID or both; the status sent is whatever setStatus last
     * stored.
     */
    private void broadcastError(final String fileNameOrNull, final String playlistIdOrNull) {
        Intent intent = new Intent();
        intent.setAction(Audio521352_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio521352_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileNameOrNull != null) {
            intent.putExtra(EXTRA_FILENAME, fileNameOrNull);
        }
        if (playlistIdOrNull != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistIdOrNull);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status rather than the field, so they reflect the last
     * setStatus of any instance, and the value remains after the service stops.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so those methods depend on onCreate having run
        // first.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader is left alone so a write in progress is not marked
        // cancelled; the expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so load, expand and save
     * never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents that omit the extra fall back to this default max age; createLoadIntent
                // always supplies 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null
                        && !"".equals(filename)) {
                    final Playlist playlistInstance = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancel seen by this instance, including one left on an expander from an
                    // earlier intent, turns the result into CANCELLED_LOADING, even when a
                    // playlist was returned.
                    if (cancelled
                            || ((loader != null)
                            && loader.isCancelled())
                            || ((expander != null)
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlistInstance != null) {
                            if (playlistInstance != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Audio521352_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so receivers calling getPlaylist
                                // get the new playlist.
                                currentPlaylist = playlistInstance;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistInstance.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null result without a cancel covers STALE, NOT_FOUND,
                            // ERROR_LOADING and a loader error, the last still carrying status
                            // LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio521352_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(Audio521352_PlaylistManager.EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A missing or empty filename fails at once, before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a concurrent setPlaylist cannot swap the source while
                // it is being expanded.
                Playlist playlistInstance = currentPlaylist;
                if (playlistInstance == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistInstance.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                boolean savePlaylist = false;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string forces the save flag off; a null filename still lets the
                // flag through, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist savePlaylistInstance = null;
                // Cancel is checked once before the expander is built; a cancel that arrives later
                // is caught through expander.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistInstance.id);
                    return;
                } else if (playlistInstance != null) {
                    Resources appResources = getResources();
                    if (appResources != null) {
                        // Stored in the field before expansion so onStartCommand and onDestroy can
                        // cancel it while expand runs; metadata not passed to the constructor is
                        // copied across below.
                        expander = new Playlist.PlaylistExpander(playlistInstance.id, playlistInstance.title);
                        if (expander != null) {
                            String[] filesResArray = appResources.getStringArray(filesResId);
                            String[] titlesResArray = appResources.getStringArray(titlesResId);
                            String[] descriptionsResArray = appResources.getStringArray(descriptionsResId);
                            String[] trackTypesResArray = appResources.getStringArray(trackTypesResId);
                            expander.artwork = playlistInstance.artwork;
                            expander.description = playlistInstance.description;
                            expander.author = playlistInstance.author;
                            expander.link = playlistInstance.link;
                            // The four arrays are looked up by the resource ids from the extras
                            // and passed to expand in the same order; build yields the playlist
                            // that replaces the current one.
                            savePlaylistInstance = expander.expand(filesResArray, titlesResArray, descriptionsResArray, trackTypesResArray).build();
                        }
                    }
                }
                PlaylistStatus statusToBroadcast = null;
                // A cancel raised during expansion takes precedence over a built result, which is
                // then discarded.
                if (expander != null) {
                    if (expander.isCancelled()) {
                        statusToBroadcast = PlaylistStatus.CANCELLED_EXPANDING;
                    }
                }
                if (statusToBroadcast != null) {
                    setStatus(statusToBroadcast);
                    broadcastError(null, playlistId);
                } else {
                    if (savePlaylistInstance != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service, currentPlaylist and the broadcast all use the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(savePlaylistInstance);
                        if (savePlaylistInstance != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio521352_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = savePlaylistInstance;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, savePlaylistInstance.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs inline on this worker thread after the EXPANDED broadcast,
                        // and its SAVING, then SAVED or ERROR_SAVING status replaces EXPANDED.
                        if (savePlaylist) {
                            savePlaylist(savePlaylistInstance, intent.getStringExtra(EXTRA_FILENAME));
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null currentPlaylist or a
                // missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlistInstance = currentPlaylist;
                savePlaylist(playlistInstance, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL acts while another intent
     * is still being processed rather than waiting its turn.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service however many intents were started,
                // and onDestroy then cancels whatever is still pending or running; the CANCEL
                // intent itself still goes to super.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
