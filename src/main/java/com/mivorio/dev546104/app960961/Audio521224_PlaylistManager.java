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
public class Audio521224_PlaylistManager extends IntentService {
  
  /**
   * This preferences key holds a PlaylistStatus constant's name.
   */
  private static final String STATUS = "STATUS";
  
  /**
   * Status is kept in these private preferences so that readStatus can see it from other
   * components.
   */
  private static final String PREFS_NAME = "com.mivorio.dev546104.app960961.Audio521224.PlaylistManager";
  
  private static final String ACTION_LOAD = "com.mivorio.dev546104.app960961.Audio521224.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.dev546104.app960961.Audio521224.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.mivorio.dev546104.app960961.Audio521224.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mivorio.dev546104.app960961.Audio521224.PlaylistManager.action.CANCEL";
  
  private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev546104.app960961.Audio521224.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app960961.Audio521224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app960961.Audio521224.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev546104.app960961.Audio521224.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = "com.mivorio.dev546104.app960961.Audio521224.PlaylistManager.broadcast.ERROR";
  
  /**
   * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
   * match them.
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
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loadTask;
  private volatile Playlist.PlaylistExpander expandTask;
  private volatile boolean cancelRequested;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * This field is static, so the playlist outlives a single service instance and is shared through
   * getLoadedPlaylist and setLoadedPlaylist.
   */
  private static Playlist loadedPlaylist;
  
  /** LocalBroadcastManager. */
  private LocalBroadcastManager broadcastManager;


  public Audio521224_PlaylistManager() {
      super("Audio521224_PlaylistManager");
  }
  
  /**
   * Creates an Intent for loading a playlist.
   */
  static Intent createLoadIntent(Context context, String playlistUri) {
    Intent res = new Intent(ACTION_LOAD);
    res.setClass(context, Audio521224_PlaylistManager.class);
    res.putExtra(EXTRA_FILENAME, playlistUri);
    // A max age of 0 disables the staleness check. Without this extra, onHandleIntent falls back
    // to 24 hours.
    res.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return res;
  }
  
  /**
   * Loads a playlist from the given file.
   * 
   * @return The {@link Playlist} that was loaded. May be {@code null} if the
   *         playlist is stale, could not be loaded or its load was cancelled.
   */
  private Playlist loadPlaylist(String playlistUri, long maxAgeMillis) {
    Playlist res = null;
    // Create the load task.
    loadTask = new Playlist.PlaylistLoader();
    if (loadTask != null) {
      // Load the playlist.
      try {
        long loadTime = System.currentTimeMillis();
        loadTask.load(this, playlistUri);
        // A cancelled or failed load returns null and leaves the status unchanged.
        if (!loadTask.isCancelled() && !loadTask.hasError()) {
          // Age is measured from load start back to the playlist's timestamp. For example, a
          // timestamp 2 hours old is fresh under a 24 hour limit, while a timestamp in the future
          // counts as stale.
          long ageMillis = (loadTime - loadTask.timestamp);
          if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
            res = loadTask.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before any broadcast goes out.
            AudioService.onPlaylistLoaded(res);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return res;
  }
  
  /**
   * Gets the playlist manager status from the given context.
   *
   * @param context Activity context in which we're being used.
   * @return The status stored in preferences or UNKNOWN if no status has been
   *         stored or it is not available.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS)) {
      // The stored string must be a PlaylistStatus constant name, since valueOf throws for any
      // other value.
      status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;
  }
  
  /**
   * Gets the prefix of this service's action names.
   *
   * @return The action prefix.
   */
  public static String getActionPrefix() {
    // This string must stay equal to the shared prefix of the ACTION_ constants.
    return "com.mivorio.dev546104.app960961.Audio521224.PlaylistManager.";
  }
  
  /**
   * Sets the playlist shared with the service, e.g. the one to save.
   */
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }
  
  /**
   * Saves the given playlist to the given file.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, or a null or empty filename, ends in ERROR_SAVING. In that case the error
    // broadcast carries whatever filename was given.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Saving reuses the loadTask field. onDestroy does not cancel it while the status is SAVING.
      loadTask = new Playlist.PlaylistLoader(playlist);
      if (loadTask == null) {
        return;
      }
      try {
        loadTask.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Sets the overall service status and preserves it in application preferences.
   * @param newStatus The new status.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // The status is written both to the field and to preferences, so this process and readStatus
    // callers agree.
    saveStatus(STATUS, newStatus);
  }
  
  /**
   * Broadcasts a playlist saved message.
   * 
   * @param filename Name of playlist file that was saved.
   */
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Saves a status value in preferences.
   */
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    SharedPreferences.Editor editor = (prefs == null ? null : prefs.edit());
    if (editor != null) {
      editor.putString(key, status.name());
      // commit writes synchronously, which is acceptable here on the worker thread.
      editor.commit();
    }
  }
  
  /**
   * Broadcasts a playlist manager error message.
   * 
   * @param filename Optional playlist filename.
   * @param playlistId Optional playlist id.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The broadcast carries the current status, so callers must call setStatus before
    // broadcastError.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Gets the current loaded playlist.
   *
   * @return Loaded playlist or {@code null} if the playlist has not been
   *          loaded.
   */
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }
  
  /**
   * @param context Activity context in which we're being used.
   * @return {@code true} if this service is currently expanding a playlist.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  /**
   * @param context Activity context in which we're being used.
   * @return {@code true} if this service is currently loading or expanding a
   *         playlist.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING
      || status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * @param context Activity context in which we're being used.
   * @return {@code true} if this service is currently saving or expanding a
   *         playlist.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING
      || status == PlaylistStatus.EXPANDING);
  }

  /** {@inheritDoc}. */
  @Override
  public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /** {@inheritDoc}. */
  @Override
  public void onDestroy() {
    // Cancel any load we might have in progress.
    if ((status != PlaylistStatus.SAVING) && loadTask != null) {
      if (loadTask.isPending() || loadTask.isRunning()) {
        loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // Cancel any expand we might have in progress.
    if (expandTask != null) {
      if (expandTask.isPending() || expandTask.isRunning()) {
        expandTask.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Handles the load, expand and save actions on the service's worker thread.
   * 
   * @param intent
   *            The Intent containing the action and its extras, e.g. the
   *            playlist filename and, for loading, the max age of the
   *            playlist in milliseconds.
   */
  @Override
    protected void onHandleIntent(Intent intent) {
    
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set the status to loading.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAge);
          if (cancelRequested
           || (loadTask != null && loadTask.isCancelled())
           || (expandTask != null && expandTask.isCancelled())) {
            // Loading was cancelled; report it.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else {
            // Notify listeners of the result of the load.
            if (playlist != null) {
              if (playlist != null) {
                // Broadcast playlist loaded.
                Intent outIntent = new Intent();
                outIntent.setAction(ACTION_PLAYLIST_LOADED);
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Store the loaded playlist.
                loadedPlaylist = playlist;
                outIntent.putExtra(EXTRA_FILENAME, filename);
                outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(outIntent);
              }
            }
            else {
              // Error loading. Notify listeners.
              Intent outIntent = new Intent();
              outIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
              outIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // This status is STALE, NOT_FOUND or ERROR_LOADING, or it stays LOADING when the
              // load failed without an exception.
              outIntent.putExtra(EXTRA_STATUS, status.name());
              outIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(outIntent);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        // Save the status in local preferences available to activities.
        setStatus(PlaylistStatus.EXPANDING);
        // Expand the loaded playlist.
        Playlist source = Audio521224_PlaylistManager.getLoadedPlaylist();
        if (source != null) {
          String playlistId = source.id;
          // Callers must supply all four array ids. 0 is not a valid resource id, and
          // getStringArray throws for it.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check, and savePlaylist then rejects it with ERROR_SAVING.
          boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          
          Playlist playlist;
          if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else if (source != null) {
            Resources res = getResources();
            if (res != null) {
              expandTask = new Playlist.PlaylistExpander(source.id, source.title);
              if (expandTask != null) {
                // Expand the loaded playlist using audio, description, and
                // button resources as needed.
                String[] audioUris = res.getStringArray(filesResId);
                String[] audioTitles = res.getStringArray(titlesResId);
                String[] audioDescriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypeResId);
                expandTask.description = source.description;
                expandTask.artwork = source.artwork;
                expandTask.author = source.author;
                expandTask.link = source.link;
                playlist = expandTask.expand(audioUris, audioTitles, audioDescriptions, trackTypes).build();
              }
              else {
                playlist = null;
              }
            }
            else {
              playlist = null;
            }
          }
          else {
            playlist = null;
          }
          // Notify listeners of the success or failure of the call.
          if (expandTask != null && expandTask.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null) {
            // Save service status.
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist.
            AudioService.onPlaylistExpanded(playlist);
            // Store the expanded playlist. Generate a playlist expanded message.
            if (playlist != null) {
              Intent outIntent = new Intent();
              outIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              outIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Save the current playlist.
              loadedPlaylist = playlist;
              outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(outIntent);
            }
            // Save the playlist if necessary.
            if (save) {
              // Saving replaces the EXPANDED status with SAVING and then SAVED or ERROR_SAVING.
              savePlaylist(playlist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Save the status in local preferences available to activities.
        setStatus(PlaylistStatus.SAVING);
        // Save the playlist.
        Playlist playlist = Audio521224_PlaylistManager.getLoadedPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
        ;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // This runs on the main thread before the intent is queued. That lets a cancel reach a task
      // that is running, instead of waiting behind it.
      if (ACTION_CANCEL.equals(intent.getAction())) {
          // Cancel any load we might have in progress.
          cancelRequested = true;
          if (loadTask != null) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
          }
          // Cancel any expand we might have in progress.
          if (expandTask != null) {
            expandTask.cancel();
          }
          // Kill the service.
          stopSelf();
      }
    }
    // The cancel intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
