/*
 * Drives a screen that lists an audio playlist built from resource arrays and controls its
 * playback through a bound AudioService, while a bound AudioCacheService tracks per-track
 * downloads. The playlist is either built at once in onCreate or requested from the
 * Audio521392_PlaylistManager service, which loads or expands it and hands it back through a
 * static shared slot announced by a local broadcast. PlaylistManagerReceiver then swaps it in,
 * hands it to the audio service through inlinePlaylist, redraws the list and starts a
 * CacheSyncTask. onStart binds both services and registers three local-broadcast receivers, onStop
 * undoes all of it, and refreshPlaybackState re-syncs the seek bar, times, title and play/pause
 * buttons whenever the service or its state changes. Per-row context-menu actions cover track info
 * fetched by background tasks behind a wait dialog, sharing, cache downloads, and setting a
 * ringtone after a write-settings then storage permission chain that ends in SetRingtoneService.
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener; refreshList passes this instance three times to the PlaylistAdapter
 * constructor. Shuffle and repeat modes are stored in shared preferences, and those saved values
 * take precedence over the playlist's and the service's.
 */
public class Audio521392 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //
    // Misc
    //
    private static boolean enabledFlag = true;
    /**
     * One ThemeHelper shared by every instance; isParentReachable delegates to it with the
     * "material" argument.
     */
    private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();
    /**
     * Filled in onCreate from the default display's rotation; stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Replaced in each onStart by the value PodcastPreferences returns.
     */
    private PlayerType playerType = PlayerType.STREAM;

    //
    // Audio cache service
    //
    private AudioCacheService audioCacheService;
    /**
     * Set true when cacheConnection connects and false on disconnect or in onStop; startCacheSync
     * does nothing while it is false.
     */
    private boolean cacheBound;
    /**
     * Cleared to null when the cache service disconnects.
     */
    private AudioCacheApi pendingLoad;
    /**
     * The most recent CacheSyncTask; onStop cancels and drops it. startCacheSync replaces this
     * reference on each call without touching an earlier task.
     */
    private CacheSyncTask cacheTask;

    //
    // Audio service
    //
    private AudioService audioService;
    /**
     * True from onServiceConnected until disconnect or onStop; checked together with
     * serviceBinding so onStart does not bind twice and onStop unbinds only after a bind was
     * requested.
     */
    private boolean serviceBound = false;
    /**
     * Set true whenever bindService is called (in onStart, or in playTrack while unbound) and
     * reset only in onStop, so it stays true after the connection completes.
     */
    private boolean serviceBinding = false;
    private Audio521392.AudioServiceReceiver audioServiceReceiver;
    /**
     * These views are cached lazily through findViewById by the setters below; onStop nulls
     * seekBar and titleView so the next lookup finds them again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Both tints start at the same value and applyToolbarColors replaces them. activeTint colours
     * the transport buttons, title and times and marks an enabled shuffle or repeat mode;
     * inactiveTint marks a disabled mode.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;

    //
    // Playlist manager
    //
    private Audio521392.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Row index requested by the launching intent's "AutoPlayTrack" extra, -1 for none; consumed
     * once by onServiceConnected or refreshList, whichever first finds both a playlist and the
     * service.
     */
    private int autoPlayTrack = -1;

    //
    // Ringtones
    //
    private int toolbarColor;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * rather than queueing another.
     */
    private Toast toast = null;
    /**
     * Registered in onStart, unregistered and nulled in onStop; the null check in onStart is what
     * lets registration happen again after a stop.
     */
    private Audio521392.SetRingtoneReceiver setRingtoneReceiver;
    /**
     * These flags gate which rows onCreateItemContextMenu adds and which actions
     * onContextItemSelected carries out; showShareAction decides whether the share item stays in
     * the options menu.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    //
    // Playlist
    //
    private boolean playlistExpandable;
    /**
     * When set, row 0 is played on the next service connection or list refresh if no explicit
     * autoPlayTrack is pending; onCreate starts it false.
     */
    private boolean autoPlayFirstPending;
    /**
     * Whether the options menu keeps its refresh item. Both this and playlistExpandable are
     * restored from saved state; an expandable playlist arrives through the playlist manager, is
     * saved in onStop and refreshed in onRestart.
     */
    private boolean needRefreshAction;
    /**
     * -1 means not yet resolved; onCreate fills it from AdTypeResolver.getAdType.
     */
    int defaultColor = -1;

    //
    // List
    //
    protected RecyclerView recyclerView;
    /**
     * recyclerView and layoutManager are assigned in onCreate; the list and playback code that
     * calls recyclerView.getAdapter() relies on onCreate having run first.
     */
    protected LinearLayoutManager layoutManager;

    //
    // UI
    //
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Records a spinner request made before onCreateOptionsMenu found the refresh item;
     * onCreateOptionsMenu honours it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Null until onCreateOptionsMenu runs, and null when the refresh item was removed;
     * showRefreshProgress and hideRefreshProgress check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Play and pause toggle so that, when both exist, one of them is visible; see
     * updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent; saved as
     * "StatusText" and compared with the no_track string to decide whether later updates may
     * overwrite the title.
     */
    private String statusText;
    /**
     * The list this screen shows; after a service connection it can become the very Playlist
     * object the service holds, so changes through one reference are seen through the other.
     */
    private Playlist playlist;

    //
    // Blink
    //
    private boolean blinkVisible = false;
    /**
     * Created at field initialisation on the main thread, so runnables posted here run on the main
     * thread; task callbacks use it for dialog changes.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Each tick shows or hides the current-time view according to blinkVisible and then flips it,
     * so ticks alternate hidden and shown, starting with hidden. stopBlink starts this timer and
     * startBlink stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The flag flips only once the time view has been found, so ticks before the first
            // setCurrentTime change nothing.
            if (Audio521392.this.currentTimeView != null) {
                Audio521392.this.currentTimeView.setVisibility(Audio521392.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Toggle blink visibility
                Audio521392.this.blinkVisible = !Audio521392.this.blinkVisible;
            }
        }
    });

    //
    // Dialog
    //
    boolean showingTrackInfo;
    /**
     * Text blocks shown by the info dialog, filled by setShoutcastTrackInfo or the metadata
     * listener and saved in onSaveInstanceState; a null or empty block hides its section in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while a fetch is pending. It is saved as a
     * parcelable, and onCreate treats its presence as a pending info request.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; cancelled when the wait dialog is cancelled or in onDestroy.
     */
    LoadTask trackInfoTask;
    /**
     * URI of the last live stream whose fetch returned null or the empty ShoutcastInfo; isNewHtml
     * refuses it so the same stream is not queried again. It is persisted under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The inflated info layout, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog; reset to 0 for each new info and reapplied by a post in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    private boolean retainingConfig;

    //region Permission
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode and pendingTrackIndex carry a ringtone request across the confirmation
     * dialog, the settings screen and the permission prompt; -1 in either means nothing pending,
     * and every outcome resets both.
     */
    private int pendingTrackIndex = -1;

    /**
     * These three codes serve both as runtime-permission request codes and as the switch values
     * that pick the RingtoneManager type.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_SOUND_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int CHANGE_WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    //endregion

    //region Constants
    private final static int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for Activity managed dialogs shown with showDialog and discarded with removeDialog.
     */
    private final static int DIALOG_WAIT_FOR_TASK = 3;
    /**
     * Bundle key for showingTrackInfo.
     */
    private final static String STATE_TRACK_INFO = "ShowingTrackInfo";

    /**
     * File name the playlist manager loads from and saves to; the LOAD, SAVE and EXPAND requests
     * all pass it.
     */
    private final static String PLAYLIST_FILE_NAME = "Audio521392_playlist.json";
    //endregion

    //region Listeners

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Stores the service, syncs the controls, then reconciles playlists: a matching non-empty
        // service playlist replaces this screen's copy, an empty or absent one is replaced by this
        // screen's, and a different non-empty one is left alone. Any pending auto-play runs last,
        // before the mode icons are updated.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Save service so we can access it
            Audio521392.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // serviceBinding is left true here; onStop resets both flags together.
            Audio521392.this.serviceBound = true;

            // Sync to audio service state
            Audio521392.this.refreshPlaybackState();

            // While paused on this playlist, the time flashes.
            if (Audio521392.this.audioService != null && Audio521392.this.isPlayingCurrentPlaylist()
                    && Audio521392.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // stopBlink starts the blink timer, so the time flashes while paused.
                Audio521392.this.stopBlink();
            }

            // Update player
            if (Audio521392.this.playlist != null && Audio521392.this.audioService != null) {
                // May be null or empty, which the next test sends to the else branch.
                Playlist playlist = Audio521392.this.audioService.getPlaylist();

                // A non-empty service playlist that does not match falls through without any
                // handover, so the service keeps its own list.
                if (playlist != null && playlist.size() != 0) {
                    // Compare with current playlist in audio service
                    if (Audio521392.this.playlist.matches(playlist)) {
                        // Set to current playlist in audio service
                        Audio521392.this.playlist = playlist;
                        // Each handover to the service in this class is followed by resetting
                        // startIndex to 0.
                        Audio521392.this.audioService.startIndex = 0;
                        // Don't autostart
                        Audio521392.this.audioService.setAutoStart(false);

                        // Update the adapter to use the current playlist from the service
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio521392.this.recyclerView.getAdapter();
                        // Rebinding the adapter makes the rows reflect the service-held object's
                        // state.
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // Set playlist
                    Audio521392.this.audioService.setPlaylist(Audio521392.this.playlist);
                    Audio521392.this.audioService.startIndex = 0;
                    // Don't autostart
                    Audio521392.this.audioService.setAutoStart(false);
                }
                // An explicit track wins over play-first, and both are cleared after use. Example:
                // launched with AutoPlayTrack 3, this plays row 3 and leaves autoPlayTrack -1 and
                // autoPlayFirstPending false.
                if (Audio521392.this.autoPlayTrack >= 0) {
                    Audio521392.this.playTrack(Audio521392.this.autoPlayTrack);
                    Audio521392.this.autoPlayTrack = -1;
                    Audio521392.this.autoPlayFirstPending = false;
                } else if (Audio521392.this.autoPlayFirstPending) {
                    Audio521392.this.playTrack(0);
                    Audio521392.this.autoPlayFirstPending = false;
                }
            }

            // Update shuffle and repeat modes
            Audio521392.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService itself is not cleared, so later code still sees the last reference.
            Audio521392.this.serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at "audio_cache.dat", given this screen's own
     * "Audio521392_cache.dat" through mergeAndDelete, and only after both calls is the row sync
     * started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio521392.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Set before startCacheSync, which does nothing while cacheBound is false.
            Audio521392.this.cacheBound = true;
            Audio521392.this.audioCacheService.selectFile("audio_cache.dat");
            Audio521392.this.audioCacheService.mergeAndDelete("Audio521392_cache.dat");
            Audio521392.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio521392.this.cacheBound = false;
            // pendingLoad is dropped along with the binding.
            Audio521392.this.pendingLoad = null;
        }
    };

    /**
     * Reposts itself every 1000 ms while the service reports playing and stops once it does not;
     * refreshPlaybackState posts it again when playback is seen to run. It does nothing until both
     * the service and the seek bar exist.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio521392.this.audioService != null) {
                if (Audio521392.this.seekBar != null) {
                    int position = Audio521392.this.audioService.getCurrentPosition();

                    // -1 means the service has no position; the bar gets -1, which SeekBar clamps
                    // into its range, and the time reads 0:00.
                    if (position != -1) {
                        Audio521392.this.seekBar.setProgress(position);
                        // Display current time
                        Audio521392.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio521392.this.seekBar.setProgress(position);
                        // Display current time
                        Audio521392.this.setCurrentTime("0:00");
                    }
                    // Call progress updated only when playing
                    if (Audio521392.this.audioService.isPlaying()) {
                        // Each post schedules one more tick; a paused or stopped service ends the
                        // chain.
                        Audio521392.this.seekBar.postDelayed(Audio521392.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    //endregion

    //region Menu
    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)" from the non-empty fields, appends the URI for
        // remote items, and falls back to the URI alone when there is no title. Example: title
        // Intro, artist Band, album Live and no year give "Intro (Band, Live)". The result always
        // goes through the listening_to format, so even an empty description yields that string's
        // text.
        String description = "";

        if (item != null) {
            String title = item.title != null && item.title.length() > 0 ? item.title : "";

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of artist, album or year is
                // present, and commas join whichever are present, in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    // track (artist, album, year)
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                description = title;
                // Remote items get their URI appended after a single space, or as the whole
                // description when the title part is empty.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else {
                // Just the uri
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, description);
    }
    //endregion

    private void handleStoragePermission(int requestCode, int trackIndex) {
        // Records the request, then: without storage permission, either shows a rationale dialog
        // whose OK asks for it or asks directly, and returns so onRequestPermissionsResult
        // finishes the work; with permission, maps the code to a ringtone type and sets it at
        // once.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // Check for permission
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Do we show explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The request code used is pendingRequestCode as it stands when OK is tapped, not
                // the argument; Cancel and dismissal both clear the pending pair.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio521392.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio521392.this.pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio521392.this.pendingRequestCode = -1;
                                        Audio521392.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio521392.this.pendingRequestCode = -1;
                                Audio521392.this.pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // Ask it
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // 1 maps to ringtone, 2 to notification sound, 3 to alarm sound; any other code does
        // nothing.
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_SOUND_PERMISSION_REQUEST:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared here only on the synchronous path; when a prompt was shown,
        // onRequestPermissionsResult or the dialog listeners clear the pair instead.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    //region Playlist
    private void loadPlaylistIfStale(long staleTime) {
        // Asks the playlist manager to load the saved playlist file, passing staleTime as its
        // maximum age in milliseconds; the answer comes back as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the latter makes the receiver expand instead. This class passes
        // 0 or 86400000, which is one day.
        Intent intent = new Intent("com.mivorio.dev546104.app960961.Audio521392.PlaylistManager.action.LOAD", null,
                this, Audio521392_PlaylistManager.class);

        // Pass the filename
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.MAX_AGE_MILLISECS", staleTime);
        this.startService(intent);
    }
    //endregion

    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Fills the info fields for a live stream. Null info and the ShoutcastInfo.empty()
        // instance, compared by reference, both give the title only. Otherwise the title gains the
        // current song after a blank line (item "Radio" and song "Tune" give Radio, two line
        // separators, Tune), and the stream block lists status, listeners, peak, maximum and
        // bitrate on separate lines.
        String shoutcast;

        if (info != null && info != ShoutcastInfo.empty()) {
            // All the info
            String nl = System.getProperty("line.separator");

            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
            // Any non-zero status counts as online.
            shoutcast = this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    nl + this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    nl + this.getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    nl + this.getString(R.string.metadata_max_listeners, info.maxListeners) +
                    nl + this.getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            // Title only
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked so fields from an earlier track do not reappear; the
        // description comes from the item in both branches.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Entry point for the live-stream fetch result. It clears the pending task and item at once,
     * so a cancel of the wait dialog no longer finds a task, then posts the dialog swap to the
     * main thread: wait dialog removed, fields filled, scroll reset, info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove progress dialog
                    Audio521392.this.removeDialog(DIALOG_WAIT_FOR_TASK);
                    Audio521392.this.setShoutcastTrackInfo(item, info);
                    Audio521392.this.trackInfoScrollY = 0;
                    Audio521392.this.showingTrackInfo = true;

                    // Show dialog
                    Audio521392.this.showDialog(DIALOG_TRACK_INFO);

                    Audio521392.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track-info callbacks ($17, $18) close a request through these three: the wait dialog
     * goes, the info dialog opens at its top, and the finished fetch no longer answers a cancel
     * or restarts after recreation.
     */
    void hideTrackInfoProgressBar() {
        this.removeDialog(DIALOG_WAIT_FOR_TASK);
    }

    void createTrackInfoLayout() {
        this.trackInfoScrollY = 0;
    }

    void resetTrackInfoCancellationListener() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and uses inactiveTint; SHUFFLE keeps the current
     * drawable and uses activeTint; any other value resets the drawable and returns after applying
     * inactiveTint itself.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int tint;

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.inactiveTint;
                    break;

                case SHUFFLE:
                    tint = this.activeTint;
                    break;

                default:
                    // Reset icon
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // Tint
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist, then to the service's playlist, updates the
     * icon, saves the mode name under "PLAYLIST_MODE" and shows the message if any. Options-menu
     * callers pass null, so no toast appears for them.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // Set in audio service
        Playlist servicePlaylist;

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service list is reshuffled only when this screen has no playlist or the two orders
        // differ, which avoids a second shuffle when the service list already has the order just
        // produced.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // Update icons
        this.updateShuffleIcon(mode);

        // Save mode
        SharedPreferences prefs = this.getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes to disk before returning; the in-memory value that
                // getShuffleMode reads is updated either way.
                editor.commit();
            }
        }

        // Display message
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the repeat drawable with inactiveTint, ONE_TRACK the repeat-one drawable with
     * activeTint, ALL_TRACKS the repeat drawable with activeTint. For ALL_TRACKS the colorPrimary
     * filter is replaced by the tint applied after the switch, so it ends with the same colour as
     * ONE_TRACK.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (button != null) {
            int tint;

            switch (mode) {
                case OFF:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.inactiveTint;
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.activeTint;
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = this.activeTint;
                    break;

                default:
                    // Reset icon
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // Tint
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates service, playlist and icon, saves the mode name under "REPEAT_MODE" for
     * loadRepeatMode, and toasts a non-empty message. Unlike shuffle, the service is told through
     * its own setRepeatMode rather than through its playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIcon(mode);

        // Save mode
        SharedPreferences prefs = this.getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display message
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; back
     * or a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when the service is playing this screen's playlist, otherwise play.
     * Example: the service plays another playlist, isPlaying is true but the match fails, so play
     * stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && this.isPlayingCurrentPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Brings the rows' cache states in line with the files and the playback, once the cache is
     * bound: when it connects and whenever the list arrives.
     */
    private void startCacheSync() {
        if (this.cacheBound) {
            this.cacheTask = new CacheSyncTask();
            this.cacheTask.activity = this;
            this.cacheTask.execute();
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for that name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * False for a null URI or for the stream last remembered as giving no info; onPrepareDialog
     * then shows the title without fetching.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Used when the app cannot write system settings. OK opens the system write-settings page for
     * the package named literally here and waits for onActivityResult with
     * CHANGE_WRITE_SETTINGS_PERMISSION_REQUEST; Cancel or dismissal clears the pending request.
     */
    private void handleWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                String packageName = "com.mivorio.dev546104.app960961";

                                intent.setData(Uri.parse("package:" + packageName));
                                Audio521392.this.startActivityForResult(intent, CHANGE_WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio521392.this.pendingRequestCode = -1;
                                Audio521392.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio521392.this.pendingRequestCode = -1;
                        Audio521392.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Hands the given playlist to the audio service, keeping the service's current track and state
    private void inlinePlaylist(Playlist newPlaylist) {
        // Callers assign this.playlist to newPlaylist first, so the equality test compares the
        // service's list with the new one. When they differ and do not match, the method returns
        // without touching the service. Otherwise the current track is carried over: the service
        // list's index is kept if it points at the playing item, else that item is looked up in
        // the new list by object and then by URI.
        AudioService service = this.audioService;

        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();

                    // Example: the service list's index is -1 and the playing item's URI sits at
                    // row 2 of the new list; the lookup yields 2 and the new list's current index
                    // becomes 2. An index still -1 or out of range is not applied.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem())) {
                        // Index not the same, get index from player
                        AudioItem item = service.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // Try again
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copy state from audio service
                newPlaylist.playbackState = service.getPlaybackState();
            }

            // Set new playlist to service
            service.setPlaylist(newPlaylist);
            service.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast gets the new text and is
     * shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * tint -1 means derive activeTint from the text colour of the toolbar_theme attribute, keeping
     * the previous activeTint when that attribute is 0. inactiveTint is then derived from the
     * theme relative to activeTint, or equals activeTint without a theme. An opaque white colour
     * int also equals -1, so a white swatch takes the theme path.
     */
    private void applyToolbarColors(int tint) {
        if (tint == -1) {
            // Decide based on toolbar_theme
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                tint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.activeTint = tint;
            }
        } else {
            this.activeTint = tint;
        }

        this.inactiveTint = this.activeTint;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.activeTint);
        }

        // Transport buttons, title and times get activeTint; the shuffle and repeat indicators get
        // inactiveTint until updateShuffleIcon and updateRepeatIcon apply their per-mode tint.
        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeTint);
        }
        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeTint);
        }
        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeTint);
        }
    }

    /**
     * Checks, in order, external storage, a playlist, a valid row, that the row is not a live
     * stream, and that a ringtone (not a notification or alarm sound) is asked for only on a
     * phone-capable device; each failure shows a long toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Streams cannot be used as ringtones
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                // Display error
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            // Display error
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Display error
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up lazily and silently skips when the layout has none.
     */
    private void setTotalTime(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    //region Audio service
    private void playTrack(int index) {
        // Set current index before playing
        if (this.playlist != null) {
            // The index is set on this screen's playlist first, even if the checks below stop the
            // play. Playing needs an adapter item at that index and a service reference; the
            // service then receives the playlist with auto-start off and a play command carrying
            // TRACK_INDEX.
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            // Set playlist
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            // Don't autostart
            this.audioService.setAutoStart(false);

            // Start playing track
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

            intent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.titleView = null;

            // If the service is not bound yet, the same intent also binds it and
            // onServiceConnected syncs the controls; otherwise they are synced right away.
            if (!this.serviceBound) {
                // Bind to service
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackState();
        }
    }
    //endregion

    private void setCurrentTime(String timeText) {
        // Looks the view up lazily; the blink timer toggles this same cached view.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Alarm is checked first; ringtone and notification map to their names, and any other type
     * throws IllegalArgumentException, so callers pass only the three RingtoneManager types used
     * in this class.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int name;

        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    name = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    name = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        } else {
            name = R.string.alarm_sound;
        }
        return this.getString(name);
    }

    /**
     * statusText is recorded before the view lookup, so saved state and later comparisons see the
     * title even when the view is absent.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Builds an empty named playlist carrying the current modes and owner class, publishes it
     * through the manager's static slot, and asks the manager to fill it from the four resource
     * arrays and save it to the playlist file. The result returns as PLAYLIST_EXPANDED; the
     * spinner started here is hidden by that broadcast or by an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app960961.Audio521392.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio521392_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio521392/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio521392_PlaylistManager.setSharedPlaylist(expander.build());
        // Pass resource ids to playlist
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio521392_track_files);
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio521392_track_titles);
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio521392_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio521392_track_types);
        // Pass the filename so the service will know to save
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // Save afterwards
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Show progress
        this.showRefreshProgress();
    }

    /**
     * The adapter is created once and later rebound to the current playlist. A pending auto-play
     * starts only when the service is stopped, or is paused on another playlist; the && binds
     * before the ||. Once the playlist and the service are both present, the pending flags are
     * cleared whether or not playback began.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and rebound to the current playlist on later
        // ones, so the RecyclerView keeps one adapter instance.
        if (this.recyclerView.getAdapter() == null) {
            // Create adapter and attach
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio521392));
        } else {
            // Update adapter
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Restore position
        this.restoreListPosition();

        // Update player
        if (this.playlist != null && this.audioService != null) {
            // Example: autoPlayTrack 2 with the service paused on a different playlist plays row
            // 2; paused on this same playlist it does not play, yet autoPlayTrack still becomes
            // -1.
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without an explicit track or a play-first request, nothing more is done and the
                // pending flags are left untouched.
                if (!this.autoPlayFirstPending) {
                    return;
                }
                boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirstPending = false;
        }
    }

    /**
     * Named preferences file holding the saved shuffle and repeat modes; distinct from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev546104.app960961.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Because loadRepeatMode returns OFF when nothing is saved, the playlist and service fallbacks
     * are reached only when no preferences object is returned; otherwise the saved mode wins.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Try pref
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode == null) {
            // Get from playlist
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                // Get from audio service
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved mode, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Try pref
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if (mode == null) {
            // Get from playlist
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                // Get from service
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        // Enum.valueOf throws on a string that names no constant; setRepeatMode writes
        // mode.name(), which round-trips.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        // Reads the name written by setShuffleMode; SEQUENTIAL when none was saved.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        // Scrolls to the row saved under "listIndex" in the per-activity preferences, row 0 when
        // nothing was saved.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // Saves the first fully visible row; -1, returned when no row is fully visible, is
            // stored as 0. The playlist's playback state name and current index are written
            // alongside under "playerState" and "currentTrack".
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // Also save playlist details
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the bar and the current time back to the start; used when the service reports Stopped.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * True when the service holds a playlist that matches this screen's, whatever its playback
     * state; several handlers and the service receiver use it to ignore a service busy with
     * another list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.matches(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 the check is skipped and writing counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as capable; only a reported PHONE_TYPE_NONE makes
        // the device count as non-phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void stopBlink() {
        // Starts the blink timer; called when playback is paused on this playlist.
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private static boolean isStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only or absent storage blocks setting a
        // ringtone.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //region Menu
    private void showRefreshProgress() {
        // With the menu ready, the refresh item's view becomes an indeterminate progress view;
        // otherwise the request is remembered for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
        } else {
            // Menu not ready, set flag for onCreateOptionsMenu to find
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            // Removing the action view brings back the normal refresh icon; the pending flag is
            // cleared either way so a later menu creation does not restart the spinner.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }
    //endregion

    private void refreshPlaybackState() {
        // The seek bar is looked up again on every call, because onStop nulls it. When the service
        // plays this playlist, seeking is enabled, and max, position, times and title are synced;
        // progress updates restart if playing. Otherwise the bar is disabled, the times read zero,
        // the title shows "no track" without blinking, and the whole list is redrawn. A new seek
        // listener replaces the old one on each refresh.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);

                // Check if there is a selected track
                if (this.audioService.hasTrack()) {
                    // Ensure proper max
                    this.seekBar.setMax(this.audioService.getDuration());
                    // Set title
                    if (this.titleView == null || this.statusText == null
                            || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getCurrentTitle());
                    }
                    // Set position
                    int position = this.audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    // Display current time
                    this.setCurrentTime(timeText);
                    // Display total time
                    int duration = this.audioService.getDuration();
                    // A duration of -1 reads as 0:00; otherwise the formatted length is shown.
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Call progress updated only when playing
                    if (this.audioService.isPlaying()) {
                        // Each call while playing posts one updater tick, which keeps reposting
                        // itself while playback lasts.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    // No track, move seek bar to start
                    this.seekBar.setProgress(0);
                }

                // Listen for user seeks
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set by the code also fires this
                        // callback and must not seek.
                        if (fromUser && Audio521392.this.audioService != null) {
                            // Only seek if same playlist
                            if (Audio521392.this.isPlayingCurrentPlaylist()) {
                                Audio521392.this.audioService.seekTo(progress);
                            }
                            // Always update display
                            Audio521392.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            // No audio service or not playing current playlist
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);

            // Display times
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");

            // Display "No track" title
            this.setTrackTitle(this.getString(R.string.no_track));
            // startBlink stops the timer and leaves the time visible.
            this.startBlink();

            // Update list
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes this screen's playlist through the manager's static slot and asks the manager to
     * write the playlist file; its PLAYLIST_SAVED broadcast needs no reaction.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app960961.Audio521392.PlaylistManager.action.SAVE", null,
                this, Audio521392_PlaylistManager.class);
        // Pass the filename
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio521392_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateModeIcons() {
        // Reads the modes through the getters, so the saved preferences decide the icons.
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Ends the blinking and forces the time visible. Until the current-time view has been found,
     * it does nothing.
     */
    private void startBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //region Overrides

    @Override
    public final void onItemClick(int id) {
        // Row clicks carry the row position; negative positions are ignored and any other goes
        // straight to playTrack.
        if (id < 0) {
            return;
        }
        this.playTrack(id);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The menu group id encodes the action and the item id carries the row, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Invalid rows get no entries; a null item keeps the actions but loses the info entry and gets
     * a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Add track info option
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on non-phone devices, matching the refusal in
            // setRingtone.
            if (this.showRingtoneOption && this.isPhoneCapable()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Title reported through the base class's analytics hooks, together with the "Audio" type
     * below.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521392_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent chain is read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings page: if writing is now allowed and a request is pending, the
     * chain continues with the storage permission step; if not, the request is dropped. The base
     * class receives every result too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHANGE_WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (this.canWriteSettings()) {
                // Check storage permission
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.handleStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control buttons by view id. Play hands this screen's playlist to the service and
     * plays its current index, or 0 without a playlist; pause and stop send the matching service
     * actions. Previous and next go to the service when it holds this playlist, otherwise they
     * only move the local index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int itemId = view.getId();

        if (itemId == R.id.play) {
            if (this.audioService != null) {
                // Set playlist
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;

                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Specify the track
                intent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                // Every PLAYER_TYPE extra this class sends is 0.
                intent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
                this.startService(intent);

                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (itemId == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (itemId == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (itemId == R.id.prev) {
            // Example: with the service on another playlist, previous only steps this screen's
            // current row back and redraws; nothing is played.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                // Use current playlist
                this.playlist.previous();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Display error
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (itemId == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                // Use current playlist
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Display error
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (itemId == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (itemId == R.id.indicator_repeat) {
            switch (this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the row. -1 and unknown groups go to
     * the base class; every handled group returns true even when its preconditions fail and
     * nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        // Stores the item and shows the wait dialog; onPrepareDialog for that dialog starts the
        // fetch from trackInfoItem, so the two steps must run in this order.
        if (groupId == 6) {
            // Track info
            if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(id);

                if (selectedItem != null) {
                    this.trackInfoItem = selectedItem;
                    // Display progress
                    this.showDialog(DIALOG_WAIT_FOR_TASK);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Set ringtone
                if (this.showRingtoneOption) {
                    // Ringtone actions run a chain: the write-settings permission first if it is
                    // lacking, then storage permission, then setRingtone. The same pattern repeats
                    // for notification and alarm sounds.
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(SET_RINGTONE_PERMISSION_REQUEST, id);
                    } else {
                        this.handleWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, id);
                    }
                }
                break;

            case 2:
                // Set notification sound
                if (this.showNotificationOption) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, id);
                    } else {
                        this.handleWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, id);
                    }
                }
                break;

            case 3:
                // Set alarm sound
                if (this.showAlarmOption) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(SET_ALARM_SOUND_PERMISSION_REQUEST, id);
                    } else {
                        this.handleWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST, id);
                    }
                }
                break;

            case 4:
                // Share the track
                if (this.showShareOption) {
                    // The share intent is built only when a playlist and the item exist; each
                    // failure shows its own toast and no activity starts.
                    Intent intent = null;

                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(id);

                        if (selectedItem != null) {
                            String trackDescription = this.describeItem(selectedItem);

                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to,
                                        AdTypeResolver.getAppName(this, this.defaultColor));
                            }
                            // Create share intent
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            // Display error
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Display error
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;

            // Cache and play: builds a play command for AudioService with the row, player type,
            // playlist id, the manager's action prefix, the title and a pending intent that
            // reloads the playlist file, wraps it in a PendingIntent, and has the cache service
            // fire it when the download finishes. Only downloadable, non-live items qualify.
            case 11:
                // Cache and play
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(id);

                    // Ensure item is downloadable and not live
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents distinct,
                        // since PendingIntents for the same component and action compare equal
                        // when request codes match and extras are not compared.
                        int pendingIntentId = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = selectedItem.title;
                        Intent intent = new Intent("com.mivorio.dev546104.app960961.audio.action.PLAY", null, this,
                                AudioService.class);

                        intent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio521392_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev546104.app960961.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio521392_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);

                        intent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);

                        if (playIntent != null) {
                            // Request the download
                            if (this.audioCacheService != null) {
                                // Bound: the service is asked directly. Unbound: it is started
                                // with a DOWNLOAD command carrying the same pending intent and
                                // AUTOPLAY true.
                                this.audioCacheService.download(selectedItem.uri, false, true, playIntent);
                            } else {
                                // Service is not bound, queue the download
                                Intent downloadIntent = new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY_INTENT", playIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            // Display error
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Cache only: the same download path with AUTOPLAY false and no pending intent.
            case 12:
                // Cache item
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(id);

                    // Ensure item is downloadable and not live
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            // Service is not bound, queue the download
                            Intent intent = new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            // Request the download
                            this.audioCacheService.downloadFile(selectedItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; unlike download and delete there is no
            // command sent to start it.
            case 13:
                // Cancel download
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(id);

                    if (selectedItem != null) {
                        this.audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Both groups go through playTrack, which hands the playlist over and plays the row.
            case 14:
                // Start or continue
            case 15:
                // Reload
                this.playTrack(id);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current item of the playlist the service
            // holds, so a row from another list cannot pause or stop the playing track.
            case 16:
                // Pause item
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    this.audioService.startIndex = 0;
                    // Don't autostart
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;

            case 17:
                // Stop played item
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    this.audioService.startIndex = 0;
                    // Don't autostart
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;

            // If the row is the service's current item, playback seeks to 0 and the cached
            // progress is zeroed; for other rows only the cached progress is zeroed, which needs
            // the cache service. The list is redrawn when either happened.
            case 18:
                // Start item from beginning
                if (this.audioService != null && this.playlist != null) {
                    boolean refreshList = false;

                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.startIndex = 0;
                        // Don't autostart
                        this.audioService.setAutoStart(false);
                        // Seek to beginning
                        this.audioService.seekTo(0);

                        // Update cache item progress
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(id), 0);
                        }
                        refreshList = true;
                    } else if (this.audioCacheService != null) {
                        // Update cache item progress
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(id), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete goes to the bound service directly, or as a DELETE command that starts the
            // cache service.
            case 19:
                // Delete from cache
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(id);

                    if (selectedItem != null) {
                        if (this.audioCacheService == null) {
                            // Service is not bound, queue the delete
                            Intent intent = new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", selectedItem.uri);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;

            default:
                // Unhandled
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up views and listeners, restores dialog and title state, reads the auto-play extra,
     * then chooses how the playlist arrives: built now from resources, requested from the manager,
     * or already being prepared by it. Volume keys, ads, display rotation and colours are set
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        this.setToolbarTitle(R.string.Audio521392_activity_title);

        // Inflate the music controls
        ViewStub musicView = (ViewStub) this.findViewById(R.id.music_controls);

        if (musicView != null) {
            musicView.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id given in its own layout.
            musicView.setInflatedId(-1);
            // If inflation yields nothing the stub is hidden.
            if (musicView.inflate() == null) {
                musicView.setVisibility(View.GONE);
            }
        }

        // Wire up event listeners for the buttons in the view
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get the RecyclerView
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Set default color
        if (this.defaultColor == -1) {
            // Filled once per instance; the share fallback text passes it to
            // AdTypeResolver.getAppName.
            this.defaultColor = AdTypeResolver.getAdType(this);
        }

        // Restore state
        boolean inputShowingShoutCast;

        // Restores the values written by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            inputShowingShoutCast = savedInstanceState.getBoolean(STATE_TRACK_INFO);
            this.showingTrackInfo = inputShowingShoutCast;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                // A restored pending item counts as showing track info, which only affects the
                // maximum age passed to loadPlaylistIfStale below.
                inputShowingShoutCast = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Get status
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Reapplies the last title text to the view.
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            inputShowingShoutCast = false;
        }

        // Check intent
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent; a value of 0 or more is played once the service and the
            // playlist are both available.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirstPending = false;

        // When the manager is neither loading nor expanding, this decides the source: expandable
        // playlists are loaded from file through the manager, others are built synchronously and
        // shown right away. While the manager is busy, its broadcast will deliver the playlist and
        // only the flags and spinner are set here.
        if (!Audio521392_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if playlist is expandable from the resources
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio521392_track_types, R.array.Audio521392_track_files);
            if (this.playlistExpandable) {
                // Show refresh button
                this.needRefreshAction = true;
                // Pass zero so playlist doesn't expire while track info is shown
                this.loadPlaylistIfStale(!this.showingTrackInfo && !inputShowingShoutCast ? 86400000L : 0L);
            } else {
                // Load the playlist immediately into a new Playlist object
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Audio521392/playlist_2";
                expander = expander.addTracks(this, R.array.Audio521392_track_files,
                        R.array.Audio521392_track_titles,
                        R.array.Audio521392_track_descriptions,
                        R.array.Audio521392_track_types);
                // The direct build carries the current shuffle and repeat modes from
                // getShuffleMode and getRepeatMode.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Show refresh button?
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio521392_track_types, R.array.Audio521392_track_files);
            }
            // Loading in progress
            if (Audio521392_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // Set the volume control
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ads
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Get the device orientation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Set colors
        this.applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog inflates the layout kept in trackInfoView
     * and clears showingTrackInfo on OK or cancel. The wait dialog, when cancelled, cancels the
     * fetch, forgets the item and removes itself so the next showDialog builds a new one and
     * prepares a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio521392.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio521392.this.showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_WAIT_FOR_TASK:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel the task when the dialog is cancelled
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no task, as after a result already arrived, the cancel only
                        // dismisses the dialog and does not remove it.
                        if (Audio521392.this.trackInfoTask != null) {
                            Audio521392.this.trackInfoTask.cancel(true);
                            Audio521392.this.trackInfoTask = null;
                            Audio521392.this.trackInfoItem = null;

                            // Remove progress dialog
                            Audio521392.this.removeDialog(DIALOG_WAIT_FOR_TASK);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the menu, pins the share item as an action or removes it, and keeps the refresh
     * item only when needRefreshAction is set, starting a spinner that was requested before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction) {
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

        if (this.needRefreshAction) {
            // Setup the button
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // Check if waiting for it
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        } else {
            // No refresh button
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the ad
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a pending info fetch and clears the item and service references so late callbacks
     * find nothing to act on.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * handled decides whether the base class also sees the item; the repeat items count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // This item shows a toast and nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Remember scroll position
                this.saveListPosition();
                // The position is saved first so restoreListPosition can return there after the
                // expanded list arrives.
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                // Share the track
                String nowPlayingText = "";

                // Prefers the service's current title and, for remote items, its URI; without a
                // service track it describes the playlist's current item; with neither it falls
                // back to the app name. A title equal to no_track is ignored.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getCurrentTitle();

                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.describeItem(this.playlist.getCurrentItem());
                }

                // An empty text takes the app-name form of listening_to.
                String shareText = nowPlayingText.length() == 0
                        ? this.getString(R.string.listening_to, AdTypeResolver.getAppName(this, this.defaultColor))
                        : nowPlayingText;

                // Create share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // false lets the base class's onOptionsItemSelected receive the item after the
                // mode is set.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Stop audio
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save the scroll position
        this.saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * The info branch fills each block of the info layout, showing its heading, rule and text only
     * for non-empty values. The wait branch picks the fetcher: live streams query the stream
     * unless remembered as empty, assets are read through an asset file descriptor, and anything
     * else is fetched by URI. Each listener removes the wait dialog and shows the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is flagged as showing and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View view = this.trackInfoView;
                TextView textView;
                View heading;
                View line;

                textView = (TextView) view.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows track_has_no_title.
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                heading = view.findViewById(R.id.artist_heading);
                line = view.findViewById(R.id.artist_line);
                textView = (TextView) view.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = view.findViewById(R.id.album_heading);
                line = view.findViewById(R.id.album_line);
                textView = (TextView) view.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = view.findViewById(R.id.year_heading);
                line = view.findViewById(R.id.year_line);
                textView = (TextView) view.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = view.findViewById(R.id.shoutcast_heading);
                line = view.findViewById(R.id.shoutcast_line);
                textView = (TextView) view.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = view.findViewById(R.id.description_heading);
                line = view.findViewById(R.id.description_line);
                textView = (TextView) view.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Restore the scroll position
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio521392.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAIT_FOR_TASK) {
            final AudioItem item = this.trackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream remembered as giving no info skips the query and shows its title
                    // with an empty stream block.
                    if (this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;

                        HtmlFetchTask.LoadListener shoutcastListener = new HtmlFetchTask.LoadListener() {
                            @Override
                            public void onLoaded(ShoutcastInfo info) {
                                // Null and the empty instance both mark the stream, so isNewHtml
                                // refuses it next time.
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    // Remember the stream so it is not queried again
                                    Audio521392.this.lastBadHtml = item.uri;
                                }
                                Audio521392.this.showTrackInfo(item, info);
                            }
                        };
                        HtmlFetchTask htmlTask = new HtmlFetchTask(shoutcastListener);

                        // Stored so cancelling the wait dialog can cancel the query.
                        this.trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.trackInfoItem = item;

                TrackInfoListener metadataListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // Runs the dialog swap directly, unlike the stream and failure paths,
                        // which post through uiHandler.
                        Audio521392.this.trackInfoTask = null;
                        Audio521392.this.trackInfoItem = null;
                        // Remove progress dialog
                        Audio521392.this.removeDialog(DIALOG_WAIT_FOR_TASK);
                        // An empty fetched title falls back to the item's title; with no info,
                        // artist, album and year become null and their blocks stay hidden.
                        Audio521392.this.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                        Audio521392.this.trackInfoArtist = info != null ? info.artist : null;
                        Audio521392.this.trackInfoAlbum = info != null ? info.album : null;
                        Audio521392.this.trackInfoYear = info != null ? info.year : null;
                        Audio521392.this.trackInfoShoutcast = "";
                        Audio521392.this.trackInfoDescription = item.description;
                        Audio521392.this.trackInfoScrollY = 0;
                        // Show dialog
                        Audio521392.this.showingTrackInfo = true;
                        Audio521392.this.showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);

                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // Example: folder "music" and uri "a.mp3" open music/a.mp3; a null or
                        // empty folder opens the uri alone.
                        String folder = this.playlist.folder;
                        // Prepend the folder if there is one
                        String file = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                        // openFd throws an IOException for an absent asset and for one stored
                        // compressed.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(file)});
                        return;
                    } catch (IOException e) {
                        // On failure the item's own title and description are shown, with the
                        // other blocks empty.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;

                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Remove progress dialog
                                    Audio521392.this.removeDialog(DIALOG_WAIT_FOR_TASK);
                                    // Use title and description from the item
                                    Audio521392.this.trackInfoTitle = item.title;
                                    Audio521392.this.trackInfoDescription = item.description;
                                    Audio521392.this.trackInfoArtist = "";
                                    Audio521392.this.trackInfoAlbum = "";
                                    Audio521392.this.trackInfoYear = "";
                                    Audio521392.this.trackInfoShoutcast = "";
                                    Audio521392.this.trackInfoScrollY = 0;
                                    // Show dialog
                                    Audio521392.this.showingTrackInfo = true;
                                    Audio521392.this.showDialog(DIALOG_TRACK_INFO);
                                    Audio521392.this.isNewHtml(item.uri);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are fetched by URI.
                RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);

                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, as after a restore without a pending request, the wait dialog
            // is removed by a post, which runs after showDialog has returned.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Remove progress dialog
                        Audio521392.this.removeDialog(DIALOG_WAIT_FOR_TASK);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entry for the current shuffle mode and for the current repeat mode; a
     * repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the checkboxes in the menu according to the current state
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleModeSubMenu != null) {
                MenuItem item = shuffleModeSubMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatMenuItem.getSubMenu();

            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int modeId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatModeSubMenu.findItem(modeId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant sets the ringtone type for the pending row; a denial does nothing. An empty
     * grantResults, which the platform delivers when the request is interrupted, counts as denied.
     * Other codes go to the base class, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed here: a list the manager reports as EXPANDED is
     * expanded again, and a SAVED one is reloaded from file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio521392_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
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
     * Flags that the instance is being kept for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here are read back in onCreate. The scroll offset is stored only while the info
     * dialog shows; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save any item pending info
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean(STATE_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            // Store scroll position
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds both services once, registers the three local receivers, then
     * syncs the controls. A service bound in this call connects only later, so this sync can show
     * the disabled state until onServiceConnected runs.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get player type
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev546104.app960961.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache binding shares the audio binding's guard, so both are bound and unbound
            // together.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Use the local broadcast manager to receive broadcasts from the service
        if (this.audioServiceReceiver == null) {
            // State, text, position, track and error broadcasts from the audio service;
            // registering only when null avoids a second registration within one start.
            IntentFilter serviceIntentFilter = new IntentFilter("com.mivorio.dev546104.app960961.broadcast.STATE_CHANGED");

            serviceIntentFilter.addAction("com.mivorio.dev546104.app960961.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceIntentFilter.addAction("com.mivorio.dev546104.app960961.broadcast.POSITION_CHANGED");
            serviceIntentFilter.addAction("com.mivorio.dev546104.app960961.broadcast.TRACK_CHANGED");
            serviceIntentFilter.addAction("com.mivorio.dev546104.app960961.broadcast.ERROR");
            serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new Audio521392.AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, serviceIntentFilter);
            }
        }

        // Receive broadcasts from the ringtone service
        if (this.setRingtoneReceiver == null) {
            IntentFilter serviceIntentFilter = new IntentFilter("com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_SET");

            serviceIntentFilter.addAction("com.mivorio.dev546104.app960961.SetRingtoneService.ERROR");
            serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new Audio521392.SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, serviceIntentFilter);
            }
        }

        // Receive broadcasts from the playlist manager
        if (this.playlistManagerReceiver == null) {
            IntentFilter serviceIntentFilter = new IntentFilter("com.mivorio.dev546104.app960961.Audio521392.PlaylistManager.broadcast.PLAYLIST_LOADED");

            serviceIntentFilter.addAction("com.mivorio.dev546104.app960961.Audio521392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceIntentFilter.addAction("com.mivorio.dev546104.app960961.Audio521392.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceIntentFilter.addAction("com.mivorio.dev546104.app960961.Audio521392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceIntentFilter.addAction("com.mivorio.dev546104.app960961.Audio521392.PlaylistManager.broadcast.ERROR");
            serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new Audio521392.PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, serviceIntentFilter);
            }
        }

        // Refresh the playback state
        this.refreshPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save playlist if it is not already saving
        if (this.playlistExpandable && !Audio521392_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbind if service is bound
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Release resources
        this.titleView = null;
        // These views are found again on the next start; setCurrentTime and setTotalTime keep
        // their cached views.
        this.seekBar = null;

        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int scheme, int color) {
        if (scheme != -1) {
            // Set the color of the playback controls
            this.toolbarColor = scheme;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(color);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    //endregion

    //region Child classes

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Recognises the ringtone-set and error actions but changes nothing on screen for either.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev546104.app960961.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here
            }
        }
    }

    /**
     * LOADED and EXPANDED both install the shared playlist with the current modes, hand it to the
     * service, redraw and start a cache sync; LOADED also saves it to file and re-syncs playback.
     * NOT_LOADED triggers an expansion, and an ERROR with status ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app960961.Audio521392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update player only if it has no playlist or the same one
                boolean updatePlayer = Audio521392.this.audioService != null
                        && (Audio521392.this.audioService.getPlaylist() == null
                        || Audio521392.this.audioService.getPlaylist().matches(Audio521392.this.playlist));

                // Read before the swap; getRepeatMode and getShuffleMode prefer the saved
                // preferences, so the user's modes override whatever the loaded list carried.
                Playlist.RepeatMode oldRepeatMode = Audio521392.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = Audio521392.this.getShuffleMode();
                Playlist playlist = Audio521392_PlaylistManager.getSharedPlaylist();

                if (playlist != null) {
                    // New playlist
                    Audio521392.this.playlist = playlist;

                    // Set repeat and shuffle modes
                    Audio521392.this.playlist.repeatMode = oldRepeatMode;
                    Audio521392.this.playlist.shuffleMode = oldShuffleMode;

                    Audio521392.this.inlinePlaylist(Audio521392.this.playlist);

                    // Display
                    Audio521392.this.refreshList();
                    Audio521392.this.startCacheSync();

                    // Update shuffle and repeat modes
                    Audio521392.this.updateModeIcons();

                    // Save to file
                    Audio521392.this.savePlaylist();

                    // Installed again even if inlinePlaylist returned early.
                    if (updatePlayer) {
                        Audio521392.this.audioService.setPlaylist(Audio521392.this.playlist);
                        Audio521392.this.audioService.startIndex = 0;
                    }

                    // After a load the controls are re-synced, and a paused match starts the
                    // blink.
                    Audio521392.this.refreshPlaybackState();
                    if (Audio521392.this.audioService != null && Audio521392.this.isPlayingCurrentPlaylist()
                            && Audio521392.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio521392.this.stopBlink();
                    }
                }
            } else if ("com.mivorio.dev546104.app960961.Audio521392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Could not load, expand instead
                Audio521392.this.expandPlaylist();
            } else if ("com.mivorio.dev546104.app960961.Audio521392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update player only if it has no playlist or the same one
                boolean updatePlayer = Audio521392.this.audioService != null
                        && (Audio521392.this.audioService.getPlaylist() == null
                        || Audio521392.this.audioService.getPlaylist().matches(Audio521392.this.playlist));

                Playlist.RepeatMode oldRepeatMode = Audio521392.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = Audio521392.this.getShuffleMode();
                Playlist playlist = Audio521392_PlaylistManager.getSharedPlaylist();

                if (playlist != null) {
                    // New playlist
                    Audio521392.this.playlist = playlist;

                    // Set repeat and shuffle modes
                    Audio521392.this.playlist.repeatMode = oldRepeatMode;
                    Audio521392.this.playlist.shuffleMode = oldShuffleMode;

                    Audio521392.this.inlinePlaylist(Audio521392.this.playlist);

                    // Display
                    Audio521392.this.refreshList();
                    Audio521392.this.startCacheSync();

                    // Update shuffle and repeat modes
                    Audio521392.this.updateModeIcons();

                    if (updatePlayer) {
                        Audio521392.this.audioService.setPlaylist(Audio521392.this.playlist);
                        Audio521392.this.audioService.startIndex = 0;
                    }
                }
                // Remove progress
                Audio521392.this.hideRefreshProgress();
            } else if ("com.mivorio.dev546104.app960961.Audio521392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev546104.app960961.Audio521392.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.STATUS");

                if (statusCode != null) {
                    // Enum.valueOf throws for a status name that is not a PlaylistStatus constant;
                    // statuses other than ERROR_EXPANDING are ignored.
                    switch (PlaylistStatus.valueOf(statusCode)) {
                        case ERROR_EXPANDING:
                            // Remove progress
                            Audio521392.this.hideRefreshProgress();
                            break;
                        default:
                            break;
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
     * Every broadcast is ignored unless the service holds this screen's playlist. STATE_CHANGED
     * drives the buttons, blink and title per state and redraws the rows; POSITION_CHANGED moves
     * the bar; NOW_PLAYING_TEXT_CHANGED and ERROR replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio521392.this.isPlayingCurrentPlaylist()) {
                // Not our playlist
                return;
            }

            if ("com.mivorio.dev546104.app960961.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateCode = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);

                // Change in service state
                switch (AudioService.PlaybackState.valueOf(playbackStateCode)) {
                    // Preparing shows pause, a steady time and a zeroed bar, and takes the title
                    // from the service.
                    case Preparing:
                        if (Audio521392.this.audioService != null) {
                            Audio521392.this.setTrackTitle(Audio521392.this.audioService.getCurrentTitle());
                        }
                        Audio521392.this.updatePlayPauseButtons(true);
                        Audio521392.this.startBlink();

                        // Move seek bar to start
                        if (Audio521392.this.seekBar != null) {
                            Audio521392.this.seekBar.setProgress(0);
                        }
                        Audio521392.this.setCurrentTime("0:00");
                        break;

                    case Stopped:
                        Audio521392.this.resetSeekBar();
                        Audio521392.this.updatePlayPauseButtons(false);
                        Audio521392.this.startBlink();

                        // A stopped service clears the title to empty unless it already reads
                        // no_track.
                        if (Audio521392.this.statusText != null
                                && !Audio521392.this.statusText.equals(Audio521392.this.getString(R.string.no_track))) {
                            Audio521392.this.setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Show current track
                        Audio521392.this.refreshPlaybackState();
                        // Playing runs a full refresh, which restarts the progress ticks, then
                        // forces the pause button and a steady time.
                        Audio521392.this.updatePlayPauseButtons(true);
                        Audio521392.this.startBlink();
                        break;

                    case Paused:
                        // Paused shows play and starts the blink timer.
                        Audio521392.this.updatePlayPauseButtons(false);
                        Audio521392.this.stopBlink();
                        break;

                    default:
                        break;
                }

                // Update the adapter
                RecyclerView.Adapter adapter = Audio521392.this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app960961.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio521392.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev546104.app960961.extra.SEEK_POSITION", 0);

                    // Positions pushed by the service move the bar even between progress ticks.
                    Audio521392.this.seekBar.setProgress(seekPosition);
                    Audio521392.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev546104.app960961.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Non-empty text while the service is Stopped and the
                // title reads something other than no_track becomes empty, matching the Stopped
                // handling above.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio521392.this.audioService != null
                            && Audio521392.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio521392.this.statusText != null
                            && !Audio521392.this.statusText.equals(Audio521392.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    // Clear status
                    nowPlayingText = Audio521392.this.getString(R.string.no_track);
                }
                Audio521392.this.setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev546104.app960961.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev546104.app960961.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    // A null message leaves the title as it is.
                    Audio521392.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the task reads the activity's playlist and both
         * services directly from the background thread.
         */
        Audio521392 activity;

        /**
         * Walks every row and brings its cache entry in line: a cached flag whose file is absent
         * or whose storage is off is cleared; a DOWNLOADED entry without the flag is flagged if
         * its file exists, else reset to NONE. With the audio service, QUEUED rows download when
         * allowed, PLAYING or STREAMING rows that are not current become STOPPED, and the current
         * row gets STREAMING, PLAYING or PAUSED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkPolicy.isCacheEnabled();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For a different playlist currentItem is AudioItem.empty(), and samePlaylist
                    // being false already keeps the current-row block below from running.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    changed = false;
                    // The loop checks isCancelled per row, so onStop's cancel ends it between
                    // rows.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state comes from the entry fetched before the updates above, so
                                // an entry just reset to NONE is still seen as DOWNLOADED here.
                                CacheItem.CacheState state = cacheItem.state;

                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current row that is neither playing nor paused keeps its
                                    // state and does not count as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file reconciliation runs and no play
                    // state changes.
                    int size = activity.playlist.size();

                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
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
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread; redraws the rows only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion
}
