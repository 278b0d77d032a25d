/*
 * Shows one playlist of audio tracks in a RecyclerView above a bar of player controls, and drives
 * playback through a bound AudioService while a bound AudioCacheService keeps download state. The
 * playlist is built in onCreate from resource arrays or, when those arrays need expanding,
 * requested from Audio521376_PlaylistManager with LOAD, EXPAND and SAVE intents whose results come
 * back as local broadcasts. onStart binds both services and registers three receivers, and onStop
 * releases them. Many commands and updates first check whether the service holds a playlist
 * matching this one. A track info dialog is filled by background tasks, and its text survives
 * recreation through the saved state.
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

/********************************************************************************
 * Audio
 * Contains a list of songs or episodes
 *******************************************************************************/
public class Audio521376 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One ThemeHelper is shared by every instance of this activity; isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    /**
     * Starts at -1, which onCreate treats as unresolved and replaces with
     * AdTypeResolver.getAdType; the value is later passed to AdTypeResolver.getAppName when share
     * text falls back to the app name.
     */
    int defaultColor = -1;

    /**
     * Sound-setting request waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, the
     * same numbers as the context menu group ids; -1 means none. It and permissionTrackIndex are
     * set together and cleared together on each decline, cancel or finished result, so the
     * write-settings screen and the storage prompt can resume the same request.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row the pending sound-setting request applies to; -1 when no request is pending.
     */
    private int permissionTrackIndex = -1;
    /**
     * The play and pause buttons are looked up on first use by onCreate or updatePlayPauseButtons,
     * whichever runs first, and kept for later calls.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by playerConnection, from the service reference the binder carries, and cleared in
     * onDestroy. It stays null until the first bind completes, so callers check it before sending
     * commands.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects. Context menu cache actions call it directly when set and
     * otherwise start AudioCacheService with an intent carrying the same request.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The CacheSyncTask started on each cache connection; onStop cancels it so it stops between
     * rows and skips the redraw.
     */
    private CacheSyncTask cacheTask;
    /**
     * Background fetch behind the progress dialog (id 3). Non-null means a fetch is running; the
     * dialog's cancel, showTrackInfo, resetTrackInfoCancellationListener and onDestroy clear it.
     */
    LoadTask trackInfoTask;
    private Toast toast = null;
    private View trackInfoView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Item whose info is being fetched. It is saved as GettingTrackInfo, so a recreated activity
     * can restart the fetch when dialog 3 is prepared again.
     */
    AudioItem trackInfoItem;
    /**
     * Uri of a live stream whose info is not fetched again: isNewHtml returns false for it, and
     * onPrepareDialog then opens the dialog without stream data. It survives recreation under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Tint for the playback controls and time labels; applyToolbarColors, called at the end of
     * onCreate and on each toolbar swatch, replaces this initial value.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while they are off; applyToolbarColors derives it
     * from activeColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Background colour of the music_controls bar, taken from the first argument of
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Becomes true in playerConnection's onServiceConnected and false on disconnect or in onStop;
     * onStop unbinds only while it is true.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so a second onStart does not bind again while the first bind is still
     * pending; onStop resets it.
     */
    private boolean bindingInProgress = false;
    /**
     * Request to start track 0 once both the service and the playlist are available; onCreate
     * clears it, and the first of playerConnection or refreshPlaylistView that finds both present
     * consumes it.
     */
    private boolean startPlaybackPending;
    /**
     * Row to start playing, read from the AutoPlayTrack intent extra; -1 means none. Whichever of
     * playerConnection and refreshPlaylistView first sees both a playlist and the service uses it
     * and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * The list shown in the RecyclerView. It can be replaced by the manager's loaded playlist or
     * by the service's own matching instance, after which the activity and the service work on one
     * object.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when Playlist.isExpandable reports that the track arrays must go through
     * Audio521376_PlaylistManager; the list is then loaded, expanded and saved by that service
     * instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Switches for the context menu entries; each is checked both when the menu is built and when
     * a selection is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Keeps the refresh action in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean refreshNeeded;
    /**
     * Remembers a showRefreshAction call that came before the refresh menu item existed, so
     * onCreateOptionsMenu can replay it; saved as StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Refresh item of the current options menu, or null when the menu has not been built or has no
     * refresh item; the spinner methods act on it.
     */
    private MenuItem refreshMenuItem;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Last text set in the track_title view. Saved as StatusText and re-applied in onCreate;
     * updatePlayerUi and the receiver compare it with the no_track string to decide whether a real
     * title is already showing.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found again on each updatePlayerUi and dropped in onStop; while null, POSITION_CHANGED
     * broadcasts leave the bar alone.
     */
    private SeekBar seekBar;
    /**
     * Cached track_title view; setting it to null makes setTrackTitle look it up again and makes
     * updatePlayerUi replace the title with the service's.
     */
    private TextView trackTitleView;
    /**
     * Current phase of the blink: each tick applies it to currentTimeView and then flips it, so
     * the time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Started when the service is paused on this playlist (in playerConnection,
     * PlaylistManagerReceiver and the Paused broadcast); stopBlinking stops it and makes the label
     * visible again.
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
     * Created with the activity, so posted work runs on the thread that created it; used to defer
     * dialog changes out of onPrepareDialog and out of showTrackInfo's callers.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second. It reposts itself only while isPlaying is true, so
     * polling ends by itself on pause or stop and updatePlayerUi starts it again; a position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    private int rotation = -1;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service, cast here to AudioCacheService, so
            // this connection is used only for the AudioCacheService bind in onStart.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // selectFile and mergeAndDelete both run before the sync task starts, so the task
            // reads the service only after both calls.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio521376_cache.dat");
            // The rows' cache states are brought in line with the files and the playback.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio521376.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioCacheService keeps its last reference.
            cacheBound = false;
            streamInfoTask = null;
        }
    };
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Reconciles the activity with the freshly bound player: refreshes the controls, resumes
        // the pause blink, shares the playlist, then consumes a pending autoplay and re-tints
        // shuffle and repeat.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // A service already paused on this playlist gets the time label blinking again.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist firstServicePlaylist = audioService.getPlaylist();
                // A service with no tracks is given this playlist with setAutoStart(false), so
                // binding alone does not start playback.
                if (firstServicePlaylist == null || firstServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds a matching list, the activity and the adapter
                    // switch to the service's instance so both show the same current index and
                    // state; a non-matching service list is left alone and this activity keeps its
                    // own.
                    if (playlist.matches(firstServicePlaylist)) {
                        playlist = firstServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter2 = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter2 != null) {
                            playlistAdapter2.setPlaylist(firstServicePlaylist);
                        }
                    }
                }
                // autoPlayTrackIndex wins over startPlaybackPending, and playing it clears both so
                // refreshPlaylistView does not start anything again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                } else {
                    if (startPlaybackPending) {
                        playTrack(0);
                        startPlaybackPending = false;
                    }
                }
            }
            // Modes come from preferences first (see getShuffleMode), so the indicators show the
            // saved choice after each bind.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag drops; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what is needed to bring back the track info dialog (its fetch item, texts and scroll
     * offset) and the refresh and playlist flags. The scroll offset is read from the live view and
     * written only while the dialog is showing; otherwise onCreate reads the default 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Builds the two managed dialogs: id 2 shows track info and id 3 is the indeterminate progress
     * shown while that info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel keeps onSaveInstanceState
                                // from restoring a dismissed dialog.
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
            }
            break;
            case 3: {
                dialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                ((ProgressDialog) dialog).setMessage(message);
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling clears the task and the item, so onSaveInstanceState no
                        // longer persists a fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog discards the managed dialog, so it is not brought back
                            // with the activity's saved state.
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo* fields each time it is shown; dialog 3 starts the
     * fetch for trackInfoItem. Live streams go through HtmlFetchTask, bundled assets through
     * AssetInfoTask and other items through RemoteInfoTask, and trackInfoTask holds whichever one
     * runs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title falls back to the track_has_no_title string; the
                    // title row itself is not hidden.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each optional section below (artist, album, year, stream status, description) is
                // shown with its heading and divider only when its text is non-empty and set to
                // GONE otherwise, so no empty heading remains.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post so it runs after the new
                        // description text has been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            if (id == 3) {
                // A null item means there is nothing to fetch, as after a cancel or a finished
                // fetch, and the dialog removes itself.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream uri equal to lastBadHtml is not fetched again; the dialog opens
                        // at once with ShoutcastInfo.empty(), which shows only the title and
                        // description.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            final HtmlFetchTask.LoadListener listener = new Audio521376$16(this, item);
                            HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // The family's tag listener fills artist, album and year from the tags. With
                        // no tags, null is passed, and those rows stay hidden.
                        final TrackInfoListener assetListener = new Audio521376$17(this, item);
                        // Bundled assets are opened through AssetManager.openFd; any other item is
                        // treated as remote and fetched by its uri.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(assetListener);
                            trackInfoTask = assetTask;
                            try {
                                String filePath = item.uri;
                                // Assets sit under playlist.folder when it is set: folder "tracks"
                                // and uri "a.mp3" open "tracks/a.mp3", while a null or empty
                                // folder opens the uri as given.
                                String folder = playlist.folder;
                                if (folder != null) {
                                    if (!"".equals(folder)) {
                                        filePath = folder + "/" + filePath;
                                    }
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(assetListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        // Posted so the removal runs after onPrepareDialog returns rather than
                        // while the dialog is being prepared.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // onCreate uses the recycler view from this layout without a null check, so audio_main
        // must contain it.
        setContentView(R.layout.audio_main);
    }

    /**
     * Share is pinned as an always-visible action with its icon when shareActionEnabled, and
     * removed otherwise. The refresh item stays only when refreshNeeded; a spinner requested
     * before the menu existed is applied here through showRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items not handled here fall through to the superclass; the repeat items count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.refresh: {
                // Refresh saves the scroll position first, then asks the manager to expand the
                // playlist again; the spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
                // status arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            }
            break;
            case R.id.share: {
                // Share text prefers what the service is playing: its title inside listening_to,
                // skipped when it equals no_track, plus the uri for remote items. Example: title
                // "Song" on a remote item with uri u gives the listening_to text for "Song", a
                // space, then u.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else {
                    // With no track in the service, the playlist's current row is described by
                    // buildNowPlayingText; a current index of -1 leaves the text empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(audioItem);
                    }
                }
                // Empty text falls back to listening_to with the app name from AdTypeResolver.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AdTypeResolver.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
            }
            break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Checks the submenu entry for the current shuffle and repeat modes each time the menu opens,
     * so the check marks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleOff = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleOff != null) {
                    shuffleOff.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed below, map to repeat_mode_off.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem repeatOff = repeatSubMenu.findItem(id);
                if (repeatOff != null) {
                    repeatOff.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request made by setSoundAfterPermission. Codes 1, 2 and 3
     * map to ringtone, notification and alarm, and the track comes from permissionTrackIndex; both
     * pending fields are cleared afterwards whether or not the permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Returning to a stopped activity with an expandable playlist: a manager status of EXPANDED
     * starts a new expansion, SAVED reloads the saved list with a maximum age of 86400000 ms (one
     * day), and other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio521376_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
     * and layout manager exist before any playlist is shown, and saved state is read before the
     * playlist branch, whose load age depends on the restored dialog flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio521376_activity_title);
        // The stub is replaced by the music_controls layout; NO_ID lets the inflated root keep the
        // id given in its own layout.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its content, so item changes do not
        // re-measure it.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (defaultColor == -1) {
            defaultColor = AdTypeResolver.getAdType(this);
        }
        // true when track info was showing or being fetched before the restart
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved fetch item also counts as pending, so a fetch in progress at recreation is
            // treated like a showing dialog.
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a saved title is re-applied; with none, the title is left for updatePlayerUi to
            // set.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to start once the service and the playlist are ready; -1
            // means none.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        // When the manager is neither loading nor expanding, the list is requested or built now;
        // otherwise the manager's pending broadcast will deliver it.
        if (!Audio521376_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio521376_track_types, R.array.Audio521376_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Loads the saved list with a maximum age of 86400000 ms (one day), or 0 when a
                // track info dialog is showing or being fetched.
                loadPlaylistWithMaxAge((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four parallel resource
                // arrays and shown at once, with the persisted shuffle and repeat modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio521376/playlist_5";
                Playlist.PlaylistExpander expander = builder.addTracks(this,
                        R.array.Audio521376_track_files,
                        R.array.Audio521376_track_titles,
                        R.array.Audio521376_track_descriptions,
                        R.array.Audio521376_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh start while the manager is busy only decides whether the list is expandable;
            // after recreation those flags came from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio521376_track_types, R.array.Audio521376_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running shows the refresh spinner, or marks it pending until
            // the menu exists.
            if (Audio521376_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarColors derive the tints from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called with colours picked for the toolbar. A first argument other than -1 becomes the
     * controls bar background; the second is passed on, where -1 means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int toolbarBackgroundColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarBackgroundColor);
    }

    /**
     * Sets activeColor and inactiveColor and tints the controls. With -1, activeColor becomes the
     * text colour of a context themed with R.attr.toolbar_theme, and if that attribute resolves to
     * 0 the previous activeColor stays. inactiveColor comes from ThemeUtils.getInactiveColor for
     * the same theme, or equals activeColor without one. Shuffle and repeat get the inactive tint
     * here, and their indicator methods re-tint them by mode.
     */
    private void applyToolbarColors(int toolbarBackgroundColor) {
        if (toolbarBackgroundColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarBackgroundColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                activeColor = toolbarBackgroundColor;
            }
        } else {
            activeColor = toolbarBackgroundColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, theme), activeColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if (trackTextView != null) {
            trackTextView.setTextColor(activeColor);
        }
        TextView currentTextView = (TextView) findViewById(R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(activeColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTextView = (TextView) findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(activeColor);
        }
    }

    /**
     * Binds both services and registers the three receivers, each guarded so a second onStart
     * without onStop adds nothing. The player bind uses the START action with player type 0 and
     * BIND_AUTO_CREATE, so the service is created if needed; updatePlayerUi runs at once, before
     * the bind completes, to set the controls from what is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent audioIntent = new Intent("com.mivorio.dev546104.app960961.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered with the LocalBroadcastManager only while its field is null,
        // and onStop unregisters and clears it, so registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960961.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app960961.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app960961.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app960961.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app960961.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app960961.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app960961.Audio521376.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app960961.Audio521376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app960961.Audio521376.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app960961.Audio521376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app960961.Audio521376.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and player state on each pause so restoreScrollPosition can return
     * to them.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds both services, unregisters the receivers, and drops seekBar and
     * trackTitleView so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio521376_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both connections are unbound under the one serviceBound check, so both binds made in
        // onStart are released together.
        if (serviceBound) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            bindingInProgress = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels a running info fetch and drops its item and the service reference before the
     * superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Request code 50 is the write-settings screen opened by askWriteSettingsPermission. If the
     * permission is now granted and a request is pending, the flow goes on to the storage
     * permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setSoundAfterPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index (0
     * without a playlist). Previous and next go to the service only when it holds this playlist;
     * otherwise they just move the playlist cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    } else {
                        if (id == R.id.prev) {
                            boolean isPlayingCurrentList = isPlayingCurrentPlaylist();
                            if (isPlayingCurrentList) {
                                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                            } else {
                                if (playlist != null) {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (id == R.id.next) {
                                boolean isPlaying = isPlayingCurrentPlaylist();
                                if (isPlaying) {
                                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                                    startService(intent);
                                } else {
                                    if (playlist != null) {
                                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and
                                // shows a toast for the new mode.
                                if (id == R.id.indicator_shuffle) {
                                    Playlist.ShuffleMode shuffle = getShuffleMode();
                                    if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    if (id == R.id.indicator_repeat) {
                                        // The repeat indicator cycles OFF to ONE_TRACK to
                                        // ALL_TRACKS and back to OFF, with a toast naming each new
                                        // mode.
                                        Playlist.RepeatMode repeat = getRepeatMode();
                                        switch (repeat) {
                                            case OFF: {
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                                break;
                                            }
                                            case ONE_TRACK: {
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                                break;
                                            }
                                            case ALL_TRACKS: {
                                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen is reachable is answered by the shared ThemeHelper with the
        // "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521376_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent activities come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A tapped row is played; a negative index is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the row index, which onContextItemSelected reads back; the info entry appears
     * only for a row with an item, and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built; the item id is the row index, and -1
     * passes the item to the superclass. Groups 1 to 3 set a sound after checking WRITE_SETTINGS
     * and group 4 shares the row; a group not handled here also goes to the superclass, and
     * handled ones return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                // Sound requests carry their group id (1, 2 or 3) as the request code through the
                // write-settings and storage permission steps.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(1, index);
                    } else {
                        askWriteSettingsPermission(1, index);
                    }
                }
            }
            break;
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(2, index);
                    } else {
                        askWriteSettingsPermission(2, index);
                    }
                }
            }
            break;
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(3, index);
                    } else {
                        askWriteSettingsPermission(3, index);
                    }
                }
            }
            break;
            case 4: {
                if (shareMenuEnabled) {
                    AudioItem selectedItem;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            // A row's share text comes from buildNowPlayingText for that row, not
                            // from what the service is playing.
                            String text = buildNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AdTypeResolver.getAppName(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;
            default: {
                int groupId = item.getGroupId();
                Intent intent;
                switch (groupId) {
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current item; other rows are ignored.
                    case 16: {
                        boolean isTrackingCurrentPlaylist = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isTrackingCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                    case 17: {
                        boolean isTrackingCurrentPlaylist = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isTrackingCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                    case 18: {
                        // Resets a row's progress to the start. For the current row of this
                        // playlist the service also seeks to 0; for any other row only the stored
                        // progress is cleared, and without a cache service nothing changes. The
                        // rows are redrawn only when something changed.
                        if (audioService != null && playlist != null) {
                            boolean isTrackingCurrentPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                            boolean needRefresh = false;
                            if (isTrackingCurrentPlaylist) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                                }
                                needRefresh = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                                    needRefresh = true;
                                }
                            }
                            if (needRefresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                    // Queues a download for a downloadable non-live row, directly or, with no
                    // bound cache service, through a DOWNLOAD intent with autoplay off.
                    case 12: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                    // Cancelling needs the bound cache service; without it the selection does
                    // nothing.
                    case 13: {
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                    // Deletes a row's cached file, directly or through a DELETE intent when the
                    // cache service is not bound.
                    case 19: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", audioItem.uri);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                    // Download and play: builds a PLAY intent for this row with the playlist id,
                    // the manager prefix and the title, plus a load intent for
                    // Audio521376_playlist.json, wraps both as service PendingIntents and hands
                    // them to the cache service with the download, or sends them in a DOWNLOAD
                    // intent with autoplay on.
                    case 11: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // IdGenerator.nextId; the system keeps PendingIntents with
                                // different request codes apart instead of returning an earlier
                                // one with its old extras.
                                int intentId = IdGenerator.nextId();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent serviceIntent = new Intent("com.mivorio.dev546104.app960961.audio.action.PLAY", null, this, AudioService.class);
                                serviceIntent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", index);
                                serviceIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    serviceIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                serviceIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_MANAGER_PREFIX", Audio521376_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    serviceIntent.putExtra("com.mivorio.dev546104.app960961.extra.TITLE", title);
                                }
                                Intent intent2 = Audio521376_PlaylistManager.createLoadIntent(this, "Audio521376_playlist.json");
                                PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.nextId(), intent2, 0);
                                serviceIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                                PendingIntent readyIntent = PendingIntent.getService(this, intentId, serviceIntent, 0);
                                if (readyIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                } else {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, readyIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY_INTENT", readyIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                    case 14:
                    case 15: {
                        // Groups 14 and 15 both play the row, like a tap.
                        playTrack(item.getItemId());
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                    case 6: {
                        // Track info opens the progress dialog; onPrepareDialog then starts the
                        // fetch for trackInfoItem.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                trackInfoItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
            }
        }
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getEventName() {
        // Returns "audio_event", lower-cased with the default locale.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load Audio521376_playlist.json with the given maximum age in
     * milliseconds. The answer comes back as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev546104.app960961.Audio521376.PlaylistManager.action.LOAD", null, this, Audio521376_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", "Audio521376_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Starts a fresh expansion. A playlist built with a name, expand mode, persisted modes and
     * owner class but no addTracks call goes through the manager's static current-playlist slot
     * before the service starts, and the four track arrays go as resource ids;
     * SAVE_AFTER_EXPANDING asks for Audio521376_playlist.json to be written afterwards. The
     * spinner shows until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app960961.Audio521376.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio521376_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio521376/playlist_5";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio521376_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521376_track_files);
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521376_track_titles);
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521376_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521376_track_types);
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", "Audio521376_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; other values throw
     * IllegalArgumentException. setAsSound passes only the ringtone, notification and alarm types.
     */
    private String getSoundTypeName(int soundType) {
        int id = R.string.ringtone;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
            }
            break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
            }
            break;
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
            }
            break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            }
        }
        return getString(id);
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, not in the per-activity
     * preferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app960961.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. A stored name must match a RepeatMode constant, as
     * valueOf throws otherwise; null comes back only when no preferences object is available.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode mode = null;
        if (settings != null) {
            String value = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        return mode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL, by the same rules as loadRepeatMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (settings != null) {
            String value = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        return mode;
    }

    /**
     * The saved preference wins; the playlist, then the service, then OFF are used only when
     * loadRepeatMode gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same order for shuffle: preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the local playlist, re-tints the indicator, commits the
     * preference synchronously, and shows a toast only for a non-empty message, so menu picks,
     * which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist, reshuffling it for SHUFFLE, then on the service's list.
     * The service list is shuffled only when hasSameOrder reports a different order from the local
     * one, so a shared instance shuffled just above is not shuffled twice; the mode is then shown
     * and committed like setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is created on first use and reused, so fast repeated taps update one toast with
     * the new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument; Back or a
     * tap outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null uri is never new; any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the request, then asks before opening the system write-settings screen for this
     * package with request code 50. Any answer other than OK, and cancelling, clears the pending
     * request; after OK, onActivityResult resumes it.
     */
    private void askWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app960961"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                    break;
                    default: //BUTTON_NEUTRAL
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Example: title "Song", album "A" and artist "B" give "Song (A, B)". With only an artist and
     * a year "1999", the text is "Song (B, 1999)". Web links add a space and the uri. The result
     * is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String audioItemText = audioItem.title;
            if (audioItemText != null && audioItemText.length() > 0) {
                String itemTitle = audioItem.title;
                String itemAlbum = audioItem.album;
                String itemArtist = audioItem.artist;
                String itemShoutcastTitle = audioItem.year;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasShoutcastTitle = itemShoutcastTitle != null && itemShoutcastTitle.length() > 0;
                if (hasAlbum || hasArtist || hasShoutcastTitle) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += itemAlbum;
                        if (hasArtist) {
                            itemTitle += ", " + itemArtist;
                        }
                        if (hasShoutcastTitle) {
                            itemTitle += ", " + itemShoutcastTitle;
                        }
                    } else {
                        if (hasArtist) {
                            itemTitle += itemArtist;
                            if (hasShoutcastTitle) {
                                itemTitle += ", " + itemShoutcastTitle;
                            }
                        } else {
                            if (hasShoutcastTitle) {
                                itemTitle += itemShoutcastTitle;
                            }
                        }
                    }
                    itemTitle += ")";
                }
                if (audioItem.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += audioItem.uri;
                }
                nowPlayingText = itemTitle;
            } else {
                String streamName = audioItem.uri;
                if (streamName != null && streamName.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Ends a fetch and opens the info dialog. The task and item are cleared at once so a save in
     * between does not restart the fetch, and the dialog work is posted to the handler so it runs
     * on the thread that created the activity. Artist, album and year are cleared, which hides
     * those sections.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    // Stream data is used only when it is not the shared empty instance, compared
                    // by identity. Example: item "Radio" with song title "Tune" gives "Radio", a
                    // blank line and "Tune" as the title, plus five stream lines: status, current
                    // and unique listeners, peak, maximum and bitrate.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : item.title;
                        // A status of 0 reads as offline and any other value as online.
                        shoutcastText = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText = shoutcastText + lineSeparator;
                        shoutcastText = shoutcastText + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        shoutcastText = shoutcastText + lineSeparator;
                        shoutcastText = shoutcastText + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        shoutcastText = shoutcastText + lineSeparator;
                        shoutcastText = shoutcastText + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        shoutcastText = shoutcastText + lineSeparator;
                        shoutcastText = shoutcastText + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result opens at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The tag callbacks ($17, $18) close a request through these three: the progress dialog goes,
     * the info dialog opens at its top, and the finished task no longer answers a cancel.
     */
    void hideTrackInfoProgressBar() {
        removeDialog(3);
    }

    void createTrackInfoLayout() {
        trackInfoScrollY = 0;
    }

    void resetTrackInfoCancellationListener() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Second step of setting a sound, after write-settings: WRITE_EXTERNAL_STORAGE. When it is
     * missing, a rationale dialog may come first, and the request goes to the system with the same
     * code (1, 2 or 3), finishing in onRequestPermissionsResult. When it is granted, the sound is
     * set now and the pending request cleared.
     */
    private void setSoundAfterPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored code is used, so the result still maps to the right
                                // sound type.
                                ActivityCompat.requestPermissions(Audio521376.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                            break;
                            default: //BUTTON_NEUTRAL
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case 2: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case 3: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for ringtones; each failure shows a long toast (1 is Toast.LENGTH_LONG). Only then
     * is SetRingtoneService started with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        int toastLength = 1;
                        Toast.makeText(this, message, toastLength).show();
                    } else {
                        if (!hasTelephony()) {
                            if (soundType == RingtoneManager.TYPE_RINGTONE) {
                                String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                                int toastLength = 1;
                                Toast.makeText(this, message, toastLength).show();
                                return;
                            }
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    int toastLength = 1;
                    Toast.makeText(this, message, toastLength).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                int toastLength = 1;
                Toast.makeText(this, message, toastLength).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            int toastLength = 1;
            Toast.makeText(this, message, toastLength).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Assumes telephony when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Replaces the refresh item with an indeterminate progress view; without a menu item yet,
     * progressPending records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any pending spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * The time and title views are looked up once and cached; nulls are tolerated so these can run
     * before the controls exist.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it can still be saved and
     * re-applied.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True when the service holds a playlist matching this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Pause shows only when asked for and the service holds this playlist; otherwise play shows,
     * so one of the two is visible at a time.
     */
    private void updatePlayPauseButtons(boolean hideCurrentButton) {
        boolean ishide = hideCurrentButton && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ishide) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ishide) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL resets the drawable and
     * tints it inactive, and any other value resets and tints inactive directly.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int colorFilter = inactiveColor;
        ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                }
                break;
                case SHUFFLE: {
                    colorFilter = activeColor;
                }
                break;
                default: {
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleImageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable, while OFF and ALL_TRACKS use the plain repeat
     * drawable. The final SRC_IN tint is active for ONE_TRACK and ALL_TRACKS and inactive for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int colorFilter = inactiveColor;
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                }
                break;
                case ONE_TRACK: {
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeColor;
                }
                break;
                case ALL_TRACKS: {
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatImageView.setColorFilter(colorFilter);
                    colorFilter = activeColor;
                }
                break;
                default: {
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatImageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The list goes through the manager's static current-playlist slot, set before the SAVE intent
     * for Audio521376_playlist.json is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev546104.app960961.Audio521376.PlaylistManager.action.SAVE", null, this, Audio521376_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", "Audio521376_playlist.json");
        Audio521376_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row in this activity's own preferences, using 0 when
     * findFirstCompletelyVisibleItemPosition gives -1, plus the playlist's playback state and
     * current index when a playlist exists; commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences listPrefs = getPreferences(Context.MODE_PRIVATE);
            if (listPrefs != null) {
                SharedPreferences.Editor editor = listPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Scrolls back to the saved row, or row 0 if none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences listPrefs = getPreferences(Context.MODE_PRIVATE);
        if (listPrefs != null) {
            int listIndex = listPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Shows the playlist: the adapter is created on the first call and later given the new
     * playlist. Then, with both playlist and service present, a pending autoplay or start request
     * runs only if the service is stopped or paused on another playlist, so current playback is
     * not interrupted. Example: AutoPlayTrack 2 with the service paused on a matching playlist
     * drops the request without playing.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio521376));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!startPlaybackPending) {
                    return;
                }
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    // Hands the newly loaded playlist to the service, keeping the track it is currently playing selected.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service list isEqualTo the activity's list, no index is
                // remapped and only the player state is copied. Otherwise, a service holding some
                // other playlist is left untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only while it still points at
                    // the item the service reports. Otherwise the item is looked up in the new
                    // list, first as an item and then by uri, and -1 leaves the new list's index
                    // unchanged. Example: the playing item at index 3 of the old list, now at
                    // index 5, makes the new list current at 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            trackIndex = newPlaylist.indexOf(nowPlaying);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(nowPlaying.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied whenever the service had a list, so the rows show
                // the right state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Unless the service holds some other playlist, it now receives the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Refreshes the controls from the service. The seek bar is found again on each call and
     * enabled only when the service holds this playlist; the title is taken from the service only
     * when none is showing or it reads no_track; a duration or position of -1 shows 0:00; polling
     * starts only while playing. Otherwise the controls reset, blinking stops and the rows are
     * redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int length = audioService.getDuration();
                    setTotalTime((length != -1) ? TimeFormatter.format(length) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener reacts only to user drags and seeks only while the service still
                // holds this playlist; the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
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
     * Leaves the time label visible, since the timer may stop during a hidden phase.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the playlist cursor before reading the row from the adapter, hands the playlist to the
     * service and starts PLAY at that index; nothing is sent without an item there or a service
     * reference. Clearing trackTitleView makes updatePlayerUi take the new title from the service,
     * and an unbound service is bound again with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev546104.app960961.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles player broadcasts only while the service holds this playlist. STATE_CHANGED resets
     * or refreshes the controls for the new state and redraws the rows; POSITION_CHANGED moves the
     * seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev546104.app960961.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, as valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks a real title but leaves the no_track text in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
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
                    }
                    break;
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;
                    // Paused keeps the time label blinking until the next Preparing, Playing or
                    // Stopped state.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.mivorio.dev546104.app960961.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev546104.app960961.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else {
                    if ("com.mivorio.dev546104.app960961.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.NOW_PLAYING_TEXT");
                        // An empty text shows no_track; a non-empty one is blanked when the player
                        // is stopped and a real title is already showing.
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.no_track);
                        } else {
                            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                        setTrackTitle(nowPlayingText);
                    } else {
                        if (!"com.mivorio.dev546104.app960961.broadcast.TRACK_CHANGED".equals(action)
                                && "com.mivorio.dev546104.app960961.broadcast.ERROR".equals(action)) {
                            String message = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.ERROR_MESSAGE");
                            if (message != null) {
                                setTrackTitle(message);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each row's cache entry with the files on disk and with the player, off the main
     * thread. It reads the playlist and services through the activity field, which cacheConnection
     * sets before execute, and returns whether anything changed; onPostExecute redraws the rows
     * only then and only if not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio521376 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemListModified = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled, each cachedFileExists test below is false, so flagged
                // entries lose their flag and unflagged DOWNLOADED entries fall back to NONE.
                boolean canCache = NetworkPolicy.isCacheEnabled();
                boolean canDownload = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem nowPlaying = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    // The loop checks isCancelled on each row, so onStop's cancel stops it between
                    // rows.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String id = audioItem.uri;
                            boolean isNowPlaying = audioItem.isSameAs(nowPlaying);
                            if (activity.audioCacheService.hasItem(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
                                // A flagged entry whose file is gone loses its flag; an unflagged
                                // DOWNLOADED entry gains the flag if its file exists and otherwise
                                // returns to NONE.
                                if (cacheItem.cached) {
                                    boolean cachedFileExists = canCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                    if (!cachedFileExists) {
                                        activity.audioCacheService.setItemFlag(id, false);
                                        itemListModified = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileExists = canCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                        if (cachedFileExists) {
                                            activity.audioCacheService.setItemFlag(id, true);
                                        } else {
                                            activity.audioCacheService.setItemState(id, CacheItem.CacheState.NONE);
                                        }
                                        itemListModified = true;
                                    }
                                }
                                // Queued downloads resume only when the network policy allows
                                // downloading, and only for downloadable non-live items.
                                if (canDownload && cacheItem.state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(audioItem.uri);
                                        }
                                    }
                                } else {
                                    // A PLAYING or STREAMING state left on a row that is not the
                                    // current item of this playlist becomes STOPPED.
                                    if ((cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING)) {
                                        if (!isPlayingCurrentPlaylist || !isNowPlaying) {
                                            activity.audioCacheService.setItemState(id, CacheItem.CacheState.STOPPED);
                                            itemListModified = true;
                                        }
                                    }
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped player leaves it unchanged.
                            if (isPlayingCurrentPlaylist && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(id, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(id, CacheItem.CacheState.PLAYING);
                                    }
                                    itemListModified = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(id, CacheItem.CacheState.PAUSED);
                                    itemListModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, and play states are left as
                    // they are.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String id = audioItem.uri;
                            if (activity.audioCacheService.hasItem(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
                                if (cacheItem.cached) {
                                    boolean cachedFileExists = canCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                    if (!cachedFileExists) {
                                        activity.audioCacheService.setItemFlag(id, false);
                                        itemListModified = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileExists = canCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                        if (cachedFileExists) {
                                            activity.audioCacheService.setItemFlag(id, true);
                                        } else {
                                            activity.audioCacheService.setItemState(id, CacheItem.CacheState.NONE);
                                        }
                                        itemListModified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return itemListModified;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean itemListModified = (Boolean)result;
            if (!isCancelled()) {
                if (itemListModified) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's list with
     * the persisted modes, sync it with the service and redraw; LOADED also saves it, refreshes
     * the controls and resumes the pause blink, while EXPANDED hides the spinner. NOT_LOADED
     * starts an expansion, and an ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app960961.Audio521376.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service follows this screen when it has
                // no list or one matching the old list, and then it gets the new one too.
                boolean trackingServicePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        trackingServicePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio521376_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the installed list with the modes just applied.
                    savePlaylist();
                    if (trackingServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else {
                if ("com.mivorio.dev546104.app960961.Audio521376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    if ("com.mivorio.dev546104.app960961.Audio521376.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean trackingServicePlaylist = false;
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                                trackingServicePlaylist = true;
                            }
                        }

                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist loadedPlaylist = Audio521376_PlaylistManager.getCurrentPlaylist();
                        if (loadedPlaylist != null) {
                            playlist = loadedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncWithServicePlaylist(playlist);
                            refreshPlaylistView();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            if (trackingServicePlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }
                        hideRefreshAction();
                    } else {
                        if (!"com.mivorio.dev546104.app960961.Audio521376.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                                && "com.mivorio.dev546104.app960961.Audio521376.PlaylistManager.broadcast.ERROR".equals(action)) {
                            // The status extra must name a PlaylistStatus constant; only
                            // ERROR_EXPANDING acts here.
                            String managerStatusInt = intent.getStringExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.STATUS");
                            if (managerStatusInt != null) {
                                PlaylistStatus managerStatus = PlaylistStatus.valueOf(managerStatusInt);
                                switch (managerStatus) {
                                    case ERROR_EXPANDING: {
                                        hideRefreshAction();
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scroll offset of the info dialog, applied by a post in onPrepareDialog and reset to 0 for
     * each fresh result.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2: showTrackInfo sets them, onPrepareDialog reads them, and they are
     * saved and restored with the instance state so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be showing; cleared by its OK and cancel, and saved as
     * ShowingTrackInfo.
     */
    boolean showingTrackInfo;
    private AudioCacheApi streamInfoTask;
}
