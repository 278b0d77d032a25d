/*
 * Runs playlist work on the IntentService worker thread: a load request reads a playlist file and
 * judges it fresh or stale by age, an expand request rebuilds the last playlist from four
 * string-array resources, and a save request writes the last playlist to a file. Each step records
 * a PlaylistStatus in a volatile field and in private SharedPreferences, so static helpers can
 * query progress from any ContextWrapper. Results go out as local broadcasts whose extras carry
 * the file name, playlist id or status. A cancel intent is handled in onStartCommand on the main
 * thread and flags the loader and expander that the worker checks.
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

public class Audio521340_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread by setStatus and read by onDestroy on the main thread; volatile
	 * makes each write visible across the two threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent in onStartCommand and read by onHandleIntent before and after a load
	 * or expand.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the current loader, replaced for each load or save, so onStartCommand and onDestroy
	 * can reach the one in progress and mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL_PLAYLIST = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";

	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = getExtraPrefix() + ".FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + ".MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = getExtraPrefix() + ".PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = getExtraPrefix() + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = getExtraPrefix() + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + ".SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = getExtraPrefix() + ".STATUS";

	private static final String PREFS_NAME = "com.mivorio.dev546104.app960961.Audio521340.PlaylistManager";
	private static final String PREFS_PLAYLIST_STATUS = "STATUS";

	/**
	 * 86,400,000 ms, used as the default max age when a load intent has no EXTRA_MAX_AGE_MILLISECS
	 * extra.
	 */
	static final long REFRESH_IF_OLDER_THAN_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

	private LocalBroadcastManager broadcastManager;

	public Audio521340_PlaylistManager() {
		super("Audio521340_PlaylistManager");
	}

	/**
	 * Puts a max age of 0 on the intent, which turns off the stale check in loadPlaylist because
	 * that check needs a positive limit, so any playlist that reads without error is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio521340_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev546104.app960961.Audio521340.PlaylistManager.";
	}

	private static String getExtraPrefix() {
		return "com.mivorio.dev546104.app960961.PlaylistManager.extra";
	}

	/**
	 * Static, so it is shared across service instances and callers: it is set when a playlist is
	 * loaded or expanded and is the source for expand and save.
	 */
	private static Playlist lastPlaylist;

	static void setLastPlaylist(final Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Returns the playlist only when the read succeeds and is fresh enough; otherwise it returns
	 * null with status STALE, NOT_FOUND or ERROR_LOADING, or with status left at LOADING when the
	 * loader reports cancellation or an error.
	 */
	private Playlist loadPlaylist(final String url, final long refreshIfOlderThanMilliSecs) {
		Playlist newPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				playlistLoader.load(this, url);
				if (!playlistLoader.isCancelled()) {
					if (!playlistLoader.hasError()) {
						// Age is the start time minus the loader's timestamp; with the 86,400,000
						// ms default and a two-day-old file, 172,800,000 exceeds the limit and the
						// playlist is marked STALE and not returned. A negative age, meaning a
						// timestamp after the start, also counts as stale.
						final long elapsedMilliSecs = startTime - playlistLoader.timestamp;
						if (refreshIfOlderThanMilliSecs > 0 && (elapsedMilliSecs < 0 || elapsedMilliSecs > refreshIfOlderThanMilliSecs)) {
							// set it to stale
							setStatus(PlaylistStatus.STALE);
						} else {
							newPlaylist = playlistLoader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService gets the playlist here, before onHandleIntent
							// broadcasts it.
							AudioService.onPlaylistLoaded(newPlaylist);
						}
					}
				}
			} catch (final FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Reads the status last stored by setStatus and returns UNKNOWN when none is stored; the
	 * stored text must name a PlaylistStatus constant for valueOf to accept it.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_PLAYLIST_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not marked cancelled, so the file write can finish; a load or expand
		// still in progress is cancelled as the service goes away.
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// IntentService runs intents one at a time on a single worker thread, so a cancel is
		// handled here on the main thread to reach a load or expand that is already running; it is
		// still passed to super, and onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored before the extras are read, so isLoadingOrExpanding reports
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String url = intent.getStringExtra(EXTRA_FILENAME);
				final long refreshIfOlderThanMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, REFRESH_IF_OLDER_THAN_MILLISECS);
				if (url != null && !"".equals(url)) {
					final Playlist newPlaylist = loadPlaylist(url, refreshIfOlderThanMilliSecs);
					// Any cancel signal, whether the service flag or either worker's own state,
					// turns the result into CANCELLED_LOADING, even when a playlist was read.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (newPlaylist != null) {
							sendPlaylistLoaded(newPlaylist, url);
						} else {
							// A null playlist is reported with the status that loadPlaylist left,
							// such as STALE or NOT_FOUND, so receivers can tell why.
							sendNotLoadedOrError(BROADCAST_PLAYLIST_NOT_LOADED, status, url, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(url, null);
					}
				} else {
					// A missing or empty file name fails at once with ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(url, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static lastPlaylist; without one the request
				// ends with ERROR_EXPANDING and no playlist id.
				final Playlist originalPlaylist = lastPlaylist;
				if (originalPlaylist != null) {
					Playlist playlist = null;
					boolean saveAfterExpanding = false;
					final String originalPlaylistId = originalPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the save flag, and an empty file name turns it
					// off; savePlaylist also rejects a null or empty name.
					if (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, originalPlaylist.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander takes id and title from the original, and the four
							// metadata fields below are copied so the expanded playlist keeps
							// them.
							playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.author = originalPlaylist.author;
								playlistExpander.artwork = originalPlaylist.artwork;
								playlistExpander.description = originalPlaylist.description;
								playlistExpander.link = originalPlaylist.link;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a playlist built while a
					// cancel arrived is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, originalPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, the same one the broadcast
						// carries.
						AudioService.onPlaylistExpanded(playlist);
						// sendExpandedPlaylist also replaces lastPlaylist, so a later save writes
						// the expanded version.
						sendExpandedPlaylist(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds at this moment; when it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// don't do anything here, the action is done in onStartCommand
			}
		}
	}

	/**
	 * Wraps the playlist in a new loader to write it. Success sets SAVED and broadcasts the file
	 * name, while a null playlist, an empty name or an IOException sets ERROR_SAVING and sends an
	 * error broadcast with the file name.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		String errorFileName = filename;
		String errorPlaylistId = null;
		boolean error = false;
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
				} catch (final IOException ex) {
					ex.printStackTrace();
					error = true;
				}
			} else {
				error = true;
			}
		} else {
			error = true;
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(errorFileName, errorPlaylistId);
		}
	}

	/**
	 * Updates the field and the stored preference together, so the instance and the static query
	 * helpers agree.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPref(PREFS_PLAYLIST_STATUS, newStatus);
	}

	private void putStatusPref(final String prefName, final PlaylistStatus playlistStatus) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, playlistStatus.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast on this worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * lastPlaylist is set before broadcasting, so a receiver that calls getLastPlaylist gets this
	 * playlist.
	 */
	private void sendPlaylistLoaded(final Playlist newPlaylist, final String fileName) {
		if (newPlaylist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setLastPlaylist(newPlaylist);
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendError(final String fileName, final String originalPlaylistId) {
		sendNotLoadedOrError(BROADCAST_ERROR, status, fileName, originalPlaylistId);
	}

	/**
	 * Each extra is added only when it is non-null, so receivers must handle a missing status,
	 * file name or playlist id.
	 */
	private void sendNotLoadedOrError(final String action, final PlaylistStatus listStatus, final String fileName, final String originalPlaylistId) {
		final Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (listStatus != null) {
			intent.putExtra(EXTRA_STATUS, listStatus.name());
		}
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (originalPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void sendPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendExpandedPlaylist(final Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setLastPlaylist(expandedPlaylist);
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
