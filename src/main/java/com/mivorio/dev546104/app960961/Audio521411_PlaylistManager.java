/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the working playlist in a static field that the static accessors and later requests
 * share. Each request first records a status in a volatile field and in SharedPreferences, so the
 * static is* helpers can read progress from another context. It then replies with a local
 * broadcast whose extras carry the filename, the playlist id or the status name. EXPAND works on
 * whatever LOAD or setCurrentPlaylist last stored, and can chain a save of its result. A CANCEL
 * intent is acted on in onStartCommand on the main thread, where it flags the running loader or
 * expander instead of waiting in the queue.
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

public class Audio521411_PlaylistManager
		extends IntentService
{
	/**
	 * Static, so a playlist loaded by one request stays the input to a later EXPAND or SAVE for as
	 * long as the process lives, even across service instances.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread; the persisted copy is what the static readers see.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate, so every broadcast method relies on onCreate having run first.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Volatile so onStartCommand and onDestroy, on the main thread, see the loader the worker
	 * created most recently and can mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent and never cleared in this instance, so any later LOAD or EXPAND on
	 * the same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	public Audio521411_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio521411" + "_PlaylistManager");
	}

	/**
	 * Returns an intent for loading the specified playlist
	 *
	 * @return Intent to load the specified playlist
	 */
	static Intent createLoadIntent(Context parent, String filename)
	{
		// The zero max age sent with this intent turns off the staleness check in loadPlaylist, so
		// a file of any age is accepted.
		Intent intent =
				new Intent("com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.action.LOAD", null, parent, Audio521411_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads the playlist from the specified file.
	 * <p/>
	 * Returns the playlist read from local storage, or null if it is stale or could not be read
	 *
	 * @return The playlist that was loaded from local storage
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// start is taken before loading, so the age measures the loader's stored timestamp
				// against when the request began.
				long start = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the loader is cancelled or reports an error without throwing, no status is
				// set here and null is returned, which leaves the LOADING status that
				// onHandleIntent set.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError())
				{
					long age = (start - playlistLoader.timestamp);
					// A positive limit rejects both old data and a timestamp later than start.
					// With a limit of 1000 ms, a timestamp 500 ms before start gives age 500 and
					// is used, 1500 ms before gives STALE, and 200 ms after gives age -200, also
					// STALE. A zero or negative limit skips the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					} else
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught ahead of its superclass IOException, so a
				// missing file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the PlaylistStatus read from persistent storage via the context's SharedPreferences
	 *
	 * @return the PlaylistStatus read from persistent storage via the context's SharedPreferences
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Opens the same preferences file and STATUS key that persistStatus writes, in mode 0
		// (private). Returns UNKNOWN if nothing is stored yet; a stored name that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		SharedPreferences prefs =
				contextWrapper.getSharedPreferences("com.mivorio.dev546104.app960961.Audio521411.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix()
	{
		// Every action and broadcast action string in this class starts with this prefix.
		return "com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.";
	}

	/**
	 * Sets the playlist that is the current one
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio521411_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves playlist to filename from context
	 * <p/>
	 * Sets status
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// failed stays true unless save returns normally. So a null playlist, a null or empty
		// filename, or an IOException each end in ERROR_SAVING plus an error broadcast carrying
		// the filename.
		boolean failed = true;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The new loader wrapping the playlist replaces the field, so a CANCEL arriving during
			// the save marks this loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				failed = false;
				// SAVED is persisted before the broadcast, so a receiver that calls readStatus
				// sees the final state.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (failed)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void persistStatus(String statusKey, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev546104.app960961.Audio521411.PlaylistManager", 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(statusKey, status.name());
				// commit writes synchronously, so the status is stored before the request
				// continues and before any broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error with the current status, and the filename and playlist id if they are set.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is the current field value, which is why every caller sets the failure
		// status before calling this.
		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns the current playlist
	 *
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns true is the Playlist Manager is currently expanding a playlist
	 *
	 * @return true is the Playlist Manager is currently expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Reads the persisted status, so the result reflects the last setStatus from any instance,
		// including one that stopped while that status was still set.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true is the Playlist Manager is currently loading or expanding a playlist
	 *
	 * @return true is the Playlist Manager is currently loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true is the Playlist Manager is currently saving or expanding a playlist
	 *
	 * @return true is the Playlist Manager is currently saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while the status is SAVING, so destroying the service never marks
		// a save in progress as cancelled; a pending or running load is cancelled by writing its
		// state directly.
		if( status != PlaylistStatus.SAVING &&
				playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning()) )
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if( playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning()) )
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is persisted before the filename is checked, so even a rejected request
				// passes through it before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME");
				// Without the extra the limit defaults to 86400000 ms; createLoadIntent sends 0,
				// which disables the check.
				long maxAgeMillis =
						intent.getLongExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result. A CANCEL that arrives after the
					// file was read still gives CANCELLED_LOADING even when a playlist came back,
					// although AudioService may already have been notified; a flag left from an
					// earlier CANCEL on this instance also lands here.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent responseIntent = new Intent();
								responseIntent.setAction("com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.broadcast.PLAYLIST_LOADED");
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on success, so a failed load
								// keeps the previous playlist available to EXPAND and SAVE.
								Audio521411_PlaylistManager.currentPlaylist = playlist;
								responseIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", filename);
								responseIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(responseIntent);
							}
						} else
						{
							Intent responseIntent = new Intent();
							responseIntent
									.setAction("com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name tells receivers whether the file was STALE,
							// NOT_FOUND or ERROR_LOADING.
							responseIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.STATUS", status.name());
							responseIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(responseIntent);
						}
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Without a current playlist, EXPAND fails at once with ERROR_EXPANDING and an
				// error broadcast carrying neither a filename nor an id.
				Playlist playlist = Audio521411_PlaylistManager.currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// The four extras are string-array resource ids read through getResources, and
					// each defaults to 0 when absent.
					int filesResId = intent.getIntExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME");
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander =
									new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								String[] musicFiles = resources.getStringArray(filesResId);
								String[] musicTitles = resources.getStringArray(titlesResId);
								String[] musicDescriptions = resources.getStringArray(descriptionsResId);
								String[] musicTrackTypes = resources.getStringArray(trackTypesResId);
								// The expander takes the original playlist's author, artwork,
								// description and link before it expands the four arrays into a
								// new playlist.
								playlistExpander.author = playlist.author;
								playlistExpander.artwork = playlist.artwork;
								playlistExpander.description = playlist.description;
								playlistExpander.link = playlist.link;
								expandedPlaylist = playlistExpander.expand(musicFiles, musicTitles, musicDescriptions, musicTrackTypes).build();
							}
						}
					}
					// A cancelled expander's result is dropped, so currentPlaylist keeps the
					// unexpanded playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						//did not expand fully
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist before it becomes current,
							// before the broadcast and before the optional save.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null)
							{
								Intent responseIntent = new Intent();
								responseIntent.setAction("com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio521411_PlaylistManager.currentPlaylist = expandedPlaylist;
								responseIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcaster.sendBroadcast(responseIntent);
							}
							if (saveAfterExpanding)
							{
								// The save runs on the same worker thread; its SAVING, then SAVED
								// or ERROR_SAVING, replaces EXPANDED in the persisted status, and
								// a second broadcast follows.
								savePlaylist(expandedPlaylist, filename);
							}
						} else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVE stores whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio521411_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService would queue CANCEL behind the running request, so it is handled here on
		// the main thread by flagging the active loader and expander directly. The intent is still
		// passed to super, reaches onHandleIntent later, and does nothing there.
		if (intent != null && "com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.action.CANCEL"
				.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
