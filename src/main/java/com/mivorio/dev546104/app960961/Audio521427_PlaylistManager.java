/*
 * Runs playlist loading, expansion and saving on a background service and reports each outcome to
 * the rest of the app as a local broadcast. Intents are handled one at a time on the IntentService
 * worker thread by onHandleIntent, which dispatches on the action to loadPlaylist, expandPlaylist
 * or savePlaylist. A CANCEL intent is caught earlier in onStartCommand on the main thread, where
 * it sets the cancelled flag, cancels the current loader or expander and stops the service. Every
 * step records its status both in a field and in SharedPreferences, so static queries such as
 * isLoading can read it from any context. The playlist last loaded or expanded sits in a static
 * field shared across service instances, and EXPAND and SAVE operate on it, so they report an
 * error unless a LOAD succeeded earlier in the same process.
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

public class Audio521427_PlaylistManager extends IntentService {

    /**
     * IntentService needs a public no-argument constructor; the name passed to super names its
     * worker thread.
     */
    public Audio521427_PlaylistManager() {
        super("Audio521427_PlaylistManager");
    }

    /**
     * Builds an explicit intent aimed at this service with the LOAD action and the file name; it
     * always puts a max age of 0, so the one-day default in onHandleIntent applies only to LOAD
     * intents built elsewhere without that extra.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(
                "com.mivorio.dev546104.app960961.Audio521427.PlaylistManager.action.LOAD",
                null,
                context,
                com.mivorio.dev546104.app960961.Audio521427_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", filename);
        // 0 * 86400000 is 0, and loadPlaylist checks staleness only when the max age is above 0,
        // so a file loaded through this intent is accepted whatever its timestamp.
        final long maxAge = 0 * 86400000l;
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so any later LOAD or EXPAND handled by the
     * same instance is also reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Returns the playlist only when the load finished without cancellation or error and the file
     * is not stale; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
     * with status left at LOADING when the loader stopped on cancellation or error. The loader is
     * kept in a field so a CANCEL or onDestroy can mark it cancelled mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before loading, so the file's age is measured from when the
                // load started.
                final long currentDateMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError())  // just check in case the load stopped quickly
                {
                    final long ageMillisecs = currentDateMillisecs - loader.timestamp;
                    // With maxAge 86400000 and a file timestamp 90000000 ms before now, age
                    // 90000000 exceeds maxAge and the file is stale; a negative age (timestamp in
                    // the future) is also stale, and maxAge 0 turns the check off.
                    final boolean stale = (maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs));
                    if (stale)
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent sends
                        // the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is an IOException, so this catch must stay before the
                // general one for a missing file to be reported as NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Succeeds only with a non-null playlist, a non-empty file name and a save that throws no
     * IOException; any other case ends in ERROR_SAVING and an ERROR broadcast, which omits the
     * file name when it is null. The loader field is replaced by a saving loader, which a CANCEL
     * would mark cancelled but onDestroy leaves alone.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean success = false;

        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                	loader.save(this, filename);
                    {
                        setStatus(PlaylistStatus.SAVED);
                        sendPlaylistSaved(filename);
                        success = true;
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        if (!success)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    /**
     * Created in onCreate; every broadcast helper uses it, and Android calls onCreate before any
     * intent reaches this service.
     */
    private LocalBroadcastManager localBroadcast;

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Static, so it outlives each service instance; LOAD and EXPAND write it, while EXPAND and
     * SAVE read it.
     */
    static private Playlist loadedPlaylist;

    /**
     * The worker thread can still be inside a load or expansion when the service is destroyed, for
     * example after stopSelf from a CANCEL, so a pending or running loader is marked cancelled and
     * a pending or running expander is cancelled.
     */
    @Override
    public void onDestroy()
    {
        // A loader doing a save is not touched while the status is SAVING.
        if (status != PlaylistStatus.SAVING)    //TODO try and get save to be cancelable too
        {
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev546104.app960961.Audio521427.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is set first so isLoading callers see it for the whole load, including
                // the empty-file-name path that ends in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME");
                // One day in milliseconds, used only when the intent carries no max-age extra.
                final long defaultMaxAge = 86400000L;
                final long maxAge = intent.getLongExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAge);
                if ((filename != null) && (!"".equals(filename)))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns; the expander is checked
                    // too because one left over from an earlier EXPAND in this instance stays in
                    // the field.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
                    {
                        // only report the result when neither the service nor the loader or expander was cancelled
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev546104.app960961.Audio521427.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before broadcasting because the broadcast
                                // carries only the file name and ID, and receivers fetch the
                                // playlist through getLoadedPlaylist.
                                setLoadedPlaylist(playlist);
                                broadcastIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", filename);  //TODO do we really need this?  Also see whether we can just use the one loaded when needed?
                                broadcastIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                // Broadcasts the Intent to receivers in this app.
                                localBroadcast.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // A null playlist without cancellation gets its cause from the status
                            // extra, such as STALE, NOT_FOUND or ERROR_LOADING.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev546104.app960961.Audio521427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.STATUS", status.name());  //TODO do we really need this?
                            broadcastIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", filename);     //TODO do we really need this?
                            // Broadcasts the Intent to receivers in this app.
                            localBroadcast.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // A cancelled load sends ERROR with status CANCELLED_LOADING, even if the
                        // playlist loaded successfully first.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            }
            else if ("com.mivorio.dev546104.app960961.Audio521427.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist kept from an earlier LOAD or EXPAND, not one
                // named in the intent.
                Playlist playlist = getLoadedPlaylist();
                if (playlist != null)
                {
                    // The ID is captured up front so error broadcasts can name the playlist
                    // whatever expansion returns.
                    String playlistID = playlist.id;
                    // Each ID defaults to 0 and expandPlaylist passes all four straight to
                    // getStringArray, so callers must supply every array.
                    final int filesResourceID = intent.getIntExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceID = intent.getIntExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceID = intent.getIntExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int tracktypesResourceID = intent.getIntExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a file name that is not the empty string; a
                    // null name passes this test and then makes savePlaylist report ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    final Playlist expandedPlaylist;
                    // Checked before expanding so a CANCEL that arrived earlier skips the work
                    // entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        expandedPlaylist = expandPlaylist(
                                              playlist,
                                              filesResourceID,
                                              titlesResourceID,
                                              descriptionsResourceID,
                                              tracktypesResourceID
                                             );
                    }
                    // A cancellation during expansion takes priority over any result the expander
                    // produced.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistID);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // the service is updated before the expanded message is broadcast
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev546104.app960961.Audio521427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE or
                            // EXPAND works on the expanded version.
                            setLoadedPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            // Broadcasts the Intent to receivers in this app.
                            localBroadcast.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast and sets its own statuses, so
                        // the status ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistID);
                    }
                }
                else
                {
                    // No playlist has been loaded in this process, so the ERROR broadcast carries
                    // neither file name nor playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            }
            else if ("com.mivorio.dev546104.app960961.Audio521427.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is held; when none is, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.mivorio.dev546104.app960961.Audio521427.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Package-visible so other classes can set the playlist that EXPAND and SAVE act on.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Builds a new playlist from four parallel string arrays in resources, carrying over the
     * source's ID, title, repeat mode, shuffle mode, artwork and link. The expander is kept in a
     * field so CANCEL or onDestroy can cancel it while it runs. Returns null when the playlist or
     * resources are null.
     */
    private Playlist expandPlaylist(
                                              Playlist playlist,
                                              int filesResourceID,
                                              int titlesResourceID,
                                              int descriptionsResourceID,
                                              int tracktypesResourceID
                                             )
    {
        Playlist expanded = null;

        if (playlist != null)
        {
            final Resources resources = getResources();
            if (resources != null)
            {
                // The expander starts with the ID and title. The lines below copy repeat mode,
                // shuffle mode, artwork and link, so the expanded playlist keeps
                // its modes and metadata.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (expander != null)
                {
                    String[] mFiles = resources.getStringArray(filesResourceID);
                    String[] mTitles = resources.getStringArray(titlesResourceID);
                    String[] mDescriptions = resources.getStringArray(descriptionsResourceID);
                    String[] mTracktypes = resources.getStringArray(tracktypesResourceID);
                    expander.repeatMode = playlist.repeatMode;
                    expander.artwork = playlist.artwork;
                    expander.shuffleMode = playlist.shuffleMode;
                    expander.link = playlist.link;
                    expanded = expander.expand(mFiles, mTitles, mDescriptions, mTracktypes).build();
                }
            }
        }

        return expanded;
    }

    /**
     * The status extra is read from the field, so callers call setStatus before this; the file
     * name and playlist ID are added only when non-null.
     */
    private void sendError(String filename, String playlistID)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev546104.app960961.Audio521427.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null)
        {
            broadcastIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        // Broadcasts the Intent to receivers in this app.
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the persisted status rather than the field, so any component can call it without a
     * service instance; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev546104.app960961.Audio521427.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Runs on the main thread before the intent is queued for the worker, so a CANCEL takes effect
     * while a long load or expansion is still running. The CANCEL intent still goes to super and
     * reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app960961.Audio521427.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;    //TODO should we put this back or not, check for consequences?
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field and the stored copy are always updated together, so getStatus and the ERROR
     * broadcasts agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev546104.app960961.Audio521427.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call from another component sees the
                // new value once this returns.
                editor.commit();
            }
        }
    }

    private void sendPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev546104.app960961.Audio521427.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", filename);
        // Broadcasts the Intent to receivers in this app.
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * All action and broadcast action strings in this class start with this prefix; the extra keys
     * do not.
     */
    static public String getActionPrefix()
    {
        return "com.mivorio.dev546104.app960961.Audio521427.PlaylistManager.";
    }

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		// True for EXPANDING as well as LOADING.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        // True for EXPANDING as well as SAVING.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
}
