/*
 * Drives a playlist screen for audio tracks: it lists the tracks in a RecyclerView, controls a
 * bound player service and a bound cache service, and mirrors playback in a bar with play/pause,
 * seek bar, time readouts and shuffle and repeat indicators. The playlist comes from a
 * playlist-manager service that either loads a saved JSON file or expands resource arrays, and
 * hands results back through a static field plus local broadcasts caught by
 * PlaylistManagerReceiver. Player state, position and title arrive as local broadcasts to
 * AudioServiceReceiver, which acts only while the service plays this screen's playlist. onStart
 * binds both services and registers the receivers; onStop saves, cancels the cache sync and undoes
 * both, so the receivers run only between those calls. Context-menu actions set a track as
 * ringtone, notification or alarm sound through a chain of settings and storage permission
 * prompts, share a track, manage downloads, or open a track-info dialog filled by a background
 * fetch.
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
 * Activity that is also the click listener for its playback buttons and the row-click and
 * row-context-menu listener for the PlaylistAdapter it creates in refreshList, passing itself to
 * the adapter's constructor.
 */
public class Audio521352 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}

	}

	/**
	 * Registered on the local broadcast manager in onStart and unregistered in onStop, so it
	 * updates views only while the activity is started; local broadcasts are delivered on the main
	 * thread, so views are touched directly.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about a playlist other than the one shown here are ignored, so playing
			// another screen's list never changes these controls; this also covers a null service
			// or playlist.
			if(!isPlayingCurrentPlaylist())
				return;

			if("com.mivorio.dev546104.app960961.broadcast.STATE_CHANGED".equals(action))
			{
				// State changed. Make any button, etc., changes needed
				AudioService.PlaybackState state;
				String stateChangedTo = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.STATE");
				intent.getIntExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);


				// The extra must name a PlaybackState constant exactly: a missing extra makes
				// valueOf throw NullPointerException and an unknown name throws
				// IllegalArgumentException, both inside the receiver.
				state = AudioService.PlaybackState.valueOf(stateChangedTo);
				switch(state)
				{
					// Playing: refreshPlaybackUi reads duration and position and starts the
					// one-second progress ticker, the pause button replaces play, and any paused
					// blinking stops with the time readout left visible.
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Paused: the current-time readout starts flashing through blinker until a
					// Playing, Preparing or Stopped broadcast calls stopBlinking.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if(blinker != null)
							blinker.start();
						break;
					}
					// Preparing: a new track is loading, so its title is shown, the pause button
					// appears at once, and seek bar and elapsed time go back to zero before the
					// first position update.
					case Preparing:
					{
						if(audioService != null)
						{
							// Set track title
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						// Reset seekBar
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}

						// Reset current time readout
						setCurrentTimeText("0:00");
						break;
					}
					// Stopped: position and time are reset and the title is blanked, except when
					// it already reads the no-track text, so that text stays.
					case Stopped:
					{
						// onStop nulls seekBar, so it is looked up again here before being reset.
						if(seekBar == null)
							seekBar = (SeekBar) Audio521352.this.findViewById(R.id.seekbar);
						if(seekBar != null)
						{
							// Reset seekBar
							seekBar.setProgress(0);
						}

						// Reset current time readout
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Set track title
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
				}
				// Every state change redraws all rows, since each row shows its own playing or
				// paused state; recyclerView is set in onCreate before the receiver can be
				// registered in onStart.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.mivorio.dev546104.app960961.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position changed. Update the seekBar and other position related items
				int pos;

				// Position updates are dropped while seekBar is null, for example after onStop;
				// the same value sets the bar and, formatted, the elapsed-time text, so it shares
				// the units of the maximum that refreshPlaybackUi sets from getDuration.
				if(seekBar != null)
				{
					pos = intent.getIntExtra("com.mivorio.dev546104.app960961.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if("com.mivorio.dev546104.app960961.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// A null or empty text becomes the no-track string; a non-empty text that arrives
				// while the service is stopped is blanked unless the title already reads no-track,
				// matching the Stopped branch above.
				String title = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.NOW_PLAYING_TEXT");
				if(title == null || (title.length() == 0))
					title = getString(R.string.no_track);
				else if((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
				{
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						title = "";
				}
				setTrackTitle(title);
			}
			else if("com.mivorio.dev546104.app960961.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.mivorio.dev546104.app960961.broadcast.ERROR".equals(action))
			{
				// Errors reuse the title line; a broadcast without a message leaves the current
				// title in place.
				String message = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.ERROR_MESSAGE");
				if(message != null)
					setTrackTitle(message);
			}
		}
	}


    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev546104.app960961.SetRingtoneService.ERROR".equals(action))
            {
            }
        }

    }

	/**
	 * Receives the outcome of requests sent to the playlist-manager service by loadPlaylist,
	 * expandPlaylist and savePlaylist; the playlist itself is not in the intent but read from the
	 * manager's static getPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev546104.app960961.Audio521352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Playlist loaded from file
				boolean playingOldPlaylist = true;
				// Decided before the field is replaced, so it compares the service's list with the
				// old screen list: true when the service has no playlist or one with matching
				// contents, false when there is no service or it holds a different list.
				if((audioService == null) ||
						((audioService.getPlaylist() != null) &&
						!audioService.getPlaylist().matches(playlist)))
				{
					// Not playing the current playlist
					playingOldPlaylist = false;
				}
				// Modes are read before playlist changes, because getRepeatMode and getShuffleMode
				// can fall back to the playlist's fields; the new playlist then takes the current
				// modes rather than whatever the file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio521352_PlaylistManager.getPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters here: the service is given the new list first, carrying over
					// its current track, then the adapter is rebound, cache states are reconciled,
					// and the indicators follow.
					syncServicePlaylist(playlist);
					refreshList();
					startCacheSync();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back so the file holds the modes applied above.
					savePlaylist();

					if(playingOldPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();
					// refreshPlaybackUi never starts the blinker, so a paused session on this list
					// needs it restarted here after the reload.
					if((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if(blinker != null)
							blinker.start();
					}
				}
			}
			else if("com.mivorio.dev546104.app960961.Audio521352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Playlist load failed. Build a new one
				expandPlaylist();
			}
			else if("com.mivorio.dev546104.app960961.Audio521352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Playlist expanded from raw list of tracks
				boolean playingOldPlaylist = true;
				// Same test as in the loaded branch, again taken before playlist is replaced.
				if((audioService == null) ||
						((audioService.getPlaylist() != null) &&
						!audioService.getPlaylist().matches(playlist)))
				{
					// Not playing the current playlist
					playingOldPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio521352_PlaylistManager.getPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Unlike the loaded branch there is no savePlaylist call here: expandPlaylist
					// already asked the manager to save after expanding.
					syncServicePlaylist(playlist);
					refreshList();
					startCacheSync();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if(playingOldPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Hidden even when the manager returned no playlist, so the refresh spinner
				// started by expandPlaylist does not stay on once an expansion finishes.
				hideRefreshProgress();

			}
			else if("com.mivorio.dev546104.app960961.Audio521352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Playlist saved
			}
			else if("com.mivorio.dev546104.app960961.Audio521352.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					// status must name a PlaylistStatus constant or valueOf throws; only
					// ERROR_EXPANDING is handled, ending the refresh spinner, while other errors
					// leave the screen as it is.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache service's per-item records in line with the files on
	 * disk, the network policy and the player; started by startCacheSync and cancelled in onStop,
	 * it returns whether any record changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Boolean changed = false;
			// Without a playlist or a bound cache service there is nothing to reconcile and the
			// task reports no change.
			if((playlist != null) && (audioCacheService != null))
			{
				// Policy is read once per run, so a policy change during the pass only takes
				// effect on the next run.
				boolean allowCacheUse = NetworkPolicy.isCacheEnabled();
				boolean allowQueueDownloads = NetworkPolicy.isDownloadAllowed();
				if(audioService != null)
				{
					// When another list is playing, currentItem is AudioItem.empty(), so isSameAs
					// below always gets a non-null argument.
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					AudioItem currentItem;
					if(isCurrentPlaylist)
						currentItem = audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					int n = playlist.size();
					// isCancelled is checked before each item, so a cancel from onStop ends the
					// pass between items rather than mid-update.
					for(int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if(audioItem != null)
						{
							String path = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if(audioCacheService.hasItem(path))
							{
								// Item exists. Get it
								CacheItem cacheItem = audioCacheService.getCacheItem(path);

								// Update item status according to policy
								if(cacheItem.cached)
								{
									// Item is cached once
									boolean downloadAvailable = false;
									// A flagged item keeps its flag only while cache use is
									// allowed, it has a file name and that file exists under the
									// path the cache service gives; for example a deleted file
									// clears the flag and marks the pass as changed.
									if(allowCacheUse && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										File file = new File(audioCacheService.getItemPath(cacheItem.fileName));
										if((file != null) && file.exists())
											downloadAvailable = true;
									}
									if(!downloadAvailable)
									{
										// Cached file isn't available. Clear the cacheOnce flag
										audioCacheService.setItemFlag(path, false);
										changed = true;
									}
								}
								else
								{
									// A downloaded item without the flag is either given the flag,
									// when its file is present and caching is allowed, or dropped
									// back to NONE; both outcomes count as a change.
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean downloadAvailable = false;
										if(allowCacheUse && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
										{
											File file = new File(audioCacheService.getItemPath(cacheItem.fileName));
											if((file != null) && file.exists())
												downloadAvailable = true;
										}
										if(downloadAvailable)
										{
											// Item is cached normally, the downloaded file is available, and caching is still allowed. Set the cacheOnce flag
											audioCacheService.setItemFlag(path, true);
										}
										else
										{
											// Item is cached normally, caching is no longer allowed, or the file is not available. Set state to NONE
											audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								// Queue up unqueued downloads if and only if allowed
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when policy allows
								// downloads, and never for items that are not downloadable or are
								// live streams.
								if(allowQueueDownloads && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if(audioItem.isDownloadable())
									{
										if(!audioItem.type.isLiveStream())
											audioCacheService.downloadFile(audioItem.uri);
									}
								}
								else if((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
								{
									// State says playing or streaming. Reset if we aren't playing the current playlist, or if the item isn't current
									if(!isCurrentPlaylist || !isCurrentItem)
									{
										// A PLAYING or STREAMING record left from an earlier
										// session is set to STOPPED unless it is the item the
										// player is on in this very list.
										audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped player leaves the
							// record unchanged.
							if(isCurrentPlaylist && isCurrentItem)
							{
								// It is the current item. Set the state accordingly
								if(audioService.isPlaying())
								{
									if(audioService.isStreaming())
										audioCacheService.setItemState(path, CacheItem.CacheState.STREAMING);
									else
										audioCacheService.setItemState(path, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if(audioService.isPaused())
								{
									audioCacheService.setItemState(path, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// With no player service bound only the file and policy checks run; queued
					// downloads are not started and playing states are not touched, since there is
					// no player to compare with.
					int n = playlist.size();
					for(int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if(audioItem != null)
						{
							String path = audioItem.uri;
							if(audioCacheService.hasItem(path))
							{
								// Item exists. Get it
								CacheItem cacheItem = audioCacheService.getCacheItem(path);

								// Update item status according to policy
								if(cacheItem.cached)
								{
									// Item is cached once
									boolean downloadAvailable = false;
									if(allowCacheUse && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										File file = new File(audioCacheService.getItemPath(cacheItem.fileName));
										if((file != null) && file.exists())
											downloadAvailable = true;
									}
									if(!downloadAvailable)
									{
										// Cached file isn't available. Clear the cacheOnce flag
										audioCacheService.setItemFlag(path, false);
										changed = true;
									}
								}
								else
								{
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean downloadAvailable = false;
										if(allowCacheUse && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
										{
											File file = new File(audioCacheService.getItemPath(cacheItem.fileName));
											if((file != null) && file.exists())
												downloadAvailable = true;
										}
										if(downloadAvailable)
										{
											// Item is cached normally, the downloaded file is available, and caching is still allowed. Set the cacheOnce flag
											audioCacheService.setItemFlag(path, true);
										}
										else
										{
											// Item is cached normally, caching is no longer allowed, or the file is not available. Set state to NONE
											audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if(playlist != null)
				{
					AudioCacheService service = audioCacheService;
				}
			}
			// changed starts false and is only ever set true, so the result is never null when
			// onPostExecute unboxes it.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// Runs on the main thread; the whole list is redrawn only when the pass changed a
			// record.
			if(!isCancelled() && changed)
			{
				if(recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private static boolean enabled = true;
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

	/**
	 * Builds the lower-case event key from the activity type, giving audio_event.
	 */
	private static String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(Audio521352.this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Turns a sound type into its display name for error toasts; only 1 (ringtone), 2
	 * (notification sound) and 4 (alarm sound) are accepted, the same values setAsSound sends to
	 * the ringtone service, and anything else throws IllegalArgumentException.
	 */
	private String soundTypeName(int soundType)
	{
		int ruid = 0;
		switch(soundType)
		{
			case 1:
				ruid = R.string.ringtone;
				break;
			case 2:
				ruid = R.string.notification_sound;
				break;
			case 4:
				ruid = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(ruid);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds the share text: the title followed by whichever of album, artist and year are
	 * non-empty, in brackets and joined with commas; for example title Song with artist Band and
	 * year 1999 but no album gives Song (Band, 1999), which is then placed into the listening_to
	 * string.
	 */
	private String nowPlayingText(AudioItem item)
	{
		String itemTitle = "";

		if(item != null)
		{
			if((item.title != null) && (item.title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				itemTitle = item.title;
				if(hasAlbum || hasArtist || hasYear)
				{
					itemTitle += " (";
					if(hasAlbum)
					{
						itemTitle += album;
						if(hasArtist)
						{
							itemTitle += ", " + artist;
						}
						if(hasYear)
						{
							itemTitle += ", " + year;
						}
					}
					else
					{
						if(hasArtist)
						{
							itemTitle += artist;
							if(hasYear)
							{
								itemTitle += ", " + year;
							}
						}
						else
						{
							if(hasYear)
							{
								itemTitle += year;
							}
						}
					}
					itemTitle += ")";
				}

				// Remote items also carry their address, separated from the title by a space, so
				// the shared text points at the stream or file.
				if(item.isRemote())
				{
					if(itemTitle.length() > 0)
						itemTitle += " ";
					itemTitle += item.uri;
				}
			}
			else
			{
				// An item without a title is named by its address; with no address either, the
				// listening_to string gets an empty argument.
				String remoteTitle = item.uri;
				if((remoteTitle != null) && (remoteTitle.length() > 0))
					itemTitle = item.uri;
			}
		}
		return getString(R.string.listening_to, itemTitle);
	}

	/**
	 * -1 until onCreate resolves it; it selects the application name used when share text has
	 * nothing else to say.
	 */
	int adType = -1;
	/**
	 * Entry point of the permission chain for setting a sound: ruid is one of the REQUEST_SET_
	 * codes and position the row. Both are kept in the pending fields because the answer arrives
	 * later in onRequestPermissionsResult; when storage access is already granted the sound is set
	 * at once and the pending fields are cleared.
	 */
	private void requestStoragePermission(int ruid, int position)
	{
		pendingRequestCode = ruid;
		pendingTrackIndex = position;
		// Without storage write access the user either gets an explanation first, whose OK button
		// re-requests with the stored code and whose cancel button or dismissal clears the pending
		// fields, or is asked directly.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission has not been granted yet.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio521352.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show request ui explanation and re-request permission if requested
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio521352.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				// No explanation needed, just request permission
				ActivityCompat.requestPermissions(Audio521352.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},ruid);
			}
		}
		else
		{
			// Request codes map to sound types: REQUEST_SET_RINGTONE 1 gives 1, REQUEST_SET_SOUND
			// 2 gives 2, and REQUEST_SET_ALARM 3 gives 4.
			switch(ruid)
			{
				case REQUEST_SET_RINGTONE:
					setAsSound(position, 1);
					break;
				case REQUEST_SET_SOUND:
					setAsSound(position, 2);
					break;
				case REQUEST_SET_ALARM:
					setAsSound(position, 4);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}

	}

	/**
	 * Asks the manager to read the saved JSON playlist no older than maxAge milliseconds; the
	 * answer arrives as PLAYLIST_LOADED, where the list is installed, or PLAYLIST_NOT_LOADED,
	 * which falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev546104.app960961.Audio521352.PlaylistManager.action.LOAD", null, Audio521352.this, Audio521352_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", "Audio521352_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Before API 23 the WRITE_SETTINGS permission is granted at install time, so only newer
	 * systems need the per-app check.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT < 23)
			return true;
		return Settings.System.canWrite(this);
	}

	/**
	 * First step of the chain when settings can't be written: the user is sent to the system's
	 * modify-settings screen, and the result comes back to onActivityResult under request code 50
	 * with the pending fields still set.
	 */
	private void requestWriteSettingsPermission(int ruid, int position)
	{
		pendingRequestCode = ruid;
		pendingTrackIndex = position;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI makes the settings screen open directly on this
							// app's toggle.
							intent.setData(Uri.parse("package:com.mivorio.dev546104.app960961"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
	{
		// 50 is the code used by requestWriteSettingsPermission. The toggle is checked again
		// instead of trusting resultCode; if granted, the chain continues with the storage
		// permission for the same request and row, otherwise the pending request is dropped.
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; a dismissal
	 * without a button reaches only the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(Audio521352.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Permission request codes passed to requestPermissions and dispatched in
	 * onRequestPermissionsResult; they are not the sound types, which differ for the alarm (3
	 * here, 4 in setAsSound).
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_SOUND = 2;
	private static final int REQUEST_SET_ALARM = 3;
	/**
	 * -1 in both means no request is waiting; every path that finishes or abandons a request
	 * resets both together.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// An empty grantResults means the request was interrupted and is treated as a refusal; the
		// pending fields are cleared on every path, including codes handed to the superclass.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 1);
				}
				break;
			}
			case REQUEST_SET_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 2);
				}
				break;
			}
			case REQUEST_SET_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks run in order and each failure shows a toast and stops: storage mounted, a playlist
	 * loaded, a valid position, not a live stream, and for ringtones a phone radio. The work
	 * itself is done by SetRingtoneService, given the item, the playlist's folder and the sound
	 * type.
	 */
	private void setAsSound(int position, int soundType)
	{
		if(!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if(playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		// A position of -1, as left when the pending fields were cleared, fails isValidIndex and
		// ends in the could-not-get-item toast.
		if(playlist.isValidIndex(position))
			audioItem = playlist.getItem(position);
		if(audioItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if(audioItem.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if(!hasTelephony() && soundType == 1)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	private Toast toast = null;
	/**
	 * One toast is reused so quick taps on the shuffle or repeat indicators replace the text shown
	 * instead of queueing several toasts; null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Colours for the playback bar; they begin at a fixed default and are replaced by
	 * applyToolbarTheme from onCreate and again when the toolbar colours are known.
	 */
	private int textColor = 0xDFFFFFFF;	// Set up default
	private int accentColor = 0xDFFFFFFF;
	/**
	 * textColorArg -1 means take the text colour from the theme named by the toolbar_theme
	 * attribute; any other value is used as given. accentColor is then derived from that text
	 * colour through the same theme, and the bar is tinted: buttons and times with textColor, the
	 * two mode indicators with accentColor.
	 */
	private void applyToolbarTheme(int textColorArg)
	{
		int baseTheme = 0;

		if(textColorArg == -1)
		{
			baseTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(baseTheme != 0)
			{
				int baseBackgroundColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, baseTheme));
				textColor = baseBackgroundColor;
			}
		}
		else
		{
			textColor = textColorArg;
		}

		// accentColor falls back to textColor when the theme attribute is not set.
		accentColor = textColor;
		baseTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(baseTheme != 0)
		{
			int baseAccentColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, baseTheme), textColor);
			accentColor = baseAccentColor;
		}

		// Set control colors
		ImageView image;
		image = (ImageView) findViewById(R.id.play);
		if(image != null)
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.pause);
		if(image != null)
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if(textView != null)
			textView.setTextColor(textColor);

		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null)
			textView.setTextColor(textColor);

		image = (ImageView) findViewById(R.id.prev);
		if(image != null)
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.next);
		if(image != null)
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if(image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.indicator_repeat);
		if(image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if(textView != null)
			textView.setTextColor(textColor);
	}

	/**
	 * Sequential shows the shuffle icon in the dim accent colour and shuffle in the full text
	 * colour, so the icon looks lit when the mode is on; the colours depend on applyToolbarTheme
	 * having run first.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(indicator != null)
		{
			int colorToUse;
			switch(mode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorToUse = accentColor;
					break;
				case SHUFFLE:
					colorToUse = textColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * OFF uses the dim accent colour, ONE_TRACK swaps to the repeat-one icon, and ALL_TRACKS and
	 * ONE_TRACK both end in the full text colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if(indicator != null)
		{
			int colorToUse;
			switch(mode)
			{
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorToUse = textColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorToUse = textColor;
					break;
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorToUse = accentColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Applies a repeat mode everywhere it is held: the service, the screen's playlist, the
	 * indicator and the shared preferences, which getRepeatMode reads first, so the stored value
	 * decides the mode after a restart; commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets shuffle on both playlists: the screen's list is reshuffled on every switch to SHUFFLE,
	 * and the service's list, held in a local that shadows the field, is shuffled only when
	 * hasSameOrder reports an order different from the screen's, so a list shared by both is not
	 * shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist playlist = null;
		if(audioService != null)
		{
			playlist = audioService.getPlaylist();
		}
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean different = true;
				// this.playlist is the field; playlist here is the service's list.
				if(this.playlist != null)
					different = !playlist.hasSameOrder(this.playlist);
				if(different)
					playlist.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(KEY_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The pause button shows only when playing is true and the service plays this screen's
	 * playlist; otherwise play shows, so one of the two is visible at a time.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Show pause while playing the current playlist, play otherwise
		boolean isPlaying = false;
		if(playing && isPlayingCurrentPlaylist())
			isPlaying = true;

		if(playButton == null)
			playButton = (ImageButton) Audio521352.this.findViewById(R.id.play);
		if(playButton != null)
		{
			if(isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton) Audio521352.this.findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Brings the rows' cache states in line with the files and the playback, once the cache is
	 * bound: when it connects and whenever the list arrives.
	 */
	private void startCacheSync()
	{
		if(cacheBound)
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}
	}

	/**
	 * True for any non-null address other than the one recorded in lastBadHtml as giving an
	 * unreadable page; null counts as not new.
	 */
	private boolean isNewHtml(String html)
	{
		return ((html != null) && !html.equals(lastBadHtml));
	}

	/**
	 * Track-info dialog state: written by fillTrackInfo or the fetch callback, saved in
	 * onSaveInstanceState, restored in onCreate and read by onPrepareDialog, so the dialog reopens
	 * with the same text after rotation.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog, taken from its scroll view when state is saved and applied
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * True while the info dialog is up; cleared by its OK button or cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * Address of the last stream page that could not be read; volatile so a write from another
	 * thread is visible to the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * For a stream with info, the title is the item title and the current song separated by a
	 * blank line, and the details list status, current and unique listeners, peak, maximum and
	 * bitrate one per line; without info only title and description are set. Artist, album and
	 * year are emptied on every call, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String numberDetails = "";

		if((info != null) && (info != ShoutcastInfo.empty()))
		{
			String newline = System.getProperty("line.separator");
			if(info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			else
				trackInfoTitle = item.title;

			numberDetails = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
					getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + newline +
					getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + newline +
					getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + newline +
					getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
		}
		else
		{
			trackInfoTitle = item.title;
		}
		trackInfoShoutcast = numberDetails;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Can be called off the main thread because the dialog work is posted to the handler: there
	 * the progress dialog is removed and the info dialog is filled and shown scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if(handler == null)
			return;

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Audio521352.this.removeDialog(DIALOG_GET_TRACK_INFO);
				fillTrackInfo(item, info);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				Audio521352.this.showDialog(DIALOG_TRACK_INFO);

				Audio521352.this.isNewHtml(item.uri);
			}
		});
	}

	/**
	 * The track-info callbacks ($17, $18) close a request through these three: the progress
	 * dialog goes, the info dialog opens at its top, and the finished task no longer answers a
	 * cancel.
	 */
	void hideTrackInfoProgressBar()
	{
		removeDialog(DIALOG_GET_TRACK_INFO);
	}

	void createTrackInfoLayout()
	{
		trackInfoScrollY = 0;
	}

	void resetTrackInfoCancellationListener()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Fetch currently running for the info dialog; non-null means cancelling the progress dialog
	 * cancels it, and onDestroy cancels it too.
	 */
	LoadTask trackInfoTask;

	/**
	 * The three setters look their view up once and keep it; onStop and playTrack null
	 * trackTitleView so the next call finds it again.
	 */
	private void setCurrentTimeText(String currentTimeText)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if(currentTimeView != null)
			currentTimeView.setText(currentTimeText);
	}

	private void setTotalTimeText(String totalTimeText)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if(totalTimeView != null)
			totalTimeView.setText(totalTimeText);
	}

	private void setTrackTitle(String trackTitle)
	{
		// statusText mirrors the title so other code can test for the no-track text and
		// onSaveInstanceState can keep it across rotation.
		statusText = trackTitle;
		if(trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if(trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * True when the track list comes from resource arrays the manager can expand and save; it
	 * decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps its refresh item.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshItem;
	/**
	 * Set when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * then shows it.
	 */
	private boolean refreshPending;
	private boolean retainingConfig;
	/**
	 * When set, refreshList or the player connection starts track 0 if the player is idle;
	 * onCreate clears it.
	 */
	private boolean resumePending;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	private AudioCacheApi cacheApi;
	private PlayerType playerType = PlayerType.STREAM;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Rebuilds the playlist from the resource arrays through the manager service: an empty list
	 * carrying name, modes and owner class is handed over through the static setPlaylist, the
	 * intent names the arrays and the file to save to, and the spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev546104.app960961.Audio521352.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio521352_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = PlaylistSavedTo;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio521352_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521352_track_files);
		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521352_track_titles);
		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521352_track_descriptions);
		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521352_track_types);
		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", "Audio521352_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Binds the adapter to the current playlist, creating it on first use, then restores the saved
	 * scroll position and, when the service is bound, starts a requested track.
	 */
	private void refreshList()
	{
		if(recyclerView == null)
			return;

		if(recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter((this), this, this, playlist, R.layout.audio_list_row_audio521352);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the saved scroll position
		restoreListPosition();
		// Start a pending track if the player is idle
		if(playlist != null)
		{
			if(audioService != null)
			{
				// autoPlayTrack starts only when the player is stopped, or paused on a different
				// list, so a session already running on this list is left alone; the request is
				// used up either way.
				if(autoPlayTrack >= 0)
				{
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if(resumePending)
				{
					// Same idle test for a pending resume, which starts the first track.
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
					{
						playTrack(0);
					}
				}
				else
					return;
				resumePending = false;
			}
		}
	}

	/**
	 * Named preference file holding the shuffle and repeat modes; the list position uses the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs()
	{
		final String NAME = "com.mivorio.dev546104.app960961.AudioActivity";
		return getSharedPreferences(NAME, MODE_PRIVATE);
	}

	private Playlist.RepeatMode storedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			// Defaults to OFF when nothing is stored, so with a preference file present the result
			// is never null; a stored name that is no RepeatMode constant makes valueOf throw.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private Playlist.ShuffleMode storedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			// Defaults to SEQUENTIAL when nothing is stored; an unknown stored name makes valueOf
			// throw.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = storedRepeatMode();
		if(mode == null)
		{
			// Reached only when no preference file was returned; falls back to the playlist, then
			// the service, then OFF.
			mode = playlist != null ? playlist.repeatMode :
					audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = storedShuffleMode();
		if(mode == null)
		{
			mode = (playlist != null) ? playlist.shuffleMode :
					(audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	private void saveListPosition()
	{
		// Save preferences needed
		if(layoutManager != null)
		{
			// Stores the first fully visible row; -1, when no row is fully visible, is stored as
			// 0. The playlist's playback state and current index are written alongside.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1)
				index = 0;
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if(edit != null)
				{
					edit.putInt("listIndex", index);
					if(playlist != null)
					{
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Compares contents with matches, so a loaded copy with the same tracks counts as the playing
	 * list.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null) && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean hasTelephony()
	{
		// Without a TelephonyManager the device is assumed to have telephony; otherwise
		// PHONE_TYPE_NONE means no phone radio, which blocks the ringtone option.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm == null) {
			return true;
		}

		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showRefreshProgress()
	{
		// The spinner replaces the refresh item's action view; if the menu has not been created
		// yet the request is kept in refreshPending for onCreateOptionsMenu.
		if(refreshItem != null)
		{
			MenuItem menuItem = refreshItem;
			android.support.v4.view.MenuItemCompat.setActionView(menuItem, R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}

	/**
	 * Restores the plain refresh item and drops any deferred spinner request.
	 */
	private void hideRefreshProgress()
	{
		if(refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		refreshPending = false;
	}

	// Keeps a playlist that replaces the service's current one in step with the track being played
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Only the service's current playlist decides what is carried over; when it has none, the
		// new list is handed over as it is.
		if((audioService != null) && (newPlaylist != null))
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if(oldPlaylist != null)
			{
				Playlist.checkConsistency();
				if(!oldPlaylist.isEqualTo(playlist))
				{
					// Not the same object; only continue when the contents match
					if(!oldPlaylist.matches(newPlaylist))
						return;
					// The current track is taken by position first, and searched by item when that
					// position is -1 or holds another item; for example if the service plays a
					// track at index 3 and the new list has it at index 5, indexOf gives 5, with
					// the address tried when the item itself is not found.
					int newTrack = oldPlaylist.getCurrentIndex();
					if((newTrack == -1) || !AudioItem.areSame(oldPlaylist.getItem(newTrack), audioService.getCurrentItem()))
					{
						// Use current audioItem to find the equivalent new item index
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							newTrack = newPlaylist.indexOf(currentItem);
							if(newTrack == -1)
								newTrack = newPlaylist.indexOf(currentItem.uri);
						}
						else
						{
							newTrack = -1;
						}
					}
					// An index that was not found stays -1, fails isValidIndex, and the new list
					// keeps its own current index.
					if(newPlaylist.isValidIndex(newTrack))
						newPlaylist.setCurrentIndex(newTrack);
				}
				// The playback state is copied so the new list reports the same playing, paused or
				// stopped state as the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// startIndex is reset whenever the service is given a playlist, as every other
			// hand-over in this class does.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// A negative index means the click hit no row.
		if(index < 0)
			return;
		playTrack(index);

		eventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Group ids tell onContextItemSelected which action was picked and the item id carries the
		// row position: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
		if((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			// Track info is offered only when the row has an item.
			if(audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, the same test setAsSound makes.
			if(showRingtoneOption && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if(showNotificationOption)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if(showAlarmOption)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if(showShareOption)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Row to start on launch, taken from the AutoPlayTrack extra; -1 means none. Whichever runs
	 * first with a bound service, onServiceConnected or refreshList, starts it and resets it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * On connect the service is taken from the binder, the bar refreshed, and the two playlists
	 * reconciled before any autoplay, so playTrack hands the service the right list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentname, IBinder iBinder)
		{
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;

			// Update visibility of Play and Pause buttons
			refreshPlaybackUi();
			if((audioService != null) && isPlayingCurrentPlaylist())
			{
				if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if(blinker != null)
						blinker.start();
				}
			}
			if((playlist != null) && (audioService != null))
			{
				Playlist oldPlaylist = audioService.getPlaylist();
				// A service with no tracks is given this list without starting playback.
				if((oldPlaylist == null) || (oldPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if(playlist.matches(oldPlaylist))
				{
					// When contents match, the screen adopts the service's own instance so the
					// adapter shows the index the service moves; the screen's copy is dropped.
					playlist = oldPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(oldPlaylist);
				}
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					resumePending = false;
				}
				else if(resumePending)
				{
					playTrack(0);
					resumePending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentname)
		{
			// Only the flag changes; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect the shared cache file audio_cache.dat is selected and the activity's own cache
	 * file is passed to mergeAndDelete, and only then does a sync pass start, so the pass works on
	 * the selected file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentname, IBinder iBinder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio521352_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentname) {
			// audioCacheService keeps its reference; startCacheSync checks cacheBound before
			// starting a pass.
			cacheBound = false;
			cacheApi = null;
		}
	};

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * serviceBinding is set before bindService and serviceBound once the connection arrives;
	 * onStart binds only when neither is set, and onStop unbinds both services when either is.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private TextView trackTitleView;
	private CacheSyncTask cacheSyncTask;
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;


	/**
	 * Stored preference keys; the shuffle mode is kept under the key PLAYLIST_MODE, so renaming it
	 * would lose saved settings.
	 */
	private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Brings the bar in line with the service: it looks seekBar up again, and when the service
	 * plays this list it sets the seek range to the duration, the position and both time readouts,
	 * starts the ticker while playing and installs the seek listener; otherwise every control
	 * returns to its idle no-track state.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				int currentTime;
				// Without a loaded track only the progress is zeroed; range and times keep their
				// last values.
				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's title is used only when nothing or the no-track text is shown,
					// so a title or error message already displayed is kept.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getCurrentTitle());
					currentTime = audioService.getCurrentPosition();
					String timeString;
					// -1 from the service means no position, shown as 0:00.
					if(currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						timeString = TimeFormatter.format(currentTime);
					}
					else
					{
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);
					currentTime = audioService.getDuration();
					setTotalTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");

					// progressRunnable reposts itself every 1000 ms while the service keeps
					// playing.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Set up event handlers
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek; setProgress calls from broadcasts and the ticker
						// also reach this listener with fromUser false. The time text follows the
						// thumb in every case, but the player only seeks when it plays this list.
						if(fromUser)
						{
							if(Audio521352.this.audioService != null)
							{
								if(isPlayingCurrentPlaylist())
									Audio521352.this.audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// recyclerView is set in onCreate before any caller runs.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * The list goes to the manager through its static setPlaylist before the SAVE intent is
	 * started, so the service finds it when it handles the intent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev546104.app960961.Audio521352.PlaylistManager.action.SAVE", null, Audio521352.this, Audio521352_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", "Audio521352_playlist.json");
		Audio521352_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The blinker may have left the time readout invisible, so stopping it also makes the readout
	 * visible again.
	 */
	private void stopBlinking()
	{
		if((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ids for the managed dialogs: the info dialog, and the progress dialog whose onPrepareDialog
	 * starts the fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	private View trackInfoView;
	/**
	 * Sets up the bar and list, restores saved dialog and refresh state, reads the autoplay
	 * request, then either asks the manager for the playlist or builds a fixed one at once, and
	 * finally tints the bar from the theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio521352_activity_title);
		// The control bar is inflated into the stub; setInflatedId(-1) keeps the id set in the
		// music_controls layout instead of giving the view a new one.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if(controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(-1);
			View inflatedControls = controls.inflate();
			if(inflatedControls == null)
				controls.setVisibility(View.GONE);
		}

		ImageButton ib;

		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		ib = (ImageButton) Audio521352.this.findViewById(R.id.prev);
		if(ib != null)
		{
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) Audio521352.this.findViewById(R.id.next);
		if(ib != null)
		{
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) Audio521352.this.findViewById(R.id.indicator_shuffle);
		if(ib != null)
			ib.setOnClickListener(this);
		ib = (ImageButton) Audio521352.this.findViewById(R.id.indicator_repeat);
		if(ib != null)
			ib.setOnClickListener(this);

		// Use this setting to improve performance if you know that changes in content do not change the
		// layout size of the RecyclerView

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes never resize it, so notifies
		// skip a relayout.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(adType == -1)
			adType = AdTypeResolver.getAdType(Audio521352.this);
		boolean restoringTrackInfo;
		// State written by onSaveInstanceState; the key names, including LastBad7Html, must match
		// those used there. A saved trackInfoItem means a fetch was under way, so
		// restoringTrackInfo is set.
		if(savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(trackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Get saved status text and set it here
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);

			// These flags bring back the refresh item and its spinner after rotation.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if(intent != null)
		{
			// The launch intent may name a row to play at once; see autoPlayTrack.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		resumePending = false;
		// When the manager is idle, an expandable list is loaded from its saved file, while a
		// fixed list is built here from the resource arrays and shown at once.
		if(!Audio521352_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio521352_track_types, R.array.Audio521352_track_files);
			if(playlistExpandable)
			{
				refreshNeeded = true;
				long maxLoadAge = 86400000L;		// Don't reuse saved playlist older than a day
				// With a track-info dialog shown or being restored, the age limit drops from a day
				// to 0.
				if(showingTrackInfo || restoringTrackInfo)
					maxLoadAge = 0;
				loadPlaylist(maxLoadAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio521352.this);
				expander.name = PlaylistSavedTo;
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio521352_track_files, R.array.Audio521352_track_titles, R.array.Audio521352_track_descriptions, R.array.Audio521352_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is still busy no new request is sent; its broadcast reaches the
			// receivers registered in onStart. Only a fresh start recomputes the expandable flags;
			// a recreated activity keeps the restored ones.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio521352_track_types, R.array.Audio521352_track_files);
				refreshNeeded = playlistExpandable;
			}
			// An expansion in progress shows the spinner, deferred until the menu exists if
			// needed.
			if(Audio521352_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad layout
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get initial rotation setting
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			rotation = display.getRotation();

		// -1 makes the bar take its colours from the theme; onToolbarSwatchReady repeats this with
		// the toolbar's own colours.
		applyToolbarTheme(-1);
	}

	private int rotation = -1;

	/**
	 * Name given to every playlist this screen builds.
	 */
	private static final String PlaylistSavedTo = "Audio521352/playlist_3";

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio521352_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Checks the submenu entries matching the current modes each time the menu is shown; any
	 * repeat mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleModeItem != null)
		{
			SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
			if(shuffleModeSubmenu != null)
			{
				int shuffleModeItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleModeSubmenu.findItem(shuffleModeItemId);
				if(item != null)
					item.setChecked(true);
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if(repeatModeItem != null)
		{
			SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
			if(repeatModeSubmenu != null)
			{
				int repeatModeItemId = R.id.repeat_mode_off;
				switch(getRepeatMode())
				{
					case ALL_TRACKS:
						repeatModeItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatModeItemId = R.id.repeat_mode_single;
						break;
				}
				MenuItem item = repeatModeSubmenu.findItem(repeatModeItemId);
				if(item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is forced into the toolbar as an icon when showShareAction is set, and removed
		// otherwise.
		if(showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				int showAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
				item.setShowAsAction(showAction);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable lists; a spinner requested before the menu
		// existed is shown now that refreshItem is set.
		if(refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshPending)
				showRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		// handled decides whether the superclass also sees the item.
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
				// goto_current_track answers with a no-current-track toast in every case.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Refresh saves the scroll position first, since refreshList restores it when the
				// expanded list arrives.
				saveListPosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
			{
				String message = "";
				// Share text prefers the service's current title, skipped when it is the no-track
				// text, with the address added for remote items; without a loaded track it falls
				// back to the playlist's current item, and with neither to the app name.
				if((audioService != null) && audioService.hasTrack())
				{
					String nowPlaying = audioService.getCurrentTitle();
					if((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, nowPlaying);
					AudioItem currentItem = audioService.getCurrentItem();
					if((currentItem != null) && currentItem.isRemote())
					{
						if(message.length() > 0)
							message = message + " ";
						message = message + currentItem.uri;
					}
				}
				else if((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					message = nowPlayingText(playlist.getCurrentItem());
				}
				String shareText = (message.length() == 0) ? getString(R.string.listening_to, AdTypeResolver.getAppName(this, adType)) : message;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to player service
		if(!serviceBound && !serviceBinding)
		{
			// Both services are bound together and only when neither bound nor binding, so a
			// restart does not bind twice; BIND_AUTO_CREATE creates them if needed.
			serviceBinding = true;
			Intent playerIntent = new Intent("com.mivorio.dev546104.app960961.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, keeping one registration per start.
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960961.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev546104.app960961.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev546104.app960961.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev546104.app960961.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev546104.app960961.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app960961.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960961.Audio521352.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev546104.app960961.Audio521352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev546104.app960961.Audio521352.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev546104.app960961.Audio521352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev546104.app960961.Audio521352.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// The bar is refreshed at once, before the service connects; onServiceConnected refreshes
		// it again.
		refreshPlaybackUi();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Scroll position is saved on every pause so restoreListPosition can use it when the list
		// is rebound.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; the next onPause
		// clears the mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The item whose info is being fetched is saved so onCreate can tell a fetch was in
		// progress.
		if(trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise none is
		// written and onCreate restores 0.
		if(showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return from the background an expandable list is refreshed by the manager's last
		// status: EXPANDED re-expands from resources, SAVED reloads the saved file under the
		// one-day limit, and any other status does nothing.
		if(playlistExpandable)
		{
			PlaylistStatus status;
			AdManager.resume();
			status = Audio521352_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);	// Don't reuse saved playlist older than a day
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The list is saved unless the manager is already saving or expanding, and an expansion
		// here saves by itself.
		if(playlistExpandable)
		{
			if(!Audio521352_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		// A running cache pass is cancelled because the cache service is about to be unbound.
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both services are unbound and all three flags cleared, so the next onStart binds again.
		if(serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			unbindService(cacheConnection);
			cacheBound = false;
			serviceBound = false;
			serviceBinding = false;
		}
		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	public void onDestroy()
	{
		// A running info fetch is cancelled and its item forgotten before the activity goes away.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	private int toolbarColor;
	/**
	 * bgColor -1 leaves the control bar background unchanged; textColor is passed on to
	 * applyToolbarTheme, where -1 means use the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		// Set more background color(s)
		if(bgColor != -1)
		{
			toolbarColor = bgColor;
			LinearLayout root = (LinearLayout) findViewById(R.id.music_controls);
			if(root != null)
				root.setBackgroundColor(toolbarColor);
		}

		// Set text color(s)
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onClick(View view)
	{
		if(view == null)
			return;
		switch(view.getId())
		{
			case R.id.play:
				// Play hands the screen's list to the service and starts its current index, 0 when
				// there is no list.
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					eventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				// Pause playback
				if(audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				break;
			case R.id.stop:
				// Stop playback
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			// Previous and next go through the service only when it plays this list; otherwise
			// they move the list's current index and redraw the rows without starting playback.
			case R.id.prev:
				// Go to previous
				if(isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				// Go to next
				if(isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
			{
				// The indicator toggles between sequential and shuffle and confirms the new mode
				// in a toast.
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

				break;
			}
			case R.id.indicator_repeat:
			{
				Playlist.RepeatMode newMode;
				Playlist.RepeatMode oldMode = getRepeatMode();

				// Each tap moves repeat one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
				// ALL_TRACKS back to OFF.
				switch(oldMode)
				{
					case OFF:
						newMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(newMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						newMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(newMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						newMode = Playlist.RepeatMode.OFF;
						setRepeatMode(newMode, getString(R.string.repeat_is_off));
						break;
				}
				break;
			}
		}
	}

	/**
	 * Called once per id until removeDialog discards the dialog; the info dialog keeps its
	 * inflated view in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GET_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog stops the fetch only while one runs;
						// removeDialog makes the next request build a new progress dialog, and its
						// onPrepareDialog starts a new fetch.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							Audio521352.this.removeDialog(DIALOG_GET_TRACK_INFO);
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

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// Item ids carry the row position set in onCreateItemContextMenu; -1 goes to the
		// superclass.
		int index = item.getItemId();
		if(index == -1)
			return super.onContextItemSelected(item);
		Intent intent = null;
		switch(item.getGroupId())
		{
			// Groups 1 to 3 set a sound: the settings-write permission is asked first where
			// needed, and its result re-enters the storage-permission step from onActivityResult.
			case 1:
            {
                if(showRingtoneOption)
                {
                    if(canWriteSettings())
                    {
                        // Handle ringtone selected from player
                        requestStoragePermission(REQUEST_SET_RINGTONE, index);
                    }
                    else
                    {
                        // Have to ask for write permission
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                    }
                }
                break;
            }
            case 2:
            {
                if (showNotificationOption)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_SET_SOUND, index);
                    }
                    else
                    {
                        // Have to ask for write permission
                        requestWriteSettingsPermission(REQUEST_SET_SOUND, index);
                    }
                }
                break;
            }
            case 3:
            {
                if (showAlarmOption)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_SET_ALARM, index);
                    }
                    else
                    {
                        // Have to ask for write permission
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                    }
                }
                break;
            }
            case 4:
            {
                if(showShareOption)
                {
                    // Shares the row's text from nowPlayingText; the send intent starts only when
                    // an item was found.
                    String mimeType = "text/plain";
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            String message = nowPlayingText(audioItem);
                            if(message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AdTypeResolver.getAppName(Audio521352.this, adType));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType(mimeType);
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(Audio521352.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio521352.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                        startActivity(intent);
                }
                break;
            }
			// Track info only records the item and shows the progress dialog; the fetch itself
			// starts in onPrepareDialog.
			case 6:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						trackInfoItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			// Download then play: a pending PLAY intent with this row, the list id, the manager
			// prefix and the title is handed to the cache service, which fires it once the file is
			// ready; a second pending intent lets the player reload the saved list.
			case 11:
			{
				if(playlist == null)
					break;
				AudioItem audioItem = playlist.getItem(index);
				if(audioItem != null)
				{
					if(audioItem.isDownloadable())
					{
						if(!audioItem.type.isLiveStream())
						{
							// Download if not cached, and play once downloaded
							int nextId = IdGenerator.nextId();
							Playlist thisPlaylist = this.playlist;
							String itemTitle = audioItem.title;
							intent = new Intent("com.mivorio.dev546104.app960961.audio.action.PLAY", null, Audio521352.this, AudioService.class);
							intent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", index);
							intent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
							if(thisPlaylist != null)
								intent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_ID", thisPlaylist.id);
							intent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_MANAGER_PREFIX", Audio521352_PlaylistManager.getPrefix());
							if((itemTitle != null) && !itemTitle.isEmpty())
								intent.putExtra("com.mivorio.dev546104.app960961.extra.TITLE", itemTitle);
							Intent onLoadIntent = Audio521352_PlaylistManager.createLoadIntent(Audio521352.this, "Audio521352_playlist.json");
							// Each PendingIntent gets its own id from IdGenerator, since two with
							// equal intents and the same request code would resolve to the same
							// pending intent and keep the first one's extras.
							intent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio521352.this, IdGenerator.nextId(), onLoadIntent, 0));
							PendingIntent pendingPlayIntent = PendingIntent.getService(Audio521352.this, nextId, intent, 0);
							if(pendingPlayIntent != null)
							{
								if(audioCacheService != null)
									audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
								else
								{
									// Without a bound cache service the same download-and-play
									// request goes to it as a DOWNLOAD intent with AUTOPLAY set.
									intent = new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY_INTENT", pendingPlayIntent);

									startService(intent);
								}
								eventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Download only, through the bound service or else a DOWNLOAD intent with AUTOPLAY
			// false; live streams and non-downloadable items are skipped.
			case 12:
			{
				if(playlist == null)
					break;
				AudioItem audioItem = playlist.getItem(index);
				if(audioItem != null)
				{
					if(audioItem.isDownloadable())
					{
						if(!audioItem.type.isLiveStream())
						{
							if(audioCacheService != null)
								audioCacheService.downloadFile(audioItem.uri);
							else
							{
								intent = new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancelling needs the bound cache service; without it nothing happens.
				if((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				playTrack(index);
				eventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only on the row that is the current track of the list the service
			// plays; startIndex and autostart are reset first.
			case 16:
				// Pause
				if((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(index)))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// Stop
				if((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
			{
				// Reset
				boolean listChanged = false;
				// Reset rewinds the stored progress to 0; for the row playing now the player also
				// seeks to 0. The list redraws only when something changed.
				if((audioService != null) && (playlist != null))
				{
					if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if(audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
						listChanged = true;
					}
					else
					{
						if(audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
							listChanged = true;
						}
					}
					if(listChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19:
			{
				if(playlist == null)
					break;

				AudioItem audioItem = playlist.getItem(index);
				if(audioItem != null)
				{
					// Deletes the cached copy through the bound service, or through a DELETE
					// intent when the service is not bound.
					if(audioCacheService != null)
						audioCacheService.deleteCachedFile(audioItem.uri);
					else
					{
						intent = new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group returns true, even when its checks stopped the action.
		return true;
	}


	/**
	 * Switches for the context-menu and toolbar entries; all start true, and the context-menu ones
	 * are checked again when an entry is picked.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	private boolean blinkOn = false;
	/**
	 * blinker calls this runnable repeatedly, flipping the time readout between visible and
	 * invisible while paused; blinkOn holds the next state.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Created with the activity on the main thread, so runnables posted from fetch callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Runs on every showDialog. For the info dialog it fills the title and shows each of artist,
	 * album, year, stream details and description with its heading and divider only when
	 * non-empty; for the progress dialog it starts the fetch that suits the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				if(showingTrackInfo && (trackInfoView != null))
				{
					int headVis;
					int lineVis;
					View heading;
					View line;
					TextView text;

					// Title
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(textView != null)
					{
						// An empty title shows the track-has-no-title text.
						textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Artist
					headVis = View.GONE;
					lineVis = View.GONE;
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						headVis = View.VISIBLE;
						lineVis = View.VISIBLE;
					}
					if(heading != null)
					{
						heading.setVisibility(headVis);
					}
					if(line != null)
					{
						line.setVisibility(lineVis);
					}
					if(text != null)
					{
						if(headVis == View.VISIBLE)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
						else
						{
							text.setVisibility(View.GONE);
						}
					}

					// Album
					headVis = View.GONE;
					lineVis = View.GONE;
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);

					if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						headVis = View.VISIBLE;
						lineVis = View.VISIBLE;
					}
					if(heading != null)
					{
						heading.setVisibility(headVis);
					}
					if(line != null)
					{
						line.setVisibility(lineVis);
					}
					if(text != null)
					{
						if(headVis == View.VISIBLE)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
						else
						{
							text.setVisibility(View.GONE);
						}
					}
					// Year
					headVis = View.GONE;
					lineVis = View.GONE;
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);

					if((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						headVis = View.VISIBLE;
						lineVis = View.VISIBLE;
					}
					if(heading != null)
					{
						heading.setVisibility(headVis);
					}
					if(line != null)
					{
						line.setVisibility(lineVis);
					}
					if(text != null)
					{
						if(headVis == View.VISIBLE)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
						else
						{
							text.setVisibility(View.GONE);
						}
					}
					// Shoutcast Info
					headVis = View.GONE;
					lineVis = View.GONE;
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						headVis = View.VISIBLE;
						lineVis = View.VISIBLE;
					}
					if(heading != null)
					{
						heading.setVisibility(headVis);
					}
					if(line != null)
					{
						line.setVisibility(lineVis);
					}
					if(text != null)
					{
						if(headVis == View.VISIBLE)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
						else
						{
							text.setVisibility(View.GONE);
						}
					}

					// Description
					headVis = View.GONE;
					lineVis = View.GONE;
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);

					if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						headVis = View.VISIBLE;
						lineVis = View.VISIBLE;
					}
					if(heading != null)
					{
						heading.setVisibility(headVis);
					}
					if(line != null)
					{
						line.setVisibility(lineVis);
					}
					if(text != null)
					{
						if(headVis == View.VISIBLE)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the text has been laid out;
							// the offset is trackInfoScrollY, 0 for a freshly opened dialog.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
						else
						{
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_GET_TRACK_INFO:
			{
				// trackInfoItem is copied into a final local for the callbacks, which clear the
				// field when they finish.
				final AudioItem item = trackInfoItem;
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						// Streaming URL. Fetch stream info unless this URL already gave bad HTML
						if(isNewHtml(item.uri))
						{
							Audio521352.this.trackInfoItem = item;
							// $16 shows the info and remembers an address whose page can't be read.
							HtmlFetchTask.LoadListener streamCallback = new Audio521352$16(Audio521352.this, item);
							HtmlFetchTask streamTask = new HtmlFetchTask(streamCallback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
						else
						{
							// A page that failed before is not fetched again; the dialog opens
							// with no stream details.
							showTrackInfo(item, ShoutcastInfo.empty());
						}
						break;
					}

					// Other items use a track-info callback: it clears the task fields and posts
					// to the main thread, where the title falls back to the item's own when the
					// info has none and missing info leaves artist, album and year empty.
					trackInfoItem = item;
					TrackInfoListener callback = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(final TrackInfo info)
						{
							trackInfoTask = null;
							trackInfoItem = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GET_TRACK_INFO);
										trackInfoTitle = ((info != null) && (info.title != null) && (info.title.length() > 0)) ? info.title : item.title;
										trackInfoAlbum = (info != null) ? info.album : "";
										trackInfoArtist = (info != null) ? info.artist : "";
										trackInfoYear = (info != null) ? info.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};

					// Assets are read through a file descriptor from the app's assets; other items
					// are fetched from their address.
					if(item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try
						{
							String assetFile = item.uri;
							// While the playlist is still loading its folder is unknown, so only the
							// title and description are shown.
							if(playlist == null)
								throw new IOException("Playlist not loaded");
							String assetFolder = playlist.folder;
							// The asset path is folder/uri when the playlist names a folder, for
							// example music and track.mp3 give music/track.mp3, and the bare uri
							// otherwise.
							String assetPath = (assetFolder != null) && !"".equals(assetFolder) ? assetFolder + "/" + assetFile : assetFile;
							// openFd throws IOException when the asset cannot be opened, which
							// lands in the fallback below.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch(IOException ex)
						{
							// The fallback clears the task fields and shows the dialog with title
							// and description only, on the main thread.
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										// Show what is known about the item without its metadata
										Audio521352.this.removeDialog(DIALOG_GET_TRACK_INFO);
										fillTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										Audio521352.this.showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
						break;
					}

					RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[]{item.uri});
				}
				else
				{
					// With no item to fetch, the progress dialog is removed instead of being left
					// spinning.
					if(handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						});
					}
				}

				break;
			}
		}
	}

	/**
	 * Makes row index current in the screen's list, then, if the adapter has an item there and the
	 * service exists, gives the service this list and sends PLAY with the index. A bound service
	 * gets the bar refreshed now; otherwise the PLAY intent is also used to bind. Nothing is sent
	 * while audioService is null.
	 */
	protected void playTrack(int index)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// The item check goes through the adapter's list; recyclerView is set in onCreate.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem pressedAudioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if(pressedAudioItem != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", index);
				startService(playIntent);

				// Forces setTrackTitle to look the title view up again.
				trackTitleView = null;
				if(!serviceBound)
				{
					serviceBinding = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Ticker for the seek bar and elapsed time: each run reads the position and reposts itself
	 * after 1000 ms while the service plays, so it ends by itself on pause or stop and is
	 * restarted by refreshPlaybackUi.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
}
