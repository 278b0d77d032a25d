/*
 * Shows a list of audio tracks in a RecyclerView and drives a control strip (play/pause,
 * prev/next, seek bar, shuffle and repeat indicators) by binding to a playback service and a cache
 * service. The playlist is either built in onCreate from resource arrays or, when expandable,
 * loaded or expanded by a separate playlist-manager service that answers with local broadcasts
 * handled by PlaylistManagerReceiver. Playback commands go to AudioService as intents, and its
 * state changes come back through AudioServiceReceiver, which updates the strip and redraws the
 * rows. A per-row context menu, dispatched on its group id, covers track info, sharing, downloads,
 * cache deletion, playback commands and setting a track as ringtone, notification or alarm sound
 * behind permission gates. Service bindings and receivers are created in onStart and released in
 * onStop, so every service and receiver field may be null or stale outside that window.
 */
package com.mivorio.dev546104.app960961;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An activity representing a list of Audio List.
 */
public class Audio521361 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Shared by every instance of the activity; only isParentReachable consults it, asking whether
	 * the "material" parent can be reached.
	 */
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

	// Context menu groups
	private static final int groupRingtone = 1;
	/**
	 * groupRingtone, groupNotification and groupAlarm also serve as permission request codes:
	 * setSoundWithPermission passes them to requestPermissions, and onRequestPermissionsResult
	 * switches on them. They must therefore stay distinct from each other and from any request
	 * code the superclass handles.
	 */
	private static final int groupNotification = 2;
	private static final int groupAlarm = 3;
	private static final int groupShare = 4;
	private static final int groupTrackInfo = 6;
	private static final int groupDownloadPlay = 11;
	private static final int groupDownload = 12;
	private static final int groupCancelDownload = 13;
	private static final int groupPlay = 14;
	private static final int groupStreamPlay = 15;
	private static final int groupPause = 16;
	private static final int groupStop = 17;
	private static final int groupResetPosition = 18;
	private static final int groupClearCache = 19;

	private int toolbarColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Holds the running track-info lookup so that the progress dialog's cancel listener and
	 * onDestroy can cancel it. It is cleared as soon as a result reaches showTrackInfo or
	 * resetTrackInfoCancellationListener.
	 */
	LoadTask infoTask;
	/**
	 * Address of the last live stream whose info lookup came back as the shared empty result.
	 * isNewHtml compares against it so that address is not fetched again, and it is carried across
	 * recreation in the saved state.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched. It must be set before
	 * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to start the lookup.
	 * It is parcelled into the saved state, so a recreated activity starts the lookup again.
	 */
	AudioItem trackInfoItem;
	/**
	 * True while the info dialog is open. onPrepareDialog fills the views only when it is set, and
	 * both the OK and cancel handlers reset it.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts for the info dialog's sections. setTrackInfo fills them before DIALOG_TRACK_INFO is
	 * shown, and they are saved and restored so a recreated dialog can be filled again. A null or
	 * empty value hides its whole section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's description. onSaveInstanceState reads it from the
	 * ScrollView, onPrepareDialog reapplies it with a posted scrollTo, and each new lookup result
	 * resets it to 0.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	// Instance state
	private boolean retainingInstance;

	/**
	 * A value of -1 means not resolved yet. onCreate fills it once from AdTypeResolver.getAdType,
	 * and it is later passed to AdTypeResolver.getAppName to build generic share text.
	 */
	int appNameResId = -1;

	/**
	 * Menu group and row of a sound request that is waiting on a permission; -1 means none is
	 * waiting. Both are set before any dialog or permission request so the result callbacks can
	 * resume the request, and every outcome resets them to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;

	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Tints for the control strip. Both start from the same fixed value until applyToolbarTheme
	 * replaces them. activeTint colors the buttons, times and title, and inactiveTint colors the
	 * shuffle and repeat indicators while their mode is off.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;

	/**
	 * progressWhenReady records a spinner request made before the options menu existed, so
	 * onCreateOptionsMenu can start the spinner later. needRefreshAction decides whether the
	 * refresh item stays in the menu. Both values are saved across recreation.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;

	private LocalBroadcastManager localBroadcast;

	/**
	 * True when the playlist comes from the playlist-manager service (load, expand and save
	 * through a JSON file) rather than being built in onCreate. It gates saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;

	// Track controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The list the rows show. It may be replaced by the service's own instance in
	 * onServiceConnected, or by the manager's playlist when a LOADED or EXPANDED broadcast
	 * arrives.
	 */
	private Playlist playlist;

	/**
	 * Last text passed to setTrackTitle, stored even when the view is missing. It is saved across
	 * recreation and compared with the no_track string to decide whether a title may be
	 * overwritten or cleared.
	 */
	private String statusText;

	/**
	 * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * Both requests are consumed once a playlist and a bound service are both present, either in
	 * onServiceConnected or in refreshList, and are then reset so playback starts only once.
	 */
	private boolean startPlayingFirst;
	private int autoPlayTrack = -1;

	/**
	 * serviceBinding marks a bindService call whose connection has not arrived yet. It stops
	 * onStart from binding twice and still lets onStop unbind. serviceBound is set only by
	 * onServiceConnected.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioService audioService;
	private ServiceConnection playbackConnection = new ServiceConnection() {
		// Runs each time the playback binding arrives: redraws the controls, restarts blinking for
		// a paused service, reconciles the activity's playlist with the service's, consumes any
		// pending auto-play request and redraws the indicators.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to ServiceBinder and its serviceReference unwrapped. The code
			// below checks audioService for null before relying on it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get(); // get service
			serviceBound = true;

			// Connected. Update playback controls and indicators
			refreshPlaybackUi();

			// A paused service playing this list restarts the blinking time display, the same
			// effect the Paused broadcast has in AudioServiceReceiver.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// A non-empty service playlist that matches ours is adopted, so the activity
					// and service share one object with the service's current index and state; a
					// non-matching one is left untouched. A missing or empty service playlist is
					// replaced by the activity's list.
					if (playlist.matches(servicePlaylist)) {
						// Keep the service's playlist
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// A pending auto-play track takes priority over startPlayingFirst. Both are
				// cleared after use so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					startPlayingFirst = false;
				} else if (startPlayingFirst) {
					playTrackAt(0);
					startPlayingFirst = false;
				}
			}
			// Indicators are redrawn after binding. getShuffleMode and getRepeatMode prefer the
			// saved preference over the playlist's or the service's mode.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared here; audioService keeps its last reference until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get(); // get service
			cacheBound = true;

			// The sync task is started only after the cache file has been selected and the backup
			// merged, so it reads the combined cache records.
			audioCacheService.selectFile("audio_cache.dat");
			// Merge any backup cache...
			audioCacheService.mergeAndDelete("Audio521361_cache.dat");
			// The rows' cache states are brought in line with the files and the playback.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio521361.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheTask = null;
		}
	};

	private boolean alarmMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Runs off the UI thread to bring each playlist row's cache record in line with the files on
	 * disk and with the playback service. It returns whether any record changed so onPostExecute
	 * can redraw the list once. It reads the activity's fields directly, so activity must be
	 * assigned before execute(), and onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio521361 activity;

		@Override
		protected final Object doInBackground(final Object... params) {
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {

				// The two policy flags are read once per run, so every row is judged by the same
				// policy.
				boolean cacheEnabled = NetworkPolicy.isCacheEnabled();
				boolean backgroundDownload = NetworkPolicy.isDownloadAllowed();

				if (activity.audioService != null) {
					// When the service plays a different list, currentItem becomes
					// AudioItem.empty(). No row then counts as current, and any row in the PLAYING
					// or STREAMING state is reset to STOPPED.
					boolean isPlayingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					// isCancelled is checked for every row, so a cancel from onStop ends the loop
					// early.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A row flagged as cached loses the flag when caching is off or
								// its file is gone. A DOWNLOADED row whose file is present with
								// caching on gains the flag, and otherwise falls back to NONE.
								// Example: cached=true, caching enabled, file deleted:
								// setItemFlag(uri, false) runs and changed becomes true.
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED rows start a download only when background download is
								// allowed and the item is a downloadable, non-live file. PLAYING
								// or STREAMING rows that are not the service's current track of
								// this list are set to STOPPED.
								if (backgroundDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// If not playing, reset to Stopped
									if (!isPlayingCurrentPlaylist || !currentTrack) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// If we are playing and this is the current track, update status
							if (isPlayingCurrentPlaylist && currentTrack) {
								AudioCacheService cacheService = activity.audioCacheService;
								// The current track's state follows the service: STREAMING or
								// PLAYING while it plays, PAUSED while it is paused. In any other
								// state the row's record is left as it is.
								final boolean playing = activity.audioService.isPlaying();
								if (playing) {
									if (activity.audioService.isStreaming()) {
										cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// audioService is not bound: update items as if they are in the default state
					int n = activity.playlist.size();
					// Without a bound service only the cached flag and the DOWNLOADED state are
					// reconciled. The continue statements skip rows that are already consistent,
					// so those rows do not set changed.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// The result is the boxed boolean from doInBackground. A cancelled task, or a missing
			// list view or adapter, skips the redraw.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
	private CacheSyncTask cacheSyncTask;
	private AudioCacheApi cacheTask;

	/**
	 * Each time the timer fires, the current-time text toggles between visible and invisible,
	 * which makes it blink while playback is paused. stopBlinking stops the timer and forces the
	 * text visible again.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				int visibility;
				if (blinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}

	});
	private boolean blinkVisible = false;

	private final Handler handler = new Handler();
	/**
	 * Copies the service's position into the seek bar and the current-time text, then reposts
	 * itself after 1000 ms only while the service reports playing. The loop therefore ends by
	 * itself on pause or stop. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int time = audioService.getCurrentPosition();
					if (time != -1) {
						seekBar.setProgress(time);
						setCurrentTime(TimeFormatter.format(time));
					} else {
						seekBar.setProgress(time);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private int lastRotation = -1;

	/**
	 * Builds the menu for row i. Each item's id is the row index and its group id is the action,
	 * which is how onContextItemSelected recovers both. No playlist or an invalid index gives an
	 * empty menu, and the ringtone entry is left out on devices that report no phone type.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int i) {
		if (playlist != null && playlist.isValidIndex(i)) {
			AudioItem audioItem = playlist.getItem(i);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(groupTrackInfo, i, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isCellularPhone()) {
				contextMenu.add(groupRingtone, i, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				contextMenu.add(groupNotification, i, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(groupAlarm, i, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				contextMenu.add(groupShare, i, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id and uses the item id as the playlist row. An item id of -1 or an
	 * unknown group goes to the superclass. Every group handled here returns true, even when
	 * nothing could be done, such as with no playlist or no bound service.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int contextMenuItem = menuItem.getItemId();
		if (contextMenuItem == -1) {
			return super.onContextItemSelected(menuItem);
		}
		final int menuGroup = menuItem.getGroupId();
		Intent intent;
		switch (menuGroup) {
			case groupTrackInfo: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(contextMenuItem);
					if (audioItem != null) {
						trackInfoItem = audioItem; // set before showing dialog
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case groupRingtone: {
				if (ringtoneMenuEnabled) {
					// On API 23 and later, changing system sounds needs the write-settings grant.
					// Without it the request is parked in the pendingPermission fields and resumed
					// from onActivityResult.
					if (canWriteSettings()) {
						setSoundWithPermission(groupRingtone, contextMenuItem);
					} else {
						requestWriteSettingsPermission(groupRingtone, contextMenuItem);
					}
				}
				break;
			}
			case groupNotification: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(groupNotification, contextMenuItem);
					} else {
						requestWriteSettingsPermission(groupNotification, contextMenuItem);
					}
				}
				break;
			}
			case groupAlarm: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(groupAlarm, contextMenuItem);
					} else {
						requestWriteSettingsPermission(groupAlarm, contextMenuItem);
					}
				}
				break;
			}
			case groupShare: {
				if (shareMenuEnabled) {
					AudioItem audioItem;
					intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(contextMenuItem);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								// No current item - share generic text
								String appName = AdTypeResolver.getAppName(this, appNameResId);
								text = getString(R.string.listening_to, appName);
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case groupDownloadPlay: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(contextMenuItem);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// A fresh request code for each download keeps this PendingIntent
						// distinct. A PendingIntent with the same request code and an equivalent
						// intent would otherwise be reused along with its old extras.
						final int requestCode = IdGenerator.nextId();
						Playlist operationPlaylist = playlist;
						String titleForNotification = audioItem.title;
						// The autoplay intent carries everything the service needs to play the
						// track once it has been downloaded: the row index, player type 0, the
						// playlist id, the manager's action prefix, an optional notification title
						// and a PendingIntent that reloads the saved playlist JSON.
						Intent autoplayIntent = new Intent("com.mivorio.dev546104.app960961.audio.action.PLAY", null, this, AudioService.class);
						autoplayIntent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", contextMenuItem);
						autoplayIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
						if (operationPlaylist != null) {
							autoplayIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_ID", operationPlaylist.id);
						}
						autoplayIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_MANAGER_PREFIX", Audio521361_PlaylistManager.getActionPrefix());
						// Notification title
						if (titleForNotification != null && !titleForNotification.isEmpty()) {
							autoplayIntent.putExtra("com.mivorio.dev546104.app960961.extra.TITLE", titleForNotification);
						}
						// Load playlist
						Intent loadIntent = Audio521361_PlaylistManager.createLoadIntent(this, "Audio521361_playlist.json");
						autoplayIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						// Play Intent
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
						if (pendingIntent != null) {
							// With the cache service bound, the request is queued directly.
							// Otherwise the same request goes to the cache service as a DOWNLOAD
							// intent with AUTOPLAY set to true.
							if (audioCacheService != null) {
								// Queue request
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								intent = new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case groupDownload: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(contextMenuItem);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// A plain download follows the same two paths as download-and-play, except
						// that AUTOPLAY is false and no autoplay intent is attached.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case groupCancelDownload: {
				// Cancelling needs the bound cache service; there is no intent fallback as there
				// is for download and delete.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(contextMenuItem);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Both play groups take the same path. playTrackAt still requires a bound service and
			// an adapter item at that row.
			case groupPlay:
			case groupStreamPlay: {
				playTrackAt(contextMenuItem);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case groupPause: {
				// Pause and stop act only when the service plays this same list and the row is the
				// list's current index; otherwise they do nothing.
				if (audioService != null && playlist != null) {
					boolean sameList = playlist.matches(audioService.getPlaylist());
					if (sameList && playlist.isCurrentIndex(contextMenuItem)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case groupStop: {
				if (audioService != null && playlist != null) {
					boolean sameList = playlist.matches(audioService.getPlaylist());
					if (sameList && playlist.isCurrentIndex(contextMenuItem)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case groupResetPosition: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean sameList = playlist.matches(audioService.getPlaylist());
					// For the current track, reset seeks the service to 0 and also zeroes the
					// cached progress when the cache service is bound. For any other row only the
					// cached progress is zeroed, which needs the cache service. The list is
					// redrawn only when something changed.
					if (sameList && playlist.isCurrentIndex(contextMenuItem)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(contextMenuItem), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(contextMenuItem), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case groupClearCache: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(contextMenuItem);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}

		return true;
	}

	/**
	 * Ids for managed dialogs: showDialog calls onCreateDialog once per id and onPrepareDialog on
	 * every show, and removeDialog discards the instance so the next show builds a new one.
	 */
	final static private int DIALOG_TRACK_INFO = 2;
	final static private int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Creates the info dialog, inflating trackInfoView for onPrepareDialog to fill, and the
	 * indeterminate progress dialog whose cancel stops the lookup. Any other id goes to the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {

				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog and onSaveInstanceState look up views
				// inside it.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id) {
								// OK and cancel both clear showingTrackInfo, so a later save
								// records the dialog as closed and onPrepareDialog stops filling
								// it.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {

				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);

				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Acts only while a lookup is running. The dialog is removed rather than
						// dismissed, so the next showDialog builds a fresh progress dialog.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For the info dialog, fills each section from the trackInfo fields. For the progress dialog,
	 * starts the lookup for trackInfoItem: a live stream goes through HtmlFetchTask unless its
	 * address last failed, an asset goes through AssetInfoTask, and anything else goes through
	 * RemoteInfoTask.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {

					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						// A null or empty title shows the track_has_no_title text instead.
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View headingView;
					View lineView;
					TextView textView;

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Every section follows the same rule: with text present, its heading, divider
					// and text are made visible; with null or empty text, all three are set to
					// GONE.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Scroll to saved position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text has been laid
								// out; an immediate scrollTo would be clamped to the old content
								// height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null) {

					// Live streams get station statistics rather than track tags. A known-bad
					// address skips the fetch and shows the dialog with the empty result.
					if (audioItem.type.isLiveStream()) {
						if (isNewHtml(audioItem.uri)) {
							trackInfoItem = audioItem;
							HtmlFetchTask.LoadListener listener = new HtmlFetchTask.LoadListener() {
								@Override
								public void onLoaded(final ShoutcastInfo result) {
									// The result is compared by identity, so the fetch task must
									// return the shared ShoutcastInfo.empty() instance to mark a
									// failure.
									if (result == ShoutcastInfo.empty()) {
										// Remember the failed address, so it is not requested again
										lastBadHtml = audioItem.uri;
									}
									showTrackInfo(audioItem, result);
								}
							};
							HtmlFetchTask remoteInfoTask = new HtmlFetchTask(listener);
							infoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{audioItem.uri});
						} else {
							showTrackInfo(audioItem, ShoutcastInfo.empty());
						}
						break;
					}
					trackInfoItem = audioItem;
					final TrackInfoListener listener = new Audio521361$17(this, audioItem);

					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						infoTask = assetInfoTask;

						try {
							String itemPath = audioItem.uri;
							String folderPath = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist's folder when it has one.
							// For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a
							// null or empty folder leaves the uri as it is.
							if (folderPath != null && !"".equals(folderPath)) {
								itemPath = folderPath + "/" + itemPath;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(itemPath)});
						} catch (IOException ioe) {
							// When the asset cannot be opened, the lookup state is cleared and the
							// progress dialog is removed from a posted runnable, so the removal
							// happens after this prepare call returns.
							ioe.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteInfoTask metadataTask = new RemoteInfoTask(listener);
						infoTask = metadataTask;
						metadataTask.execute(new String[]{audioItem.uri});
					}
				} else {
					// With no item to look up, for example after the progress dialog was
					// cancelled, the dialog is removed in the same deferred way.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * True for any non-null address other than the last failed one. Only one failed address is
	 * remembered, so alternating between two failing streams fetches each of them again.
	 */
	private boolean isNewHtml(final String infoUri) {
		return infoUri != null && !infoUri.equals(lastBadHtml);
	}

	/**
	 * Requires a bound cache service and a non-empty name, then checks that a file exists at the
	 * path the service builds for that name.
	 */
	private boolean isCachedFileAvailable(final String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * With real stream info, the title gains two line breaks and the current song; for example,
	 * "Radio" with song "X" becomes "Radio", a blank line, then "X". The statistics section then
	 * lists status, listeners, peak, maximum and bitrate, one per line. With null or the empty
	 * instance, only the item's title is used and the statistics section stays hidden. Artist,
	 * album and year are cleared, and the description comes from the item.
	 */
	private void setTrackInfo(final AudioItem resultItem, final ShoutcastInfo result) {
		String shoutcastText;
		if (result != null && result != ShoutcastInfo.empty()) {
			final String ls = System.getProperty("line.separator");
			// Show extended title
			trackInfoTitle = result.getSongTitle().length() > 0 ? resultItem.title + ls + ls + result.getSongTitle() : resultItem.title;
			// Show shoutcast info
			shoutcastText = new StringBuilder()
					.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(ls)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(ls)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(ls)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(ls)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
		} else {
			trackInfoTitle = resultItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = resultItem.description;
	}

	/**
	 * Receives a lookup result and clears the pending state at once, so a later cancel does
	 * nothing. Swapping the progress dialog for the info dialog is posted to the handler, which
	 * was created with the activity on the UI thread, so the dialog work runs there wherever the
	 * listener was called.
	 */
	void showTrackInfo(final AudioItem resultItem, final ShoutcastInfo result) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(resultItem, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(resultItem.uri);
				}
			});
		}
	}

	/**
	 * The track-info callbacks ($17, $18) close a request through these three: the progress
	 * dialog goes, the info dialog opens at its top, and the finished task no longer answers a
	 * cancel.
	 */
	void hideTrackInfoProgressBar() {
		removeDialog(DIALOG_GETTING_TRACK_INFO);
	}

	void createTrackInfoLayout() {
		trackInfoScrollY = 0;
	}

	void resetTrackInfoCancellationListener() {
		infoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Row tap: a negative position is ignored, and any other position is played through
	 * playTrackAt.
	 */
	@Override
	public final void onItemClick(final int contextMenuIndex) {
		if (contextMenuIndex < 0) {
			return;
		}
		playTrackAt(contextMenuIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio521361_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ThemeHelper with the "material" theme name.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Wires the control strip, sets up the list and restores saved state, then obtains the
		// playlist in one of three ways. An expandable list that is not already loading triggers a
		// manager LOAD, a fixed list is built here from resource arrays, and while a load is under
		// way the list arrives later by broadcast.
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio521361_activity_title);

		ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.music_controls);
			// -1 keeps the inflated root's own id instead of assigning a new one, so
			// onToolbarSwatchReady can find it by R.id.music_controls.
			musicControlStub.setInflatedId(-1);
			if (musicControlStub.inflate() == null) {
				musicControlStub.setVisibility(View.GONE); // Nothing to show
			}
		}

		// Buttons are looked up only when not yet cached; updatePlayPauseButtons uses the same
		// lazy lookup.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorButton != null) {
			indicatorButton.setOnClickListener(this);
		}
		ImageButton indicatorButton2 = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorButton2 != null) {
			indicatorButton2.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AdTypeResolver.getAdType(this);
		}

		boolean restoringTrackInfo;
		// A parcelled trackInfoItem means a lookup was in flight. That counts as restoring track
		// info, which later sets the playlist load's maximum age to 0.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlayingFirst = false;
		if (!Audio521361_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio521361_track_types, R.array.Audio521361_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Allow a saved playlist up to one day old, unless track info is being restored
				long maxAgeMs;
				if (!showingTrackInfo && !restoringTrackInfo) {
					// 24 * 60 * 60 * 1000 = 86,400,000 ms. A maximum age of 0 is passed instead
					// while track info is shown or being restored.
					maxAgeMs = 24 * 60 * 60 * 1000;
				} else {
					maxAgeMs = 0;
				}
				loadPlaylist(maxAgeMs);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Audio521361/playlist_4";
				playlistExpander = playlistExpander.addTracks(this, R.array.Audio521361_track_files, R.array.Audio521361_track_titles, R.array.Audio521361_track_descriptions, R.array.Audio521361_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes these two values; after recreation the saved values
			// are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio521361_track_types, R.array.Audio521361_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio521361_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Cancels any info lookup and drops the service reference; unbinding has already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * A color of -1 leaves the strip's background alone. textColor is passed through unchanged,
	 * and a value of -1 makes applyToolbarTheme resolve the color from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int color, final int textColor) {

		if (color != -1) {

			toolbarColor = color;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	/**
	 * activeTint comes from textColor, or for -1 from the toolbar theme's text color, and is left
	 * unchanged when the theme attribute is unset. inactiveTint starts equal to it and is replaced
	 * by the theme's inactive variant when the theme exists. The two indicators get inactiveTint
	 * here, and the indicator update methods later switch their tint by mode.
	 */
	private void applyToolbarTheme(int textColor) {

		if (textColor == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));

				activeTint = textColor;
			}
		} else {
			activeTint = textColor;
		}

		inactiveTint = activeTint;

		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), activeTint);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
	}

	/**
	 * Play hands the current list to the service and starts at the list's current index, or at 0
	 * without a list. Prev and next go to the service only when it plays this list; otherwise they
	 * just move the list's own selection and redraw. Shuffle toggles between two modes, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast.
	 */
	@Override
	public void onClick(final View view) {

		if (view == null) {
			return;
		}

		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				// isPlayingCurrentPlaylist has already proved audioService non-null, so no
				// separate check is needed here.
				Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			String message;
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
			} else {
				message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
			}
		} else if (id == R.id.indicator_repeat) {
			String message;
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF: {
					message = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					break;
				}
				case ONE_TRACK : {
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
					break;
				}
				case ALL_TRACKS: {
					message = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, message);
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * The keys written here must match those read in onCreate. The scroll offset is stored only
	 * while the info dialog is showing; otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Checks the submenu entry that matches the current shuffle and repeat modes. An unrecognised
	 * repeat mode is shown as off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem shuffleItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatSubMenu = repeatMode.getSubMenu();
			if (repeatSubMenu != null) {
				int repeatItemId;
				switch (getRepeatMode()) {
					case OFF:
					default:		repeatItemId = R.id.repeat_mode_off; break;
					case ONE_TRACK:	repeatItemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS:	repeatItemId = R.id.repeat_mode_all; break;
				}
				MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String playingString = audioService.getCurrentTitle();
					// The no_track placeholder is never shared as a title. A remote item's URI is
					// appended after a space, and without a service track the list's current item
					// is used instead.
					if (playingString != null && playingString.length() > 0 && !playingString.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, playingString);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += playingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					// No current item - share generic text
					String appName = AdTypeResolver.getAppName(this, appNameResId);
					text = getString(R.string.listening_to, appName);
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			default:
				break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Lower-cases "Audio", giving "audio_event".
	 */
	private static String getEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
	 * any other value. This class passes only those three.
	 */
	private String getTypeLabel(final int ringtoneType) {
		int id;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound; break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound; break;
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone; break;
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid row, not a live
	 * stream, and a phone radio for ringtones. Each failure shows its own toast. On success the
	 * item, folder and type go to SetRingtoneService, whose broadcasts arrive at
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(final int itemPosition, final int ringtoneType) {

		if (isExternalStorageMounted()) {

			if (playlist != null) {

				AudioItem item = null;
				if (playlist.isValidIndex(itemPosition)) {
					item = playlist.getItem(itemPosition);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent svcIntent = new Intent(this, SetRingtoneService.class);
					svcIntent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.AUDIO_ITEM", item);
					svcIntent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					svcIntent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(svcIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Binds both services only when neither bound nor binding, and sets serviceBinding before
	 * binding so a repeated onStart does not bind twice. Each receiver is registered only while
	 * its field is null, mirroring onStop, which unregisters it and sets the field back to null.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev546104.app960961.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app960961.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev546104.app960961.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev546104.app960961.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev546104.app960961.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev546104.app960961.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev546104.app960961.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app960961.Audio521361.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev546104.app960961.Audio521361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev546104.app960961.Audio521361.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev546104.app960961.Audio521361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev546104.app960961.Audio521361.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Draws the controls from whatever service reference is held; onServiceConnected redraws
		// them once the binding arrives.
		refreshPlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		super.onPause();

		saveListState();

		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Don't save while a save is already in progress
		if (playlistExpandable && !Audio521361_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Cancelled before the bindings are dropped. The loop checks isCancelled on every row, and
		// onPostExecute skips the redraw for a cancelled task.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both connections are unbound together, matching onStart, which binds both together. All
		// three flags are reset so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			unbindService(cacheConnection);
			cacheBound = false;
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again. A null trackTitleView also makes
		// the next refreshPlaybackUi take the title from the service.
		trackTitleView = null;
		seekBar = null;

		// Stop Progress UI
		stopRefreshSpinner();
	}

	/**
	 * For expandable lists, the manager's stored status decides: EXPANDED triggers a fresh expand,
	 * and SAVED a load of a file up to one day old. Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio521361_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The playlist is handed to the manager through its static current-playlist slot, which must
	 * be set before the SAVE intent starts the service.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev546104.app960961.Audio521361.PlaylistManager.action.SAVE", null, this, Audio521361_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", "Audio521361_playlist.json");
		Audio521361_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
	 * PlaylistManagerReceiver fall back to expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMs) {
		Intent intent = new Intent("com.mivorio.dev546104.app960961.Audio521361.PlaylistManager.action.LOAD", null, this, Audio521361_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", "Audio521361_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist that carries the name, modes and owner class, with no
	 * tracks added here. It then asks the manager to expand it from the resource arrays and save
	 * the result to the same JSON file. The spinner started here stops on PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev546104.app960961.Audio521361.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio521361_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Audio521361/playlist_4";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio521361_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521361_track_files);
		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521361_track_titles);
		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521361_track_descriptions);
		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521361_track_types);
		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", "Audio521361_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	private void startRefreshSpinner() {
		// Show progress now if the menu item exists, otherwise when the menu is created
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps the playlist into it, then
	 * restores the saved scroll position. With both a playlist and a service, the pending
	 * auto-play track (or track 0 when startPlayingFirst is set) plays only if the service is
	 * stopped, or paused on a different list. Either way the request is consumed.
	 */
	private void refreshList() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio521361));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListIndex();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!startPlayingFirst) {
					return;
				}
				final boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrackAt(0);
				}
			}
			startPlayingFirst = false;
		}
	}

	/**
	 * Marks index as the list's current track, then plays it only if the adapter has an item there
	 * and a service reference is held. If the connection flag is off, the play intent itself is
	 * used to bind again, and the redraw is left to onServiceConnected.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the title view makes refreshPlaybackUi take the new track's title from the
			// service.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the playing track selected. When
	 * the service's list differs from ours but matches the loaded one, its current index is kept
	 * if it still points at the playing item; otherwise that item is looked up in the loaded list,
	 * first as an item and then by URI. A service list that matches neither returns early and is
	 * not replaced.
	 */
	private void restoreServicePlaylist(final Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.checkConsistency();
				if (!oldPlaylist.isEqualTo((Object) playlist)) {
					if (!oldPlaylist.matches(loadedPlaylist)) {
						return;
					}
					int oldSelection = oldPlaylist.getCurrentIndex();
					if (oldSelection == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldSelection), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							// Find the playing track in the new playlist
							oldSelection = loadedPlaylist.indexOf(currentTrack);
							if (oldSelection == -1) {
								oldSelection = loadedPlaylist.indexOf(currentTrack.uri);
							}
						} else {
							oldSelection = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(oldSelection)) {
						loadedPlaylist.setCurrentIndex(oldSelection);
					}
				}
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * A separate preferences file holds the shuffle and repeat modes, apart from getPreferences,
	 * which stores the list position.
	 */
	private SharedPreferences getPreferences2() {
		return getSharedPreferences("com.mivorio.dev546104.app960961.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins. Because loadShufflePref defaults to SEQUENTIAL, the playlist and
	 * service fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShufflePref();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatPref();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private Playlist.ShuffleMode loadShufflePref() {
		SharedPreferences prefs = getPreferences2();
		// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
		// constant. setShuffleMode writes the name with name(), which keeps the two in step.
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private Playlist.RepeatMode loadRepeatPref() {
		SharedPreferences prefs = getPreferences2();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * A result of -1, meaning no fully visible row, is stored as 0. The list's playback state and
	 * current index are stored too, and commit writes synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == -1) {
				firstCompletelyVisibleItemPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Below API 23 the write-settings check always passes.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as a device
		// without one.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Share shows as an action when enabled and is removed otherwise. Refresh stays only when
	 * needRefreshAction is set, and a spinner requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Applies the mode to our list and to the service's list, shuffling each one on SHUFFLE; the
	 * service's list is not shuffled again when it already has our list's order. It then updates
	 * the indicator, stores the name under PLAYLIST_MODE and toasts any non-empty message.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		// Save preference
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				String prefName = "PLAYLIST_MODE";
				edit.putString(prefName, shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and to the list, redraws the indicator, stores the name
	 * under REPEAT_MODE and toasts any non-empty message.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		// Save preference
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				String prefName = "REPEAT_MODE";
				edit.putString(prefName, repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Looks up the seek bar again. When the service plays this list, it enables the bar, sets its
	 * maximum to the track duration, shows times and title, installs the seek listener and starts
	 * progress updates while playing. Otherwise it resets everything to idle with the no_track
	 * title and redraws the rows. A layout without a seek bar changes nothing.
	 */
	private void refreshPlaybackUi() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service when the view was dropped, no status is
					// recorded, or the status is the no_track placeholder.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String playingText = audioService.getCurrentTitle();
						setTrackTitle(playingText);
					}
					final int time = audioService.getCurrentPosition();
					String currTimeText;
					if (time != -1) {
						seekBar.setProgress(time);
						currTimeText = TimeFormatter.format(time);
					} else {
						seekBar.setProgress(0);
						currTimeText = "0:00";
					}
					setCurrentTime(currTimeText);
					final int totalTime = audioService.getDuration();
					final String totalTimeText = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
					setTotalTime(totalTimeText);

					// Starts the one-second position loop, which progressUpdater keeps reposting
					// while the service plays.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// Only user drags seek the service. setProgress calls from code report
						// fromUser false, so they do not feed back into a seek.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The time text is forced visible after stopping, since the timer may have left it invisible.
	 */
	private void stopBlinking() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTime(final String playCurrentString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(playCurrentString);
		}
	}

	private void setTotalTime(final String playTotalString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(playTotalString);
		}
	}

	/**
	 * statusText is recorded even when no view is found, so saved state and the placeholder checks
	 * still see the text.
	 */
	private void setTrackTitle(final String playingString) {
		statusText = playingString;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(playingString);
		}
	}

	/**
	 * Pause shows only when playing is true and the service plays this list; in every other case
	 * play shows instead.
	 */
	private void updatePlayPauseButtons(final boolean playing) {

		final boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE gets the active tint. Every other mode gets the shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {

		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the active tint.
	 * OFF and any other mode show the repeat icon in the inactive tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {

		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int tintColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					imageView.setColorFilter(tintColor);
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF:
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The second gate after write-settings, requiring WRITE_EXTERNAL_STORAGE. Without it, a
	 * rationale dialog whose OK requests the permission is shown, or the permission is requested
	 * directly, with the group id as the request code so onRequestPermissionsResult can resume.
	 * With it, the group is mapped to a RingtoneManager type and the pending state is cleared.
	 */
	private void setSoundWithPermission(final int requestCode, final int permissionIndex) {
		pendingPermissionType = requestCode;

		pendingPermissionIndex = permissionIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {

						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio521361.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				};

				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnCancelListener alertCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				};
				showPermissionDialog(message, alertListener, alertCancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		switch (requestCode) {
			case groupRingtone: {
				setRingtone(permissionIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case groupNotification: {
				setRingtone(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case groupAlarm: {
				setRingtone(permissionIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50, and
	 * onActivityResult checks again and resumes. The negative button or a cancel clears the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int permissionIndex) {
		pendingPermissionType = requestCode;
		pendingPermissionIndex = permissionIndex;
		final String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {

				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev546104.app960961"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener alertCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		};

		showPermissionDialog(message, alertListener, alertCancelListener);
	}

	/**
	 * The same listener serves both buttons; it tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Example: title "Song", album "A", no artist and year "1999" give "Song (A, 1999)", and a
	 * remote item then gets a space and its URI appended. An item without a title uses its URI
	 * alone. The result is always formatted through listening_to.
	 */
	private String buildNowPlayingText(final AudioItem audioItem) {
		String playingText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title == null || title.length() == 0) {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					playingText = audioItem.uri;
				}
			} else {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				// Include extra information in title
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				playingText = title;

				if (audioItem.isRemote()) {
					// Add a space between the title and the URL
					if (playingText.length() > 0) {
						playingText += " ";
					}
					playingText += audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, playingText);
	}

	/**
	 * Only a granted result resumes the parked sound request. The pending state is cleared after
	 * every result, including results passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {

		switch (requestCode) {
			case groupRingtone: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case groupNotification: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case groupAlarm: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Result of the write settings request
		if (requestCode == 50) {
			// Calling setSoundWithPermission again runs the storage-permission gate next, and only
			// when both pending values were still set.
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					setSoundWithPermission(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * LOADED and EXPANDED install the manager's playlist while keeping the current shuffle and
	 * repeat modes, sync it with the service and redraw; LOADED also saves the list and refreshes
	 * the playback controls. NOT_LOADED falls back to expanding, and among the errors only
	 * ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if ("com.mivorio.dev546104.app960961.Audio521361.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {

				boolean sameList = true;
				// sameList is false when no service is held, or when the service has a list that
				// does not match ours. A service with no list counts as the same.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					sameList = false;
				}

				// The modes are read before the playlist is replaced, so the preference or the old
				// list's modes carry over to the new list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio521361_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					restoreServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist itself
					savePlaylist();

					if (sameList) {
						// sameList being true implies audioService is non-null, so this call needs
						// no separate check.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}

			} else if ("com.mivorio.dev546104.app960961.Audio521361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				expandPlaylist();
			} else if ("com.mivorio.dev546104.app960961.Audio521361.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {

				boolean sameList = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					sameList = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio521361_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					restoreServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshSpinner();
			} else if ("com.mivorio.dev546104.app960961.Audio521361.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
				// Nothing to do
			} else if ("com.mivorio.dev546104.app960961.Audio521361.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String statusString = intent.getStringExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if ("com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.mivorio.dev546104.app960961.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this list. STATE_CHANGED maps each playback
	 * state onto the controls and then redraws the rows, POSITION_CHANGED moves the bar,
	 * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev546104.app960961.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateString = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.STATE");
				intent.getIntExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; a missing or unknown name makes
				// valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					}
					case Stopped: {
						// The seek bar is looked up again because onStop sets the cached reference
						// to null.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked, unless it is already the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev546104.app960961.broadcast.POSITION_CHANGED".equals(intentAction)) {

				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev546104.app960961.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}

			} else if ("com.mivorio.dev546104.app960961.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String nowPlayingString = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.NOW_PLAYING_TEXT");

				// Empty text shows the placeholder. Non-empty text is replaced by a blank title
				// when the service has stopped and the current title is not the placeholder.
				if (nowPlayingString == null || nowPlayingString.length() == 0) {
					nowPlayingString = getString(R.string.no_track);
				} else {
					// Clear the title once playback has stopped
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingString = "";
					}
				}
				setTrackTitle(nowPlayingString);

			} else if ("com.mivorio.dev546104.app960961.broadcast.TRACK_CHANGED".equals(intentAction)) {
			} else if ("com.mivorio.dev546104.app960961.broadcast.ERROR".equals(intentAction)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * A single Toast is reused, so quick successive toggles replace the message instead of
	 * queueing new toasts.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
}
