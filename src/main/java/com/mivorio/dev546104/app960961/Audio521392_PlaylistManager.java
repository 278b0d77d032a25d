/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a new playlist from the shared one plus four
 * string-array resources, and SAVE writes the shared playlist to a file. Each step sets a
 * PlaylistStatus, which is kept in a volatile field and also persisted to SharedPreferences so
 * static helpers can read it. Each outcome is announced through LocalBroadcastManager. The static
 * sharedPlaylist links the steps, so EXPAND and SAVE need a prior successful LOAD or a call to
 * setSharedPlaylist. Cancel intents are handled on the main thread in onStartCommand, which sets
 * flags and cancels the current loader or expander; the worker checks these after each step.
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

public class Audio521392_PlaylistManager extends IntentService
{	
	private static final String PACKAGE_NAME = "com.mivorio.dev546104.app960961";
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio521392.PlaylistManager.";
	/**
	 * Preferences file that holds the persisted status under STATUS, so getStatus can read it from
	 * a static context.
	 */
	private static final String PREFS_NAME = PACKAGE_NAME + ".Audio521392.PlaylistManager";
	
	// Actions
	
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Private, so only this class can build a cancel intent; onStartCommand acts on it as soon as
	 * it arrives.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Statuses
	
	private static final String STATUS = "STATUS";
	
	// Parameters
	
	private static final String PARAM_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
	
	static final String EXTRA_FILENAME = PARAM_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = PARAM_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Resource ids of the four string arrays used by EXPAND; an absent extra reads as 0.
	 */
	static final String EXTRA_FILES_RES_ID = PARAM_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = PARAM_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = PARAM_PREFIX + "TRACK_TYPES_RES_ID";
		
	/**
	 * Maximum playlist age for LOAD; zero or a negative value turns the staleness check off, and
	 * an absent extra means 24 hours.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = PARAM_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Ignored when the filename extra is an empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name() in NOT_LOADED and ERROR broadcasts.
     */
    static final String EXTRA_STATUS = PARAM_PREFIX + "STATUS";
    
    // Broadcasts
    
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Status values
	
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Broadcasting
	
	private LocalBroadcastManager broadcaster; 
	
	// Cancellation
	
	private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistStore;
	
	/**
	 * Static, so it outlives a single service instance; LOAD, EXPAND and setSharedPlaylist write
	 * it, and EXPAND and SAVE read it.
	 */
	private static Playlist sharedPlaylist;
	
	public Audio521392_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio521392_PlaylistManager");
	}
    
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio521392_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero turns off the age check in loadPlaylist, which applies it only when
		// playlistMaxAge > 0, so a playlist of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0 * 60 * 60 * 1000));
		return intent;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must be set before any broadcast; onCreate always runs before the first intent is
		// delivered.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{		
		if (intent != null)
		{
			final String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, so the cancel can reach
			// a job that is already running on the worker.
			if (ACTION_CANCEL.equals(action))
			{
				// Never reset to false, so once a cancel has arrived, every later LOAD or EXPAND
				// handled by this instance reports cancellation.
				cancelled = true;
				if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				
				// Stopping the service leads to onDestroy, which cancels anything still pending or
				// running.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued by super; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{		
		// A store that is saving is allowed to finish; a loading store is cancelled. The expander
		// is cancelled in both cases.
		if (status != PlaylistStatus.SAVING)
		{			
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
			{
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}			
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Returns null for a stale, missing, cancelled or failed load. A cancel or a loader-reported
	 * error leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long playlistMaxAge)
	{
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				// Captured before the load, so the time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasError())
				{
					long playlistAge = now - playlistStore.timestamp;
					// Example: max age 86,400,000 (24 h) and a timestamp 25 h old give an age of
					// 90,000,000, which is STALE; a timestamp in the future gives a negative age
					// and is also STALE.
					if (playlistMaxAge > 0 && (playlistAge < 0 || playlistAge > playlistMaxAge))
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Load the playlist
						playlist = playlistStore.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			// AudioService gets the playlist before onHandleIntent sends the LOADED
		    			// broadcast.
		    			AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				playlist = null;
    			// FileNotFoundException is a subclass of IOException, so it must be caught first
    			// to report NOT_FOUND instead of ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				playlist = null;
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
    
    /**
     * Returns UNKNOWN when no status has been stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
       	
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{		
			if (prefs.contains(STATUS))
			{
				final String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
   }
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING plus
	 * an error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		boolean savedOK = false;
		
		if (playlistToSave != null && (filename != null && !"".equals(filename)))
		{
			// SAVING is set before playlistStore is replaced, so an onDestroy that runs meanwhile
			// leaves this store alone.
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistStore != null)
			{
				try
				{
					playlistStore.save(this, filename);
					savedOK = true;
        		}
        		catch (IOException e)
				{
					e.printStackTrace();
        		}
        	}
        }

        if (savedOK)
        {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
        }
        else
        {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
        }
	}

	/**
	 * Invoked on the worker thread, so intents are processed one at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long playlistMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			Playlist playlist = null;
	  	    if (filename != null && !"".equals(filename))
	  	    {
	  	    	playlist = loadPlaylist(filename, playlistMaxAge);

		  	    // Any of the three cancellation signals outranks a loaded playlist and is reported
		  	    // as CANCELLED_LOADING.
		  	    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}			
				else if (playlist != null)
				{
		  	    	if (playlist != null)
		  	    	{
		  	    		final Intent sentIntent = new Intent();
		  	    		sentIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		  	    		sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
		  	    		
		  	    		// Save it
		  	    		sharedPlaylist = playlist;
		  	    		
		  	    		// Pass along the filename and playlist id
		  	    		sentIntent.putExtra(EXTRA_FILENAME, filename);
		  	    		// Receivers get only the filename and id; the playlist itself is read
		  	    		// through getSharedPlaylist.
		  	    		sentIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		  	    		broadcaster.sendBroadcast(sentIntent);
		  	    	}
				}
				else
				{
		  	    	final Intent sentIntent = new Intent();
		  	    	sentIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		  	    	sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
		  	    	
		  	    	// Status is STALE, NOT_FOUND or ERROR_LOADING here, or still LOADING when the
		  	    	// loader reported an error without throwing.
		  	    	sentIntent.putExtra(EXTRA_STATUS, status.name());
		  	    	sentIntent.putExtra(EXTRA_FILENAME, filename);
			  	        	    		
		  	    	broadcaster.sendBroadcast(sentIntent);
				}
	  	    }
	  	    else
	  	    {
	  	    	// A null or empty filename is reported as a load error without touching the store.
	  	    	setStatus(PlaylistStatus.ERROR_LOADING);
	  	    	broadcastError(filename, null);
	  	    }
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist result = null;
			
			// Reads the static field once, so the rest of the expansion works on one playlist even
			// if setSharedPlaylist runs meanwhile.
			final Playlist playlistToExpand = sharedPlaylist;
			String playlistId = null; 			
			if (playlistToExpand != null)
			{
				playlistId = playlistToExpand.id;
				// All four ids must name existing string arrays; getStringArray throws
				// Resources.NotFoundException for an id such as 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns saving off; a null filename with the flag set still
				// reaches savePlaylist, which ends in ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Checked before any work, so a cancel that arrived earlier returns without
				// building an expander.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);	
					return;
				}				
				else if (playlistToExpand != null )
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						// Stored in the field before expand runs, so onStartCommand or onDestroy
						// can cancel it mid-expansion.
						playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if (playlistExpander != null)
						{
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// The expanded playlist keeps the source's author, artwork,
							// description and link.
							playlistExpander.author = playlistToExpand.author;  
				    		playlistExpander.artwork = playlistToExpand.artwork;
				    		playlistExpander.description = playlistToExpand.description;
				    		playlistExpander.link  = playlistToExpand.link;
				    		
				    		result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();							
						}
					}								
				}

				// A cancel during expansion outranks any result that expand still produced.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}	
				else if (result != null)
				{
					// EXPANDED is set before any save, so receivers see EXPANDED first; the status
					// then ends as SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService, sharedPlaylist and the broadcast all get the expanded result.
					AudioService.onPlaylistExpanded(result);
					
					if (result != null)
					{
			  	    	final Intent sentIntent = new Intent();
			  	    	sentIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			  	    	sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
			  	    	
			  	    	// Save it
			  	    	sharedPlaylist = result;
			  	    		
			  	    	// Pass along the playlist id
		   	    		sentIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
			  	    		
			  	    	broadcaster.sendBroadcast(sentIntent);
					}
					
					if (saveAfterExpanding)
					{
						savePlaylist(result, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				// No shared playlist is available yet, so the error broadcast has neither a
				// filename nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// SAVING is set here even when savePlaylist then rejects the inputs and sets
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{				
			// Cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * The field feeds the broadcasts, and the persisted copy feeds getStatus and the is...
	 * helpers.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
        status = newStatus;
        persistStatus(STATUS, newStatus);
	}
	
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True while a LOAD or EXPAND is in progress, judged only by the last persisted status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private void persistStatus(String prefKey, PlaylistStatus newStatus)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(prefKey, newStatus.name());
				// commit() writes synchronously, so the status is stored before the worker takes
				// its next step.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent sentIntent = new Intent();
		sentIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		sentIntent.putExtra(EXTRA_FILENAME, filename);
        
		broadcaster.sendBroadcast(sentIntent);	
	}
	
	/**
	 * Sends the current status, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent sentIntent = new Intent();
		sentIntent.setAction(BROADCAST_ERROR);
		sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
       
        // Add the playlist status so the other components know what is going on
		sentIntent.putExtra(EXTRA_STATUS, status.name());

		// This could be null if e.g. a cancellation occurs before we have a playlist
		if (filename != null)
			sentIntent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			sentIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        
		broadcaster.sendBroadcast(sentIntent);	
	}
}
