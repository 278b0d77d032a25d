/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result with a local broadcast. Every stage is written as a PlaylistStatus both
 * to a field and to private shared preferences, so the static isLoading, isSaving and isExpanding
 * helpers can answer from any context. A successfully loaded or expanded playlist is stored in a
 * static field shared with other classes. Expand and save work on that field, so a load or
 * setCurrentPlaylist must come first. CANCEL intents are handled in onStartCommand on the calling
 * thread: they set a flag and cancel the running loader or expander, and the worker checks for
 * cancellation after each stage.
 */
package com.mivorio.dev546104.app960961;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521361_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives this service instance and is shared through getCurrentPlaylist and
	 * setCurrentPlaylist. It is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;	
	/**
	 * Volatile because it is written on the worker thread and read by onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	/**
	 * Kept in a field so that onStartCommand and onDestroy on the main thread can cancel the
	 * loader the worker is using.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;	
	/**
	 * Only ever set to true, by a CANCEL intent. Once set, later load and expand requests handled
	 * by this instance end as cancelled.
	 */
	private volatile boolean cancelled;	
	private LocalBroadcastManager broadcastManager;
	
	public Audio521361_PlaylistManager() {		
		super("Audio521361_PlaylistManager");			
	}
	
	/**
	 * The max age of 0 means loadPlaylist accepts a saved playlist of any age. The one-day default
	 * in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio521361_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}	
	
	/**
	 * Returns the playlist only if it loads and is young enough; otherwise it returns null. STALE,
	 * NOT_FOUND or ERROR_LOADING are recorded as the status, but a loader that is cancelled or
	 * reports an error leaves the caller's LOADING status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {			
			return playlist;
		}
		
		try {			
			// The clock is read before loading, so the age is measured from when the request
			// started.
			long curDateMillis = System.currentTimeMillis();

			playlistLoader.load(this, filename);

			if (playlistLoader.isCancelled() || playlistLoader.hasError()) {				
				return playlist;
			}			
			
			// Check how old the playlist is
			long ageMillis = curDateMillis - playlistLoader.timestamp;
			
			// A max age of 0 or less accepts any age. Example: with a max age of 86,400,000 ms and
			// a file saved 7,200,000 ms ago, the playlist is FRESH. A timestamp in the future
			// gives a negative age, which counts as STALE.
			if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
 			} else {
				setStatus(PlaylistStatus.STALE);
			}
			
		} catch (FileNotFoundException e) {
			// No saved playlist file
			setStatus(PlaylistStatus.NOT_FOUND);	
		} catch (IOException e) {
			// Some other problem occurred
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);	
		}

		return playlist;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works while no service
	 * instance exists, and returns UNKNOWN if nothing was saved. The stored string must match a
	 * PlaylistStatus constant, because valueOf throws otherwise; setStatus only ever stores name()
	 * values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev546104.app960961.Audio521361.PlaylistManager", Context.MODE_PRIVATE);
		if (settings == null) {
			return status;
		}
		
		if (settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
		
	}
	
	/**
	 * The same prefix builds both action names and broadcast names.
	 */
	static public String getActionPrefix() { 
		return "com.mivorio.dev546104.app960961.Audio521361.PlaylistManager."; 
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
	 * without touching the loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}	
	
	/**
	 * Keeps the field and the preference in step, so readStatus and the broadcasts report the same
	 * stage.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPreference("STATUS", status);
	}	
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatusPreference(String key, PlaylistStatus newStatus) {

		SharedPreferences settings = getSharedPreferences("com.mivorio.dev546104.app960961.Audio521361.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {

				editor.putString(key, newStatus.name());

				// commit writes synchronously, which is acceptable here because the handler paths
				// run on the worker thread.
				editor.commit();
			}
		}
	}		
	
	/**
	 * The current status name is included so receivers can tell which stage failed. Filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename,  String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);				
		broadcastIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}		
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}	
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}		
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving here.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any onHandleIntent call; every broadcast helper depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
 	}
	
    @Override
    public void onDestroy() {
    	
		//When saving, do not want to cancel it
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
        super.onDestroy();
    }	

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME");
			// One day is the default only when the extra is missing; createLoadIntent always sends
			// 0.
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			
			Playlist playlist = null;
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				playlist = loadPlaylist(filename, maxAgeMillis);
			}
			
			// Even if have obtained a playlist, don't process it if loading was cancelled
			if (cancelled || 
					((playlistLoader != null) && playlistLoader.isCancelled()) || 
					((playlistExpander != null) && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}				
			
			if (playlist != null) {				
	
				if (playlist != null) {
					// Broadcast that the playlist has been loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
					// Set before sending so that receivers calling getCurrentPlaylist see the new
					// playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}				
				
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);				
				// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
				// loader reported an error.
				broadcastIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}	
			
		} else
			
		if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			
			Playlist newPlaylist = currentPlaylist; //save, it may be set to null by another class
			if (newPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Captured early so the cancellation and error broadcasts can name the playlist after
			// expansion.
			String playlistId = newPlaylist.id;
			
			// The caller must supply all four array resource ids. 0 is not a valid resource id,
			// and getStringArray throws Resources.NotFoundException for it.
			int idsResId = intent.getIntExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILES_RES_ID", 0);
			int namesResId = intent.getIntExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesResId = intent.getIntExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME");	
			// A null filename passes this test ("".equals(null) is false). With the flag set,
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename) &&
					intent.getBooleanExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, newPlaylist.id);
				return;
			} else {
			
			Resources resources = (newPlaylist == null) ? null : getResources();
			if (resources != null) {

				// The expander copies the current playlist's metadata, then builds a new playlist
				// from the four parallel resource arrays.
				playlistExpander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.title);
				if (playlistExpander != null) {
					
					String[] ids = resources.getStringArray(idsResId);
					String[] names = resources.getStringArray(namesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] types = resources.getStringArray(typesResId);

					playlistExpander.description = newPlaylist.description;
					playlistExpander.artwork = newPlaylist.artwork;
					playlistExpander.author = newPlaylist.author;
					playlistExpander.link = newPlaylist.link;
					
					playlist = playlistExpander
							.expand(ids, names, descriptions, types).build();
				}
			}
			}
			
			// Stop if expanding was cancelled
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
	
			if (playlist != null) {
				
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is told before the broadcast and before the optional save.
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null) {
					// Broadcast that the playlist has been expanded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}				
				
				if (saveAfterExpanding) {
					//savePlaylist will broadcast the error if it fails
					savePlaylist(playlist, filename);		
				}		
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else
			
			
		if ((getActionPrefix() + "action.SAVE").equals(action)) {
			// Saves whatever currentPlaylist holds at this moment. If it is null, savePlaylist
			// turns the status into ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			//savePlaylist will broadcast the error if it fails
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME"));
		} else
			
			
		if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Do nothing, onStartCommand will have been called already.
		}	
		
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent joins the worker queue, so a CANCEL can act on
		// a job that is already in progress.
		String action = (intent == null) ? null : intent.getAction();
		if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			
			cancelled = true;
			
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
		}

		// The CANCEL intent is still handed to super and queued, where onHandleIntent treats it as
		// a no-op.
		return super.onStartCommand(intent, flags, startId);
	}	


}
