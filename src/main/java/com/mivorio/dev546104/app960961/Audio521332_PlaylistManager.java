/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome through local broadcasts. It also stores its progress as an enum name in private shared
 * preferences, which other components read through getStatus and the isX helpers. onHandleIntent
 * dispatches on the action: load goes through loadPlaylist, expand turns four string-array
 * resources into a PlaylistExpander seeded from currentPlaylist, and save goes through
 * savePlaylist. The resulting playlist is kept in the static currentPlaylist, because broadcasts
 * carry only its id. A cancel arrives on the main thread in onStartCommand and sets volatile
 * fields that the worker checks after each long step.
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

public class Audio521332_PlaylistManager extends IntentService
{
	/**
	 * Prefix for action and broadcast names, exposed through getPrefix; extras use the separate
	 * EXTRA_PREFIX.
	 */
	private static final String PREFIX = "com.mivorio.dev546104.app960961.Audio521332.PlaylistManager.";

	// Name of the shared preferences holding the current status
	private static final String PREFS_NAME = "com.mivorio.dev546104.app960961.Audio521332.PlaylistManager";
	/**
	 * Key under which setStatus stores the PlaylistStatus name, read back by getStatus through
	 * valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";

	// Prefix used by the extras of Intents and Broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app960961.PlaylistManager.";
	
    // Actions performed
    private static final String ACTION_LOAD   = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE   = PREFIX + "action.SAVE";

    // Status extra sent with broadcasts
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
    // Broadcast events which can occur
    private static final String BROADCAST_ERROR              = PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED    = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED  = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED     = PREFIX + "broadcast.PLAYLIST_SAVED";
    
    // Extras for either Intents or Broadcasts
    private static final String EXTRA_FILENAME               = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID           = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID          = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty;
     * later expand and save intents and getPlaylist callers all read it from here.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Mirrors the stored preference. onDestroy reads it, and every broadcast that sends
     * EXTRA_STATUS copies it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields rather than locals so a cancel on the main thread can reach the worker object
     * that is running.
     */
    private volatile Playlist.PlaylistLoader  playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    public Audio521332_PlaylistManager()
    {
        super("Audio521332_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained before any intent is handled, so every send in the broadcast helpers has a
        // manager; broadcasts stay inside this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Cancel is handled here rather than in onHandleIntent because intents are processed one
    	// at a time; a queued cancel would only run after the load or expand it was meant to stop.
    	// The loader is stopped by setting its state, and the expander through cancel().
    	if( intent != null && ACTION_CANCEL.equals(intent.getAction()) )
        {
        	cancelled = true;
            if( playlistLoader != null )
            {
            	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if( playlistExpander != null )
            {
            	playlistExpander.cancel();
            }
            // The cancel intent is still passed to super below and queued, but the ACTION_CANCEL
            // branch of onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
    	// While status is SAVING, playlistLoader is the loader that savePlaylist created to write
    	// the file, so it is left running. Otherwise a pending or running load is cancelled.
    	if( status != PlaylistStatus.SAVING &&
            playlistLoader != null && 
    		( playlistLoader.isPending() || playlistLoader.isRunning() ) )
    	{
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if( playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning() ) )
    	{
    		playlistExpander.cancel();
    	}
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if( intent != null )
        {
            final String action = intent.getAction();
            if( ACTION_LOAD.equals(action) )
            {
                // Written before any work so that isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename    = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 86400000 ms, which is 24 hours. createLoadIntent
                // passes 0, which turns the age check in loadPlaylist off.
                final long maxAgeMillis  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if( filename != null && !"".equals(filename) )
                {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // Any one of the three flags counts as cancelled, and a playlist that loadPlaylist
                // did return is then discarded.
                if( cancelled || 
                	(playlistLoader    != null && playlistLoader.isCancelled()   ) || 
                	(playlistExpander != null && playlistExpander.isCancelled() ) )
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // A null playlist means loadPlaylist gave up. The NOT_LOADED broadcast carries
                // whatever status it left behind, such as STALE or NOT_FOUND.
                if ( playlist != null )
                {
                	sendSuccessfulLoadedBroadcast(filename, playlist);
                }
                else
                {
                	sendNotLoadedBroadcast(filename);
                }
            }
            else if( ACTION_EXPAND.equals(action) )
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Each id defaults to 0. getStringArray throws Resources.NotFoundException for an
                // id that does not exist, so callers must supply all four.
                final int playlistFilesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int playlistTitlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                final int playlistTrackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean savePlaylist  = false;
                // A null filename passes this test. With the save flag set, savePlaylist then
                // receives null and reports ERROR_SAVING.
                if( !"".equals(filename) && 
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) )
                {
                	savePlaylist = true;
                }
                // Expanding needs a playlist already set by a load or by setPlaylist.
                Playlist playlist = currentPlaylist;
                if( playlist == null )
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                // Captured before expanding so the error broadcasts below can name the playlist.
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                if( !cancelled )
                {
                	final Resources r = getResources();
                	if( r != null )
                	{
	                    // Stored in the field before expand runs, so onStartCommand or onDestroy
	                    // can cancel it while it is still running.
	                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	                    if( playlistExpander != null )
	                    {
	                        final String[] files        = r.getStringArray(playlistFilesResId);
	                        final String[] titles       = r.getStringArray(playlistTitlesResId);
	                        final String[] descriptions = r.getStringArray(playlistDescriptionsResId);
	                        final String[] trackTypes   = r.getStringArray(playlistTrackTypesResId);
	                        // Local copy of the volatile field, so every call below uses the same
	                        // object.
	                        final Playlist.PlaylistExpander expander = playlistExpander;
	                        // The constructor takes only the id and title, so the remaining
	                        // metadata is copied over by hand.
	                        expander.description = playlist.description;
	                        expander.artwork     = playlist.artwork;
	                        expander.author      = playlist.author;
	                        expander.link        = playlist.link;
	                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	                    }
                	}
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                // Checked after expanding. A cancel that arrives after this point no longer stops
                // the result.
                if( playlistExpander != null && playlistExpander.isCancelled() )
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                // expandedPlaylist stays null when getResources returned null. On success,
                // AudioService is told first, then the broadcast sets currentPlaylist, and only
                // then is the file saved.
                if( expandedPlaylist != null )
                {
                	setStatus(PlaylistStatus.EXPANDED);
                	AudioService.onPlaylistExpanded(expandedPlaylist);
                    sendSuccessfulExpandedBroadcast(expandedPlaylist);
                    if( savePlaylist )
                    {
                    	savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            }
            else if( ACTION_SAVE.equals(action) )
            {
                // The playlist saved comes from the last load, expand or setPlaylist call. If none
                // has happened, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if( ACTION_CANCEL.equals(action) )
            {
            	// Do nothing - this has already been actioned in onStartCommand
            }
        }
    }
    
    public static String getPrefix()
    {
        return PREFIX;
    }
    
    /**
     * Static and takes a context, so callers can read the last stored status even when the service
     * is not running. It returns UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper c)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if( prefs != null && prefs.contains(PREF_STATUS) )
    	{
            status   = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    static Playlist getPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void setPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(final ContextWrapper c)
    {
    	boolean loading = false;
    	final PlaylistStatus status = getStatus(c);
    	if( status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING )
    		loading = true;
    	return loading;
    }

    static boolean isExpanding(final ContextWrapper c)
    {
    	boolean loading = false;
    	final PlaylistStatus status = getStatus(c);
    	if( status == PlaylistStatus.EXPANDING )
    		loading = true;
    	return loading;
    }

    /**
     * Returns true for SAVING and also for EXPANDING.
     */
    static boolean isSaving(final ContextWrapper c)
    {
    	boolean saving = false;
    	final PlaylistStatus status = getStatus(c);
    	if( status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING )
    		saving = true;
    	return saving;
    }

    /**
     * Builds an explicit intent for startService. A null or empty filename makes onHandleIntent
     * report ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio521332_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 value means don't check age of playlist
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null if playlist could not be loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
    	Playlist playlist = null;
        // Stored in the field so that a cancel or onDestroy can stop the load.
        playlistLoader = new Playlist.PlaylistLoader();
        if( playlistLoader != null )
        {
            try
            {
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if( playlistLoader.isCancelled() || playlistLoader.hasError() )
                {
                	return playlist;
                }
                // For example, a timestamp 90000 ms before now with maxAgeMillis 60000 gives age
                // 90000 > 60000, so the result is STALE. A timestamp in the future makes age
                // negative, which is also treated as STALE.
                long age = now - playlistLoader.timestamp;
                if( maxAgeMillis > 0 )
                {
                	if( age < 0 || age > maxAgeMillis )
                	{
                		setStatus(PlaylistStatus.STALE);
                		return playlist;
                	}
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch( FileNotFoundException e )
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch( IOException e )
            {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
    	// any file.
    	if( playlist == null || filename == null || "".equals(filename) )
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		sendErrorBroadcast(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// Replaces any loader left from loading. Because status is now SAVING, onDestroy will not
    	// cancel this loader.
    	playlistLoader = new Playlist.PlaylistLoader(playlist);
    	
        if( playlistLoader != null )
        {
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            }
            catch(IOException e)
            {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }
    
    /**
     * Updates the field and the stored preference together, so getStatus and the broadcasts agree.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(final String key, final PlaylistStatus status)
    {
    	final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if( prefs != null )
        {
        	SharedPreferences.Editor editor = prefs.edit();
        	if( editor != null )
        	{
            	editor.putString(key, status.name());
            	// commit writes synchronously, so the status is stored before any broadcast that
            	// follows is sent.
            	editor.commit();
            }
        }
    }

    private void sendNotLoadedBroadcast(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendSuccessfulLoadedBroadcast(String filename, Playlist playlist)
    {
    	if( playlist != null )
    	{
    	    Intent intent = new Intent();
    	    intent.setAction(BROADCAST_PLAYLIST_LOADED);
    	    intent.addCategory(Intent.CATEGORY_DEFAULT);
    	    // Set before the broadcast so receivers can call getPlaylist. The broadcast
    	    // only carries the id.
    	    currentPlaylist = playlist;
    	    intent.putExtra(EXTRA_FILENAME, filename);
    	    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	    broadcastManager.sendBroadcast(intent);
    	}
    }

    private void sendSuccessfulExpandedBroadcast(Playlist playlist)
    {
    	if( playlist != null )
    	{
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As for the loaded broadcast, currentPlaylist is set first so that receivers can call
            // getPlaylist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
    	}
    }

    private void sendSavedBroadcast(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // The filename and id are added only when non-null, so receivers see the extra missing
        // rather than set to null.
        if( filename != null )
        	intent.putExtra(EXTRA_FILENAME, filename);
        if( playlistId != null )
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

}
