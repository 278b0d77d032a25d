package com.mivorio.dev546104.app960961;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the transport and mode buttons, and as PlaylistAdapter's
 * row-click and context-menu listener, so refreshList passes this three times when it creates the
 * adapter.
 */
public class Audio521411
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Maximum age, in milliseconds, of a saved playlist that onCreate and onRestart ask to load:
     * 86,400,000 / 1000 / 60 / 60 gives 24 hours.
     */
    private static final long SAVE_POSITION_WINDOW_MS = 86400000L;
    /**
     * File name the cache service is told to select as soon as cacheConnection connects.
     */
    private static final String API_RESOURCE = "audio_cache.dat";
    private static boolean defaultEnabled = true;
    protected RecyclerView recyclerView;
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;

    private String statusText;

    /**
     * Stays -1 until onCreate fills it from AdTypeResolver.getAdType; it is later passed to
     * AdTypeResolver.getAppName to build the fallback share text when no track text is available.
     */
    int accentColor = -1;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is used once,
     * by onServiceConnected or refreshList, and both reset it to -1 afterwards.
     */
    private int autoPlayTrack = -1;

    /**
     * Both icon colours start equal and are overwritten by applyToolbarColors. The active colour
     * tints the play, pause, prev and next buttons, the title and the times, and the inactive
     * colour tints the shuffle and repeat indicators while those modes are off.
     */
    private int activeIconColor = -536870913, inactiveIconColor = -536870913, toolbarColor;

    private AudioService audioService;

    /**
     * serviceBound follows the audio connection, and bindRequested stops onStart and playTrack
     * from binding a second time while a bind is pending; onStop clears both. retainingInstance is
     * set true when the instance is retained across a configuration change and false again in
     * onPause.
     */
    private boolean serviceBound = false, bindRequested = false, retainingInstance;
    /**
     * Connection to AudioService. When it connects, the activity and the service settle on one
     * Playlist: the service takes the local list if it has none, or the activity adopts the
     * service's list if the two match, and any pending auto-play runs after that.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service rather than the service itself, so
            // get() may yield null; the steps below check audioService before they use it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;
            // Runs before the list hand-over below, so the controls first show whatever the
            // service was already doing.
            updatePlaybackUi();

            // The paused state is shown by blinking the current time.
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Nothing is handed over until both a local list and the service exist; a list that
            // arrives later goes through syncServicePlaylist from PlaylistManagerReceiver.
            if (playlist != null && audioService != null) {
                final Playlist oldList = audioService.getPlaylist();

                if (oldList == null || oldList.size() == 0) {
                    // Service has no playlist. Set the local playlist into the service.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Auto-start is switched off at this and every other hand-over, so giving the
                    // service a list is not what starts playback; playTrack and onClick send a
                    // separate play intent for that.
                    audioService.setAutoStart(false);
                } else {
                    // Service has a playlist. Use it locally if it is the same list.
                    if (playlist.matches(oldList)) {
                        // The local field now points at the service's own instance, so index and
                        // state changes the service makes show in the rows without copying; the
                        // adapter is switched to the same object.
                        playlist = oldList;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(oldList);
                        }
                    }
                }

                // A track named by the launching intent wins over a pending auto-play of the first
                // track, and each is cleared after one use so a later reconnect does not replay
                // it. Unlike refreshList, this path plays without first checking whether the
                // service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            // The icons are refreshed from getShuffleMode and getRepeatMode, which read shared
            // preferences first and only fall back to the list or the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }

    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheBinding;
    /**
     * Connection to AudioCacheService; on connect it prepares the cache file and starts a
     * CacheSyncTask that brings each row's cache state in line with the files and with playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // selectFile runs before mergeAndDelete, so the service already has API_RESOURCE
            // selected when it is handed the per-activity file name.
            cacheService.selectFile(API_RESOURCE);

            cacheService.mergeAndDelete("Audio521411_cache.dat");

            // The rows' cache states are brought in line with the files and the playback.
            cacheSyncTask = new CacheSyncTask();
            // The task takes no constructor argument; activity must be set before execute because
            // doInBackground reads its fields first thing.
            cacheSyncTask.activity = Audio521411.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService itself is not cleared here, so code that checks it for null still sees
            // the old instance after a disconnect.
            cacheBound = false;
            cacheBinding = null;
        }

    };

    /**
     * Held so onStop can cancel a sync that is still running; a new task is made on every cache
     * connection.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created in onCreate; the three receivers are registered with it in onStart and removed in
     * onStop, so they only hear broadcasts sent through LocalBroadcastManager inside this app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * refreshMenuItem is the toolbar refresh item, null when needRefreshAction is false.
     * startProgressWhenReady remembers a showRefresh call made before the menu existed, so
     * onCreateOptionsMenu can replay it. playlistExpandable selects the load, expand and save
     * path; all three flags survive recreation through the saved instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable, startProgressWhenReady, needRefreshAction;
    private boolean autoPlayPending;

    private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
	/**
	 * All true here. Each gates one context-menu entry or, for allowShareMenu, the toolbar share
	 * item, and onContextItemSelected checks the same flag again before acting on a choice.
	 */
	private boolean allowRingtone = true, allowNotificationSound = true, allowAlarmSound = true,
			allowShare = true, allowShareMenu = true;

	/**
	 * Texts shown by the track info dialog. showTrackInfo or the TrackInfoListener fills them,
	 * onPrepareDialog reads them, and they are saved and restored with the instance so the dialog
	 * can be rebuilt after rotation.
	 */
	String trackInfoAlbum, trackInfoArtist, trackInfoTitle, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being looked up. It is saved as a parcelable, and when onCreate finds it
     * restored it asks PlaylistManager for a saved playlist with a max age of 0 instead of the
     * 24-hour window.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row position waiting for a permission
     * answer; -1 in either means nothing is waiting. The type doubles as the runtime permission
     * request code.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;

    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so each new message replaces the text of the last one
     * instead of making another toast.
     */
    private Toast toast = null;
    /**
     * trackInfoView is the content of the track info dialog, inflated in onCreateDialog.
     * showingTrackInfo is true while that dialog should be up, trackInfoScrollY is its description
     * scroll offset, and trackInfoTask is the running info lookup that cancelling the progress
     * dialog stops.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    LoadTask trackInfoTask;
    /**
     * Uri of the last live stream whose status page gave no info; isNewHtml compares against it so
     * that stream's page is not fetched again. It is declared volatile, so a write from any thread
     * is seen by the next read.
     */
    volatile String lastBadHtml;

    /**
     * Created with the activity, so it posts to the main thread's looper; dialog changes from
     * lookup callbacks are posted through it.
     */
    private final Handler handler = new Handler();

    private boolean blinkVisible = false;
    /**
     * Each tick shows or hides the current time and flips blinkVisible for the next tick, so the
     * time flashes while playback is paused; hideBlink stops it and leaves the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time, then re-posts itself one second later only while
     * the service is playing, so the loop ends on its own at pause or stop; onStop also ends it by
     * clearing seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the time label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it whether the
     * parent can be reached under the material theme.
     */
    private static MivorioActivity.ThemeHelper themeChecker = new MivorioActivity.ThemeHelper();

    /**
     * Constructs a user-friendly string describing the given item,
     * used when sharing what is playing.
     *
     * @param playingItem the item to generate text from.
     */
    private String getNowPlayingText(AudioItem playingItem) {
        String nowPlaying = "";
        if (playingItem != null) {
            String title = playingItem.title;
            if (title != null && title.length() > 0) {
                String artist = playingItem.artist;
                String album = playingItem.album;
                String year = playingItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Details go in brackets after the title, comma-separated in artist, album, year
                // order, skipping empty ones; for example title Song, no artist, album Live and
                // year 1999 give Song (Live, 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlaying += album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }

                    nowPlaying += ")";
                } else {
                    // With no artist, album or year the title stands alone, without brackets.
                    nowPlaying = title;
                }


                // Remote items also get their uri appended after a space, so the shared text
                // carries the stream or file address.
                boolean hasLink = playingItem.isRemote();

                if (hasLink) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += playingItem.uri;
                }
            } else {
                // With no title the uri alone is used; with neither a title nor a uri the text
                // stays empty.
                String url = playingItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = playingItem.uri;
                }
            }
        }

        // The text is always passed through the listening_to format string, whether or not
        // anything was found above.
        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * Runs the storage permission step of setting a sound. The type and row are stored first so
     * the rationale dialog and onRequestPermissionsResult can finish the job later; when
     * permission is already granted the sound is set at once and the waiting values are cleared.
     */
    private void checkPermissionThenSet(int sound_type, int position) {
        pendingRequestCode = sound_type;
        pendingTrackIndex = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {

            // When the platform says a rationale should be shown, the request goes through a
            // confirm dialog: OK requests the permission, while Cancel or dismissing clears the
            // waiting type and row.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio521411.this,
                                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        sound_type);
            }

            // Returns with the waiting type and row still set; onRequestPermissionsResult uses
            // them and then clears them.
            return;
        }

        // Sound types map as 1 ringtone, 2 notification, 3 alarm; any other value sets nothing but
        // still clears the waiting values below.
        switch (sound_type) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Audio521411_PlaylistManager to load the saved playlist file if it is no older than
     * maxSaveAge. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts, adopting the list or starting an expansion.
     */
    private void loadPlaylist(long maxSaveAge) {
        Intent serviceIntent = new Intent("com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.action.LOAD",
                null, this, Audio521411_PlaylistManager.class);

        serviceIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME",
                "Audio521411_playlist.json");

        // Maximum age of a saved playlist that may be loaded.
        serviceIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSaveAge);

        startService(serviceIntent);
    }

    /**
     * Shows the info dialog for a live stream from its fetched status. The task and waiting item
     * are cleared at once, so cancelling the progress dialog no longer targets a finished lookup;
     * the dialog swap itself is posted to handler.
     */
    void showTrackInfo(final AudioItem infoItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // rebuilds it through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText = "";

                    // Compared by reference with ShoutcastInfo.empty(), so only null and that
                    // shared instance take the plain-title path.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        // A non-empty song title is placed under the item title after a blank
                        // line: item Radio and song Set give Radio, two line separators, then Set.
                        String trackName = shoutcastInfo.getSongTitle();
                        if (trackName.length() > 0) {
                            trackName = infoItem.title + lineSep + lineSep + trackName;
                        } else {
                            trackName = infoItem.title;
                        }

                        trackInfoTitle = trackName;

                        // A status of 0 is reported as offline; any other value is reported
                        // as online.
                        shoutcastText = getString(shoutcastInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSep;

                        // Each status line ends with the platform line separator; the bitrate line
                        // comes last and has none.
                        shoutcastText += getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSep;

                        shoutcastText += getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners) + lineSep;

                        shoutcastText += getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners) + lineSep;

                        shoutcastText += getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = infoItem.title;
                    }

                    trackInfoShoutcast = shoutcastText;

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = infoItem.description;

                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the dialog only while it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(infoItem.uri);
                }
            });
        }
    }

    /**
     * The track-info callbacks ($17, $18) close a lookup through these three: the finished task
     * no longer answers a cancel, an info dialog left from an earlier track is dropped, and the
     * info dialog opens at its top.
     */
    void clearTrackInfoLoader() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void updateContextMenuDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    void latestMessageUI() {
        trackInfoScrollY = 0;
    }

    /**
     * Tints the shuffle button: SHUFFLE keeps the current image and uses the active colour, while
     * SEQUENTIAL and any other mode restore the shuffle image and use the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleModeView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleModeView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleModeView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleModeView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleModeView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and then to the service's list, updates the icon,
     * stores the mode under PLAYLIST_MODE and shows the toast when one is given; the options menu
     * passes null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Only switching to SHUFFLE reorders here; switching to SEQUENTIAL changes the mode
            // field and leaves the order as this method found it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Skips a second shuffle when the service list has the same order as the local list,
                // which was already shuffled above.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Remember changes in shared preferences
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                // commit writes the preference synchronously, so the next getShuffleMode call
                // already reads the new mode.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Picks the image and tint for the repeat button: OFF shows the plain repeat image inactive,
     * ONE_TRACK the repeat-one image active, and ALL_TRACKS the plain repeat image active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatModeView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatModeView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatModeView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatModeView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatModeView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service through its own setter and on the local list's field,
     * then updates the icon, stores the mode under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Remember changes in shared preferences
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows an OK/Cancel message box. Both buttons go to one listener, which tells them apart by
     * its which argument; the cancel listener covers Back or a tap outside the box.
     */
    private void showConfirmDialog(String confirmText,
                                   DialogInterface.OnClickListener onButtonClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(confirmText)
                .setPositiveButton(android.R.string.ok, onButtonClickListener)
                .setNegativeButton(android.R.string.cancel, onButtonClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * The pause button replaces play only when the service is playing and is on this activity's
     * list, so playback of another list still shows play. The buttons are looked up once and then
     * cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * gives for that name exists on disk.
     */
    private boolean isCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null gives false. With lastBadHtml
     * set to a stream's uri, asking again for that uri gives false and the status fetch is
     * skipped.
     */
    private boolean isNewHtml(String html) {
        boolean returnVal = false;

        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                returnVal = true;
            }
        }

        return returnVal;
    }

    /**
     * Shows the platform system settings page so the user can grant the write settings permission.
     * onActivityResult then completes the set action.
     * @param sound_type the sound type requested
     * @param position the adapter position selected to be set
     */
    private void requestWriteSettingsPermission(int sound_type, int position) {
        // Stored before the dialog so onActivityResult can resume with the same type and row.
        pendingRequestCode = sound_type;
        pendingTrackIndex = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the write-settings page for this app
                                // rather than the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev546104.app960961"));
                                // onActivityResult matches this request code to resume the waiting
                                // set after the user returns.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the track
     * the service is currently on.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldList = audioService.getPlaylist();

            if (oldList != null) {
                Playlist.checkConsistency();

                // Callers assign the new list to playlist before calling, so this asks whether the
                // service already holds an equal list; if it does, no index needs carrying over.
                if (!oldList.isEqualTo((Object) playlist)) {
                    // A service list that does not match the new one is left alone: the method
                    // returns before handing anything over.
                    if (!oldList.matches(newPlaylist)) {
                        return;
                    }

                    // The service list's current index is trusted only when the item there is the
                    // service's current item; otherwise that item is searched for in the new list
                    // by item, then by uri.
                    int rawIndex = oldList.getCurrentIndex();

                    if (rawIndex == -1 ||
                            !AudioItem.areSame(oldList.getItem(rawIndex), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            rawIndex = newPlaylist.indexOf(currentItem);

                            if (rawIndex == -1) {
                                // Try again with just the URI.
                                rawIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            rawIndex = -1;
                        }
                    }

                    // An index that was not found, -1, is not applied, so the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(rawIndex)) {
                        newPlaylist.setCurrentIndex(rawIndex);
                    }
                }

                // The new list takes the service's playback state, so row drawing sees the same
                // state the service reports.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Every hand-over to the service in this class is followed by startIndex = 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty text. The toast is made once with empty text and then re-texted, so
     * rapid messages replace each other instead of queueing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio521411.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Recolours the player controls. A swatch of -1 means the active colour comes from the toolbar
     * theme's text colour; if that theme attribute is unset the active colour keeps its previous
     * value. The inactive colour is derived from the toolbar theme and the active colour, or
     * equals the active colour when no toolbar theme is set.
     */
    private void applyToolbarColors(int colorSwatchPreferred) {
        if (colorSwatchPreferred == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(Audio521411.this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeIconColor = ThemeUtils.getTextColor(
                        ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            activeIconColor = colorSwatchPreferred;
        }

        inactiveIconColor = activeIconColor;

        int toolbarTheme = ThemeUtils.resolveAttr(Audio521411.this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme), activeIconColor);
        }

        // Transport buttons, title and times take the active colour; shuffle and repeat start
        // inactive until their update methods retint them.
        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(activeIconColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeIconColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
            ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

            if (repeatView != null) {
                repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
            }


        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, that the item is not a
     * live stream, and a phone for ringtones, showing a long toast and stopping at the first
     * failure. It then starts SetRingtoneService with the item, the list folder and the ringtone
     * type.
     */
    private void setRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
            AudioItem selectedItem = null;
            Playlist list = playlist;

            if (list != null) {
                selectedItem = (list.isValidIndex(position) ? list.getItem(position) : null);

				if (selectedItem != null) {
                    // A live stream is refused with a toast naming the sound type that was asked
                    // for.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, 
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Only the ringtone type needs a phone; notification and alarm sounds go ahead
                    // on devices without one.
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // The service does the actual work; this method returns right after starting
                    // it.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.AUDIO_FOLDER", list.folder);
                    intent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
				} else {
                    // Should never happen.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                // Should never happen.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            // getSoundTypeName throws for values other than the three RingtoneManager types, which
            // are the only ones passed to this method.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
	}
	
	/**
	 * Looks the view up once and caches it; a missing view is ignored.
	 */
	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

    /**
     * Starts a track: sets the local current index, hands the list to the service and sends a play
     * intent carrying the track index. The item is taken from the adapter, so without an adapter,
     * with an empty row or with no service, only the local index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

		AudioItem selectedItem = null;
		
		PlaylistAdapter inspectItemAdapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (inspectItemAdapter != null) {
			selectedItem = (AudioItem) inspectItemAdapter.getItem(index);
		}
		
		if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent playActionIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            playActionIntent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX",
                    index);

            startService(playActionIntent);

            // Clearing the cached title view makes updatePlaybackUi take the title from the
            // service on its next run.
            trackTitleView = null;

            // When the service is not bound yet, the same intent is used to bind and
            // onServiceConnected refreshes the UI; bindRequested stops onStart from binding again
            // meanwhile.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playActionIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
		}
	}
	
	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return name;
	}

	/**
	 * statusText keeps the text even when the view is missing; updatePlaybackUi and the receivers
	 * compare it with the no_track string, and it is saved for recreation.
	 */
	private void setTrackTitle(String titleText) {
        statusText = titleText;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

    /**
     * Asks Audio521411_PlaylistManager to rebuild the playlist from the four resource arrays and
     * save it afterwards. A list built with the remembered modes and the owner class, without
     * adding tracks, is registered as current first; the result comes back as PLAYLIST_EXPANDED,
     * and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent serviceIntent =
                new Intent("com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.action.EXPAND",
                        null, this.getApplicationContext(), Audio521411_PlaylistManager.class);

        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);

        // Same name as the list built from resources in onCreate.
        builder.name = "Audio521411" + "/" + "playlist_6";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio521411_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio521411_track_files);

        serviceIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio521411_track_titles);

        serviceIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio521411_track_descriptions);

        serviceIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio521411_track_types);

        serviceIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME",
                "Audio521411_playlist.json");

        // Asks the manager to save the expanded list to the same file that loadPlaylist and
        // savePlaylist use.
        serviceIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        // Animate the icon.
        showRefresh();
    }

	/**
	 * Shows playlist in the list view. The adapter is made once, with this activity as all three
	 * listeners and the row layout, and later only gets the new list. After the scroll position is
	 * restored, a waiting auto-play runs only if the service is stopped, or paused on a list that
	 * does not match.
	 */
	private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio521411);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter typedAdapter = (PlaylistAdapter) adapter;

            if (typedAdapter != null) {
                typedAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceIsDifferent = (!playlist.matches(audioService.getPlaylist()));

                // Auto-play runs only when the service is stopped, or when it is paused on a list
                // that does not match this one.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && serviceIsDifferent)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is used up whether or not playback started, so a later list reload
                // does not replay it.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean serviceIsDifferent = (!playlist.matches(audioService.getPlaylist()));

                if (audioService.isStopped() ||
                        (audioService.isPaused() && serviceIsDifferent)) {
                    playTrack(0);
                }
            } else {
                // Without any auto-play request the method ends here and leaves autoPlayPending
                // untouched.
                return;
            }

            autoPlayPending = false;
        }
	}
	
	/**
	 * Named preferences that hold the shuffle and repeat modes; the list position instead uses
	 * getPreferences, which is private to this activity.
	 */
	private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app960961.AudioActivity", MODE_PRIVATE);
	}

    /**
     * Prefers the stored mode. loadRepeatMode only returns null when no preferences object is
     * available; otherwise a missing key gives OFF, so the list and service fallbacks are reached
     * only in that null case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored mode, then the local list, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stored strings are the enum constant names written by setRepeatMode; Enum.valueOf throws
     * IllegalArgumentException for any other string.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();

        return prefs != null ?
                Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default, under the same valueOf rule as
     * loadRepeatMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();

        return prefs != null ?
                Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, plus the list's
     * playback state and current index when a list exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Gets a value indicating whether the audio service is playing the
     * current playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 (M) writing system settings needs no user grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone, and a missing manager
     * counts as a phone. A Wi-Fi-only tablet that reports PHONE_TYPE_NONE gets false, which hides
     * the ringtone menu entry and blocks setRingtone for that type.
     */
    private boolean isPhoneAvailable() {
        boolean returnValue = false;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * Only MEDIA_MOUNTED passes; read-only or absent storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Swaps the refresh item for a progress view when the menu exists; otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu shows the spinner once the menu is
     * built.
     */
    private void showRefresh() {
        boolean needsStart = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            needsStart = false;
        }

        this.startProgressWhenReady = needsStart;
    }

    /**
     * Restores the plain refresh icon and drops any spinner request still waiting for the menu.
     */
    private void hideRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up on every call because onStop clears it. When the service is on this list the bar
     * is enabled and filled; otherwise everything is reset to no track, the blink stops and the
     * rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, nothing has been shown or
                    // it reads no_track, so a now-playing text from the service's broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int position = audioService.getCurrentPosition();
                    String positionText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTime(positionText);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // The progress loop starts only while playing; progressUpdater re-posts itself
                    // from then on.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on every call. It seeks only for user drags while
                // the service is on this list, but always moves the time label to the dragged
                // position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands playlist to Audio521411_PlaylistManager as its current list before sending SAVE, so
     * the manager saves this list into the same file loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.action.SAVE",
                null, this, Audio521411_PlaylistManager.class);

        serviceIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME",
                "Audio521411_playlist.json");

        Audio521411_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Stops blinking and makes the time visible again, so it is never left hidden mid-blink.
     * Nothing happens until the time view has been looked up.
     */
    private void hideBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev546104.app960961.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row is played
     * through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu. Every entry uses the row position as its item id and its action as its
     * group id, which onContextItemSelected reads back. Track info needs a non-null item, and the
     * ringtone entry also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Only show the menu if the selected position is in the bounds of the current list.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem pickedItem = playlist.getItem(position);

        if (pickedItem != null) {
            menu.setHeaderTitle(pickedItem.title);

            menu.add(AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Only show ringtone item if allowed and the device has a phone.
		if (allowRingtone && isPhoneAvailable()) {
			menu.add(AUDIO_CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

        if (allowNotificationSound) {
		    menu.add(AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (allowAlarmSound) {
		    menu.add(AUDIO_CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (allowShare) {
            menu.add(AUDIO_CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Context-menu group ids. The ringtone, notification and alarm groups equal the sound types 1
     * to 3 used by checkPermissionThenSet; the cache groups and the play, pause, stop and reset
     * groups are handled in onContextItemSelected.
     */
    final static private int
            AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO = 6,
            AUDIO_CONTEXT_MENU_GROUP_RINGTONE = 1,
            AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION = 2,
            AUDIO_CONTEXT_MENU_GROUP_ALARM = 3,
            AUDIO_CONTEXT_MENU_GROUP_SHARE = 4,
            AUDIO_CONTEXT_MENU_GROUP_PLAY_AUDIO = 15,
            AUDIO_CONTEXT_MENU_GROUP_PAUSE_AUDIO = 16,
            AUDIO_CONTEXT_MENU_GROUP_STOP_AUDIO = 17,
            AUDIO_CONTEXT_MENU_GROUP_RESET_AUDIO = 18,

            // Cache-related menu groups are prefixed with "C".
            AUDIO_CONTEXT_MENU_GROUP_C_PLAY_OFFLINE = 11,
            AUDIO_CONTEXT_MENU_GROUP_C_DOWNLOAD = 12,
            AUDIO_CONTEXT_MENU_GROUP_C_CANCEL = 13,
            AUDIO_CONTEXT_MENU_GROUP_C_RESTART = 14,
            AUDIO_CONTEXT_MENU_GROUP_C_REMOVE = 19;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    final static private int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Dispatches on the group id, with the item id as the row position. An item id of -1 or an
	 * unknown group goes to the superclass; every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		
		if (itemId != -1) {
			boolean trackEvent = false;
			
			switch (item.getGroupId()) {
            case AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem showInfoItem = playlist.getItem(itemId);
                    if (showInfoItem != null) {
                        // The item is stored before showDialog because onPrepareDialog reads it to
                        // start the lookup.
                        pendingTrackInfoItem = showInfoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
			case AUDIO_CONTEXT_MENU_GROUP_RINGTONE:
                if (allowRingtone) {
                    // Write-settings access is checked first; when it is missing the request
                    // resumes in onActivityResult and only then moves on to the storage
                    // permission. Choosing the alarm entry on row 4 with access granted calls
                    // checkPermissionThenSet(3, 4).
                    if (canWriteSettings()) {
                        checkPermissionThenSet(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
			case AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
				break;
			case AUDIO_CONTEXT_MENU_GROUP_ALARM:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
				break;
			case AUDIO_CONTEXT_MENU_GROUP_SHARE:
                if (allowShare) {
                    Playlist list = this.playlist;
                    Intent shareIntent = null;

                    if (list != null) {
                        AudioItem shareItem = list.getItem(itemId);
                        if (shareItem != null) {
                            String mediaString = getNowPlayingText(shareItem);

                            // Fallback text built from the app name when no track text came out.
                            if (mediaString.length() == 0) {
                                mediaString = getString(R.string.listening_to,
                                        AdTypeResolver.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, mediaString);
                        } else {
                            // Should never happen.
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        // Should never happen.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
				break;
            case AUDIO_CONTEXT_MENU_GROUP_C_PLAY_OFFLINE:
                if (playlist != null) {
                    final AudioItem playItem = playlist.getItem(itemId);

                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        // Create a pending intent to request audio play when
                        // the file is downloaded.
                        final int notice_id = IdGenerator.nextId();

                        final Playlist cachePlaylist = playlist;
                        final String title = playItem.title;

                        // The play intent is wrapped with notice_id as its request code.
                        // PendingIntents for intents that differ only in extras are shared unless
                        // their request codes differ, so a fresh id per download keeps each
                        // download's play request apart.
                        Intent playIntent = new Intent(
                                "com.mivorio.dev546104.app960961.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        playIntent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", itemId);
                        // Player type 0 is the value every play and start intent in this class
                        // sends.
                        playIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);

                        if (cachePlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_ID",
                                    cachePlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio521411_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app960961.extra.TITLE", title);
                        }

                        // A PendingIntent that loads the saved playlist file travels in the play
                        // intent under PLAYLIST_LOAD_INTENT, next to the playlist id and the
                        // manager's action prefix.
                        Intent loadPlaylistIntent =
                                Audio521411_PlaylistManager.createLoadIntent(
                                        this,
                                        "Audio521411_playlist.json");
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(
                                this,
                                IdGenerator.nextId(),
                                loadPlaylistIntent,
                                0);
                        playIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_LOAD_INTENT",
                                loadPlaylistPendingIntent);

                        // Wrap the play intent in a pending intent.
                        PendingIntent playPendingIntent = PendingIntent.getService(
                                this,
                                notice_id,
                                playIntent,
                                0);

                        if (playPendingIntent != null) {
                            // A bound cache service gets the download directly; otherwise the same
                            // request is sent as a DOWNLOAD intent with the auto-play extras.
                            if (cacheService != null) {
                                cacheService.download(playItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev546104.app960961.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", playItem.uri);

                                // Auto-play the item when downloaded.
                                downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);

                                startService(downloadIntent);
                            }

                            trackEvent = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
			case AUDIO_CONTEXT_MENU_GROUP_C_DOWNLOAD:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(itemId);

                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        // Same split as play offline: a bound service downloads directly,
                        // otherwise a DOWNLOAD intent starts the service, here with AUTOPLAY
                        // false.
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev546104.app960961.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);

                            serviceIntent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", cacheItem.uri);

                            // Don't auto-play the item
                            serviceIntent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            cacheService.downloadFile(cacheItem.uri);
                        }
                    }
                }
                break;
            case AUDIO_CONTEXT_MENU_GROUP_C_CANCEL:
                // Cancelling needs the bound cache service; without one this choice does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(itemId);

                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Restart shares the play path, so playTrack starts the row through the service's play
            // action.
            case AUDIO_CONTEXT_MENU_GROUP_C_RESTART:
            case AUDIO_CONTEXT_MENU_GROUP_PLAY_AUDIO:
                playTrack(itemId);

                trackEvent = true;
                break;
            case AUDIO_CONTEXT_MENU_GROUP_PAUSE_AUDIO:
                // Pause only works if the service has the current track loaded.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case AUDIO_CONTEXT_MENU_GROUP_STOP_AUDIO:
                // Stop only works if the service has the current track loaded.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case AUDIO_CONTEXT_MENU_GROUP_RESET_AUDIO:
                boolean needRefresh = false;

                // For the row the service is on, the player seeks to 0 and the stored progress is
                // cleared; for any other row only the stored progress in the cache is cleared, and
                // only when the cache service is bound. The rows are redrawn when either happened.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        // The service has the current list.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }

                        needRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        // Cause the item to be drawn with the new position.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
			// Deletes the cached file, through a DELETE intent when the cache service is not
			// bound.
			case AUDIO_CONTEXT_MENU_GROUP_C_REMOVE:
                if (playlist != null) {
                    AudioItem removeItem = playlist.getItem(itemId);

                    if (removeItem != null) {
                        if (cacheService == null) {
                            // Tell the service to delete the existing cached file.
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev546104.app960961.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            serviceIntent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", removeItem.uri);
                            startService(serviceIntent);
                        } else {
                            cacheService.deleteCachedFile(removeItem.uri);
                        }
                    }
                }
                break;
			default:
				return super.onContextItemSelected(item);
			}
			
			// trackEvent is set only by play offline, restart and play.
			if (trackEvent) {
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
				
			return true;
		}
		
		return super.onContextItemSelected(item);
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521411_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * After the write-settings screen, access is checked again because the result code does not
     * say whether it was granted. With access and a waiting request the storage step runs;
     * otherwise the waiting request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        checkPermissionThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the list to the service and plays its current index, or
     * 0 without a list; pause and stop go straight to the service. Prev and next use the service
     * when it is on this list, and otherwise only move the local index and redraw, starting
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    playIntent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                return;
            } else {
                if (id == R.id.prev) {
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getRewindAction(), null, this,
                                audioService.getClass());
                        startService(prevIntent);
                        return;
                    }

                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return;
                    }

                    // Should never happen.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                } else if (id == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getSkipAction(), null, this,
                                audioService.getClass());
                        startService(nextIntent);
                        return;
                    }

                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return;
                    }

                    // Should never happen.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                } else if (id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                    // state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with its
                    // own toast.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the screen, restores track-info and menu state from savedInstanceState, reads the
     * auto-play extra and gets a playlist. If PlaylistManager is idle, an expandable playlist is
     * loaded from its saved file and any other list is built from resources and shown at once; if
     * the manager is busy, its broadcast delivers the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio521411_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout's root already has instead of replacing it.
            musicControlsStub.setInflatedId(View.NO_ID);

            View musicControlsForm = musicControlsStub.inflate();

            if (musicControlsForm == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter content changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AdTypeResolver.getAdType(this);
        }

        boolean needTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored lookup item marks that track info was still being fetched when the
            // activity went away.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows the last title at once instead of waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}

        Intent thisIntent = getIntent();
        if (thisIntent != null) {
            autoPlayTrack = thisIntent.getIntExtra("AutoPlayTrack", -1);
            thisIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, onCreate starts nothing and waits for
        // its broadcast; only a fresh instance recomputes expandability, and the spinner shows
        // while expanding.
        if (!Audio521411_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if the playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio521411_track_types,
                    R.array.Audio521411_track_files);

            // An expandable list also keeps the refresh item in the options menu.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept a saved playlist of any age only while track info is involved.
                long maxSaveAgeDesired = showingTrackInfo || needTrackInfo ?
                        0 : SAVE_POSITION_WINDOW_MS;

                loadPlaylist(maxSaveAgeDesired);
            } else {
                // Not expandable, build the playlist from resources.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);

                builder.name = "Audio521411" + "/" + "playlist_6";

                // addTracks reads the four parallel resource arrays and returns the builder that
                // is finished below.
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Audio521411_track_files,
                        R.array.Audio521411_track_titles,
                        R.array.Audio521411_track_descriptions,
                        R.array.Audio521411_track_types);

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                // Update the list immediately.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // A new instance.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio521411_track_types,
                        R.array.Audio521411_track_files);
            }
            if (Audio521411_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Get a banner ad
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

        Display defaultDisp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisp != null) {
            lastRotation = defaultDisp.getRotation();
        }

        // Theme-derived colours for now; onToolbarSwatchReady repaints the controls with the
        // swatch.
        applyToolbarColors(-1);
    }
    
    /**
     * Managed dialogs: the activity creates each id once and keeps it until removeDialog, while
     * onPrepareDialog runs before every show. OK or cancel on the info dialog clears
     * showingTrackInfo; cancelling the progress dialog stops a running lookup and removes the
     * dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();

            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

	/**
	 * Inflates the options menu, shows share as an action when allowed, and keeps refresh only
	 * when the list is expandable, replaying a spinner requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (allowShareMenu) {
			// Show the share item in the action bar.
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
		} else {
			menu.removeItem(R.id.share);
		}

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Stops a running info lookup and drops the waiting item and the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share prefers the service's current title, plus its uri when remote, whenever the service
     * has a track; otherwise it uses the local current item, and with no text at all the app name.
     * Refresh saves the scroll position before expanding. The shuffle entries leave handled false,
     * so the superclass is also asked.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.share:
            String mediaString = "";

            if (audioService != null && audioService.hasTrack()) {
                String serviceTitle = audioService.getCurrentTitle();

                if (serviceTitle != null && serviceTitle.length() > 0 &&
                        !serviceTitle.equals(getString(R.string.no_track))) {
                    mediaString = getString(R.string.listening_to, serviceTitle);
                }

                AudioItem item1 = audioService.getCurrentItem();

                if (item1 != null && item1.isRemote()) {
                    if (mediaString.length() > 0) {
                        mediaString += " ";
                    }
                    mediaString += item1.uri;
                }
            } else {
                Playlist playlist = this.playlist;
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    mediaString = getNowPlayingText(playlist.getCurrentItem());
                }
            }

            if (mediaString.length() == 0) {
                mediaString = getString(R.string.listening_to,
                        AdTypeResolver.getAppName(this, accentColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, mediaString);

            startActivity(shareIntent);

            handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			
			handled = true;
			break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
            handled = true;
            break;
		}

		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * The scroll position is saved on every pause, so restoreListPosition can bring it back after
	 * a later reload.
	 */
	@Override
	public void onPause() {
		super.onPause();
        saveListPosition();
        retainingInstance = false;
	}

    /**
     * Fills a dialog each time it is shown. The info dialog gets five sections, each shown only
     * when its text is non-empty, with the title falling back to track_has_no_title. The progress
     * dialog starts the lookup that fits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case DIALOG_TRACK_INFO:
          // Without an open info request or its view, nothing is filled.
          if (!showingTrackInfo || trackInfoView == null) {
              return;
          }

          TextView titleText = (TextView) trackInfoView
              .findViewById(R.id.title_text);
          if (titleText != null) {
              String trackTitle = trackInfoTitle;
              titleText
                  .setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle
                      : getString(R.string.track_has_no_title));
          }
          
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView
            .findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView
            .findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
          
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView
            .findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView
            .findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView
            .findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView
                      .findViewById(R.id.scrollview);
              if (scrollView != null) {
                  // The scroll is posted so it runs after the dialog's views have been laid out,
                  // when the description has its full height.
                  scrollView.post(new Runnable() { 
                       @Override
                       public final void run() { 
                           scrollView.scrollTo(0, trackInfoScrollY); 
                       } 
                  });
              }
            }
          } else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
          }
          break;
        case DIALOG_GETTING_TRACK_INFO:
          // With no item to look up, the progress dialog is removed through a post rather than in
          // the middle of preparing it.
          final AudioItem infoItem = pendingTrackInfoItem;
          if (infoItem == null) {
              if (handler != null) {
                  handler.post(new Runnable() {

                      @Override
                      public final void run() {
                          removeDialog(DIALOG_GETTING_TRACK_INFO);
                      }

                  });
              }
              break;
          }

          // Live streams get their status page fetched, once per uri: a uri that gave no info last
          // time goes straight to showTrackInfo with empty info.
          if (infoItem.type.isLiveStream()) {
              if (isNewHtml(infoItem.uri)) {
                  pendingTrackInfoItem = infoItem;
                  HtmlFetchTask.LoadListener shoutcastListener = new HtmlFetchTask.LoadListener() {
                      @Override
                      public void onLoaded(ShoutcastInfo info) {
                          // Remember a stream whose status page could not be read.
                          if (info == null || info == ShoutcastInfo.empty()) {
                              lastBadHtml = infoItem.uri;
                          }

                          showTrackInfo(infoItem, info);
                      }
                  };
                  final HtmlFetchTask task = new HtmlFetchTask(shoutcastListener);

                  // Stored so cancelling the progress dialog can stop the fetch.
                  this.trackInfoTask = task;

                  task.execute(new String[] { infoItem.uri });
                  break;
              }

              showTrackInfo(infoItem, ShoutcastInfo.empty());
              break;
          }

          pendingTrackInfoItem = infoItem;

          // Shared by the asset and remote lookups: it clears the task, keeps the fetched title or
          // else the item's own title, copies album, artist and year, leaves the status text empty
          // and posts the swap to the info dialog.
          TrackInfoListener notifier = new TrackInfoListener() {
              @Override
              public void onTrackInfo(TrackInfo info) {
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;

                  trackInfoTitle = info != null && info.title != null && info.title.length() > 0
                          ? info.title : infoItem.title;
                  trackInfoAlbum = info != null ? info.album : null;
                  trackInfoArtist = info != null ? info.artist : null;
                  trackInfoYear = info != null ? info.year : null;
                  trackInfoShoutcast = "";
                  trackInfoDescription = infoItem.description;

                  if (handler != null) {
                      handler.post(new Runnable() {
                          @Override
                          public final void run() {
                              removeDialog(DIALOG_GETTING_TRACK_INFO);
                              trackInfoScrollY = 0;
                              showingTrackInfo = true;
                              showDialog(DIALOG_TRACK_INFO);
                          }
                      });
                  }
              }
          };

          // Assets are opened locally through their file descriptor; any other item goes to
          // RemoteInfoTask with its uri.
          if (infoItem.isAsset()) {
              final AssetInfoTask task = new AssetInfoTask(notifier);

              trackInfoTask = task;

              try {
                  String audioFilename = infoItem.uri;
                  // Requires playlist to be set, as it is whenever a row's menu could be built.
                  String assetPath = playlist.folder;
                  // Assets sit under the folder when it is set; for example, folder "audio" and
                  // uri "a.mp3" give "audio/a.mp3".
                  if (assetPath != null && !"".equals(assetPath)) {
                      audioFilename = assetPath + "/" + audioFilename;
                  }

                  task.execute(new AssetFileDescriptor[] { getAssets().openFd(audioFilename) });
              } catch (IOException ioex) {
                  // A file that cannot be opened ends the lookup: the progress dialog is removed
                  // and a toast shows the uri.
                  ioex.printStackTrace();
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;

                  if (handler != null) {
                      handler.post(new Runnable() {
                          @Override
                          public final void run() {
                              removeDialog(DIALOG_GETTING_TRACK_INFO);
                              showToast(infoItem.uri);
                          }
                      });
                  }
              }
          } else {
              final RemoteInfoTask task = new RemoteInfoTask(notifier);

              this.trackInfoTask = task;

              // Start the task.
              task.execute(new String[] { infoItem.uri });
          }

          break;
        }
      }

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes before the menu
	 * shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem shuffleItem = shuffleMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatMenu = repeatModeMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types from checkPermissionThenSet; a grant sets the
	 * waiting row as that sound and a denial does nothing. The waiting values are cleared after
	 * every result, whichever code it carries.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:  // Ringtone
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:  // Notification sound
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:  // Alarm sound
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable list coming back from stop: if the manager reports EXPANDED the list is
	 * expanded again, and if SAVED the saved file is loaded when it is at most 24 hours old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status =
                    Audio521411_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // A playlist is saved, but it might be out of date.
                loadPlaylist(SAVE_POSITION_WINDOW_MS);
            }
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
        super.onResume();
	}
	
	/**
	 * Marks that this instance is being retained; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads, under the same names. The scroll offset is saved only while
	 * the info dialog is open, so otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    if (pendingTrackInfoItem != null) {
	        outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
	    }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services once per start and registers the three receivers, each only if not
	 * already present, then refreshes the controls; the bind intent uses the START action and
	 * player type 0.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev546104.app960961.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            // The cache service is bound in the same guarded block, so it follows the audio
            // service's bind state.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev546104.app960961.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev546104.app960961.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app960961.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app960961.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app960961.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();

            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(
                        serviceReceiver, intentFilter);
            }
        }


        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev546104.app960961.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            intentFilter.addAction("com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
	}
	
	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters the receivers and drops cached views; the next onStart sets
	 * all of this up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

        if (playlistExpandable && !Audio521411_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both connections are released in this block and the three flags reset, so the next
        // onStart binds afresh.
        if (serviceBound) {
            // Unbind from the service.
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            bindRequested = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }


        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }


        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // A null seekBar also ends progressUpdater at its next run, as it only re-posts while
        // seekBar is set.
        trackTitleView = null;
        seekBar = null;

        hideRefresh();
	}

    /**
     * A swatch of -1 leaves the control bar background alone; the text colour is applied in either
     * case.
     */
    @Override
    protected void onToolbarSwatchReady(int colorSwatchPreferred, int textColorPreferred) {
        if (colorSwatchPreferred != -1) {
            toolbarColor = colorSwatchPreferred;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColorPreferred);
    }

	@Override
	protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Background pass that brings each row's cache record in line with the files on disk and, when
     * the audio service is known, with what it is playing. It reads the activity's fields from the
     * worker thread and redraws the rows on completion only if something changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio521411 activity;

        @Override
        protected final Boolean doInBackground(Void... dummy) {
            // Check the state of the current playlist and mark downloaded
            // items properly.
            Playlist list = activity.playlist;
            boolean update = false;

            if (list != null && activity.cacheService != null) {
                // The network policy is read once per pass, not per row.
                boolean allowCache = NetworkPolicy.isCacheEnabled();
                boolean allowDownload = NetworkPolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean matched = activity.playlist.matches(
                            activity.audioService.getPlaylist());

                    // When the service is on another list, rows are compared with
                    // AudioItem.empty() and matched is false, so the play-state step below is
                    // skipped for every row.
                    AudioItem current = matched ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int size = activity.playlist.size();

                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int index = 0; (index < size) && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        boolean sameItem = item.isSameAs(current);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            // A cached item loses its flag when caching is disallowed or its file
                            // is gone.
                            if (cacheItem.cached) {
                                // Example: a row flagged cached whose file was deleted has its
                                // flag cleared, and the pass is marked as changed.
                                if (!(allowCache && activity.isCachedFile(cacheItem.fileName))) {
                                    // Clear the cached flag.
                                    activity.cacheService.setItemFlag(uri, false);
                                    update = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Verify that the downloaded file still exists.
                                if (allowCache && activity.isCachedFile(cacheItem.fileName)) {
                                    // A finished download is flagged cached when its file is
                                    // there, or reset to NONE when it is not; either way the row
                                    // needs redrawing.
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri,
                                            CacheItem.CacheState.NONE);
                                }

                                update = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // A queued download is restarted when downloads are allowed and the
                            // item can be downloaded; a row left in PLAYING or STREAMING that is
                            // not the service's current item is set to STOPPED.
                            if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) && (!matched || !sameItem)) {
                                activity.cacheService.setItemState(uri,
                                        CacheItem.CacheState.STOPPED);
                                update = true;
                            }
                        }

                        // The current row gets STREAMING or PLAYING while playing, PAUSED while
                        // paused, and is left as it is in any other state.
                        if (matched && sameItem) {
                            CacheItem.CacheState playState;

                            if (activity.audioService.isPlaying()) {
                                playState = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }

                            activity.cacheService.setItemState(uri, playState);
                            update = true;
                        }
                    }
                } else {
                    // AudioService is not loaded; just update the cache file state
                    // to match its actual state.
                    final int size = activity.playlist.size();

                    for (int index = 0;
                         (index < size) && !isCancelled();
                         ++index) {

                        AudioItem item = activity.playlist.getItem(index);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (!activity.cacheService.hasItem(uri)) {
                            continue;
                        }

                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                        // The same file checks as in the branch above, without any play states: a
                        // cached row keeps its flag only if caching is allowed and its file
                        // exists.
                        if (cacheItem.cached) {
                            if (allowCache && activity.isCachedFile(cacheItem.fileName)) {
                                continue;
                            }
                            // Clear the cached flag.
                            activity.cacheService.setItemFlag(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }

                            // Verify that the downloaded file still exists.
                            if (allowCache && activity.isCachedFile(cacheItem.fileName)) {
                                activity.cacheService.setItemFlag(uri, true);
                            } else {
                                activity.cacheService.setItemState(uri,
                                        CacheItem.CacheState.NONE);
                            }
                        }

                        update = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return update;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Skipped when cancelled, when nothing changed or when the list view is gone.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    // The cache state of some item(s) changed; redraw.
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Follows AudioService broadcasts, ignoring every one unless the service is on this activity's
     * list. STATE_CHANGED updates buttons, blinking and times and redraws the rows;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev546104.app960961.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.STATE");

                intent.getIntExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState constant name, as valueOf requires.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        hideBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)
                                    findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        hideBlink();

                        // On stop a real title is cleared to empty, while no_track is left as it
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        // Preparing counts as playing for the buttons, and the position and time
                        // are reset.
                        updatePlayPauseButtons(true);
                        hideBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio521411.this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app960961.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev546104.app960961.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev546104.app960961.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track; a real text is blanked while the service is
                // stopped and a title is showing, matching what the Stopped state does.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev546104.app960961.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev546104.app960961.broadcast.ERROR".equals(action)) {
                // Show the error in the title.
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev546104.app960961.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Applies PlaylistManager results. A loaded or expanded list replaces the local one, keeps the
     * stored shuffle and repeat modes and goes to the service and the adapter; NOT_LOADED starts
     * an expansion; ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service with the old
                // list: true only when the service exists and has either no list or a matching
                // one.
                boolean matched = !(audioService == null ||
                        (audioService.getPlaylist() != null
                                && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio521411_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply the remembered shuffle/repeat mode to the new list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may already hand the list over; the matched step below
                    // hands it over again when the service had followed the old list.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the new list now that it has the correct state.
                    savePlaylist();

                    if (matched) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // As in onServiceConnected, a paused service on this list restarts the blink.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                }
            } else if ("com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist is expandable and needs to be built.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matched = !(audioService == null ||
                        (audioService.getPlaylist() != null
                                && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio521411_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply the remembered shuffle/repeat mode to the new list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (matched) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not a list arrived.
                hideRefresh();
            } else if (!"com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev546104.app960961.Audio521411.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusString =
                        intent.getStringExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.STATUS");

                if (playlistStatusString != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }
}
