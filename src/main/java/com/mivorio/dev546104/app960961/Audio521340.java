/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, with a
 * bound AudioCacheService for per-track downloads. The playlist is either built in memory from the
 * Audio521340_track_* resource arrays, or requested from the Audio521340_PlaylistManager service,
 * which answers by local broadcast; PlaylistManagerReceiver then installs the list, reconciles it
 * with the service's list and refreshes the RecyclerView. onStart binds both services and
 * registers three local receivers, and onStop saves, unbinds and unregisters them. Player commands
 * are sent as startService intents whose actions come from the service, and player state comes
 * back through AudioServiceReceiver broadcasts and a one-second progress poll. Row context actions
 * set ringtones after permission round trips, share, manage cached files, and fill a track-info
 * dialog from background lookups.
 */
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

public class Audio521340 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialFlag = true;
    /**
     * Shared by all instances because it is static; isParentReachable asks it whether the parent
     * screen can be reached under the "material" name.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    /**
     * Background colour last delivered by onToolbarSwatchReady; it is painted onto the music
     * controls layout so they match the toolbar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so it can be
     * saved in the bundle and compared against the no_track string before the title is
     * overwritten.
     */
    private String statusText;
    /**
     * Null until onServiceConnected runs and again after onDestroy; onServiceDisconnected leaves
     * it set, so each use checks it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started on every cache-service connection and cancelled in onStop, so a sync never outlives
     * the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position, so both expect it to be non-null while the
     * dialog exists.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView; it is saved on rotation, restored after
     * layout by a posted runnable, and reset to 0 whenever new track info arrives.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold the text of dialog 2; applyTrackInfo writes them,
     * onPrepareDialog shows each one only when it is non-empty, and all of them survive recreation
     * through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog (id 3); non-null means a lookup is
     * in flight. It is saved as "GettingTrackInfo", so a recreated activity restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; cancelling the progress dialog or destroying the activity cancels
     * it with interruption allowed and clears the field.
     */
    LoadTask pendingTask;
    /**
     * Compared against a live stream's URI to decide whether metadata is fetched; volatile, so a
     * value written on another thread is seen by the UI thread without further locking.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must go through the playlist manager service and its
     * Audio521340_playlist.json file; it decides whether onStop saves the list and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service are available;
     * each place that acts on it clears it afterwards.
     */
    private boolean autoPlayPending;
    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item; it is null before the options menu exists or when the refresh item
     * has been removed, which is why showRefreshAction can defer through refreshPending.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner should be shown once the menu item exists; it is saved in
     * the bundle so a recreated menu still shows the spinner.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item; it is set only for playlists that come from
     * the manager service.
     */
    private boolean needsRefresh;
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; when it matches the service's list, onServiceConnected swaps in
     * the service's instance, so both share one current index and playback state.
     */
    private Playlist playlist;
    private AudioCacheApi cacheStatusUpdater;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AdTypeResolver.getAdType, and the share
     * actions pass it to getAppName for their fallback text.
     */
    int appNameRes = -1;
    /**
     * The ringtone request code (1 ringtone, 2 notification, 3 alarm) and row index are kept here
     * across the permission dialogs and activity results; -1 in either means nothing is pending,
     * and every path that finishes or abandons a request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so each new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Active-control tint and inactive-indicator tint; they keep this initial value only until
     * applyToolbarColors runs at the end of onCreate.
     */
    private int themeTint = -536870913;
    private int accentTint = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding marks a bind call already
     * made. Together they stop onStart and playTrack from binding twice and tell onStop that an
     * unbind is due.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches that gate the ringtone, notification, alarm and share row actions and the toolbar
     * share item; each is checked both when the menu is built and when an item is selected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Visibility phase of the blinking current-time text, flipped on every blink tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so work posted to it runs on that thread and
     * may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
     * consumed once, by refreshList or onServiceConnected, whichever finds both playlist and
     * service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService; on connect it adopts or seeds the playlist, applies pending
     * auto-play and refreshes every control.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceReference read; the result may be
            // null, which is why the steps below check audioService again.
            Audio521340.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio521340.this.serviceBound = true;
            // Runs before the playlist work so the seek bar, times and buttons reflect the service
            // at once.
            Audio521340.this.updatePlayerView();
            Audio521340.isDebugLoggingEnabled();
            // A paused service on this screen's list resumes the blinking clock the screen would
            // have shown before it was recreated.
            if (Audio521340.this.audioService != null && Audio521340.this.isCurrentPlaying()
                    && Audio521340.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio521340.this.startBlinking();
            }
            if (Audio521340.this.playlist != null && Audio521340.this.audioService != null) {
                Playlist servicePlaylist = Audio521340.this.audioService.getPlaylist();
                // A service with no list, or an empty one, takes this screen's list in the else
                // branch; otherwise the service's list is adopted only when it matches ours, and a
                // non-matching list is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio521340.this.playlist.matches(servicePlaylist)) {
                        // Adopting the service's instance keeps its current index and shuffle
                        // order, and the adapter is pointed at the same object so the rows show
                        // the service's state.
                        Audio521340.this.playlist = servicePlaylist;
                        Audio521340.this.audioService.startIndex = 0;
                        Audio521340.this.audioService.setAutoStart(Audio521340.shouldAutoStart());
                        Audio521340.shouldAutoStart();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio521340.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio521340.this.audioService.setPlaylist(Audio521340.this.playlist);
                    Audio521340.this.audioService.startIndex = 0;
                    Audio521340.this.audioService.setAutoStart(Audio521340.shouldAutoStart());
                }
                Audio521340.shouldAutoStart();
                // An explicit track from the intent wins over the auto-play flag, which can only
                // start track 0; both are cleared after use so a later reconnect does not start
                // playback again.
                if (Audio521340.this.autoPlayTrack >= 0) {
                    Audio521340.this.playTrack(Audio521340.this.autoPlayTrack);
                    Audio521340.this.autoPlayTrack = -1;
                    Audio521340.this.autoPlayPending = false;
                } else if (Audio521340.this.autoPlayPending) {
                    Audio521340.this.playTrack(0);
                    Audio521340.this.autoPlayPending = false;
                }
            }
            // Shuffle and repeat icons are redrawn last because getShuffleMode and getRepeatMode
            // may fall back on the now-known service.
            Audio521340.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so the later null
            // checks still pass.
            Audio521340.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; each connect starts a new CacheSyncTask over the current
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio521340.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio521340.this.cacheBound = true;
            // The service selects audio_cache.dat before Audio521340_cache.dat is passed to
            // mergeAndDelete, and both calls come before the sync task starts reading the service.
            Audio521340.this.cacheService.selectFile("audio_cache.dat");
            Audio521340.this.cacheService.mergeAndDelete("Audio521340_cache.dat");
            // The rows' cache states are brought in line with the files and the playback.
            Audio521340.this.cacheSyncTask = new CacheSyncTask();
            // The task reads every piece of state through this field, so it must be set before
            // execute.
            Audio521340.this.cacheSyncTask.activity = Audio521340.this;
            Audio521340.this.cacheSyncTask.execute();
            Audio521340.shouldAutoStart();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flags are cleared here; cacheService keeps its reference.
            Audio521340.this.cacheBound = false;
            Audio521340.this.cacheStatusUpdater = null;
            Audio521340.shouldAutoStart();
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Visibility alternates between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps the
            // view's space, so the controls do not shift while it blinks.
            if (Audio521340.this.currentTimeView != null) {
                Audio521340.this.currentTimeView.setVisibility(Audio521340.this.blinkOn ? 0 : 4);
                Audio521340.this.blinkOn = !Audio521340.this.blinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second and reschedules itself only while the service is
     * playing, so a pause or stop ends the polling without an explicit cancel.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio521340.this.audioService != null) {
                if (Audio521340.this.seekBar != null) {
                    int position = Audio521340.this.audioService.getCurrentPosition();
                    // -1 means the service has no position; the text then shows "0:00" while the
                    // raw -1 still goes to the seek bar.
                    if (position != -1) {
                        Audio521340.this.seekBar.setProgress(position);
                        Audio521340.this.setCurrentTime(Audio521340.formatTime(position));
                    } else {
                        Audio521340.this.seekBar.setProgress(position);
                        Audio521340.this.setCurrentTime("0:00");
                    }
                    if (Audio521340.this.audioService.isPlaying()) {
                        Audio521340.this.seekBar.postDelayed(Audio521340.this.progressRunnable, 1000L);
                    }
                    return;
                }
                Audio521340.isDebugLoggingEnabled();
            }
        }
    };

    /**
     * Builds share text for a row item. Example: title "Song", artist "Ann", year "1999" gives
     * "Song (Ann, 1999)"; title "Song" with only album "Best" gives "Song (Best)"; only year gives
     * "Song (1999)". A remote item appends a space and its URI, and an empty title falls back to
     * the URI alone. Whatever is built, even an empty string, is passed through the listening_to
     * string.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The separating space is added only when the title is non-empty, so a remote item
                // with no title still yields just the URI.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(com.mivorio.dev546104.app960961.R.string.listening_to, text);
    }

    /**
     * Runs a ringtone request once storage permission is settled. Without the permission it stores
     * the request and shows a rationale dialog or asks directly, and onRequestPermissionsResult
     * finishes the job; with it, the request runs at once.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held, so any
        // other value means it must be asked for.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(com.mivorio.dev546104.app960961.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -2 is the negative button and -1 the positive one; only the positive
                            // button goes on to the system request, reusing the stored code so the
                            // result comes back as 1, 2 or 3.
                            case -2:
                                Audio521340.this.pendingRequestCode = -1;
                                Audio521340.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio521340.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio521340.this.pendingRequestCode);
                                return;
                            default:
                                Audio521340.this.pendingRequestCode = -1;
                                Audio521340.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio521340.this.pendingRequestCode = -1;
                        Audio521340.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system dialog is shown straight away; the stored
            // fields stay set for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map to ringtone types 1, 2 and 4, which getRingtoneTypeName names as
        // ringtone, notification sound and alarm sound; code 3 becomes type 4.
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, 1);
                break;
            case 2:
                setAsRingtone(trackIndex, 2);
                break;
            case 3:
                setAsRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load Audio521340_playlist.json; the outcome arrives later as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. Callers pass one day in
     * milliseconds, or 0 while track info is being shown or restored.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev546104.app960961.Audio521340.PlaylistManager.action.LOAD", null,
                this, Audio521340_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", "Audio521340_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog-2 fields for an item plus optional stream metadata. With song title "Tune",
     * the title becomes the item title, two line separators and "Tune". The stream text is five
     * lines: online or offline (status non-zero means online), current and unique listeners, peak,
     * maximum and bitrate. Artist, album and year are always emptied, so onPrepareDialog hides
     * those rows.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        String shoutcastText;
        // ShoutcastInfo.empty() is compared by reference, so only that exact object counts as
        // "no metadata".
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? com.mivorio.dev546104.app960961.R.string.metadata_status_online
                    : com.mivorio.dev546104.app960961.R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(com.mivorio.dev546104.app960961.R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(com.mivorio.dev546104.app960961.R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(com.mivorio.dev546104.app960961.R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(com.mivorio.dev546104.app960961.R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Completes a lookup: the pending fields are cleared first so a late cancel of the progress
     * dialog cannot cancel a finished task, then the posted runnable swaps the progress dialog for
     * a freshly opened info dialog at scroll position 0.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog instead of only dismissing
                    // it, so the next showDialog(3) builds a new one.
                    Audio521340.this.removeDialog(3);
                    Audio521340.this.applyTrackInfo(item, metadata);
                    Audio521340.this.trackInfoScrollY = 0;
                    Audio521340.this.showingTrackInfo = true;
                    Audio521340.this.showDialog(2);
                    Audio521340.this.differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * The file lookups ($17, $18) close a request through these three: the finished lookup no
     * longer answers a cancel or a save, the new info opens at its top, and dialog 2 is built
     * afresh for it.
     */
    void clearTrackInfo() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    void bindTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    void refreshTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive accent tint and SHUFFLE in the active
     * theme tint; SHUFFLE keeps whichever drawable is already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(com.mivorio.dev546104.app960961.R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(com.mivorio.dev546104.app960961.R.drawable.ic_shuffle_black_24dp));
                    color = this.accentTint;
                    break;
                case SHUFFLE:
                    color = this.themeTint;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(com.mivorio.dev546104.app960961.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's list, to the service's list, to the icon and to the
     * saved preference, then shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when its order differs from ours, or when we
            // have no list, so a list whose order already equals ours is not shuffled again.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Saved under PLAYLIST_MODE, which getShuffleMode prefers over the playlist and service
        // values; commit writes synchronously.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * OFF shows the plain repeat icon in the accent tint, ONE_TRACK the repeat-one icon in the
     * theme tint, and ALL_TRACKS the plain icon in the theme tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(com.mivorio.dev546104.app960961.R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.mivorio.dev546104.app960961.R.drawable.ic_repeat_black_24dp));
                    color = this.accentTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.mivorio.dev546104.app960961.R.drawable.ic_repeat_one_black_24dp));
                    color = this.themeTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.mivorio.dev546104.app960961.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev546104.app960961.R.attr.colorPrimary));
                    color = this.themeTint;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.mivorio.dev546104.app960961.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode directly because it may be playing a list other than this
     * screen's; the mode is then stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * The same click listener is attached to both buttons, so the listener distinguishes OK from
     * Cancel by its which argument; dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service is running and is
     * playing this screen's list. Both views are looked up lazily and stay cached until onStop.
     */
    private void updatePlayPauseButtons(boolean running) {
        boolean playing = running && isCurrentPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.mivorio.dev546104.app960961.R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.mivorio.dev546104.app960961.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * Fixed switch returning true.
     */
    private static boolean isPlayingRefreshEnabled() {
        return true;
    }

    /**
     * True only when the cache service is bound, the key is non-empty and the file at the path the
     * service gives for it exists; the sync task calls it with a cache item's file name.
     */
    private boolean isCachedFileAvailable(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0
                && new File(this.cacheService.getItemPath(uri)).exists();
    }

    /**
     * A null URI gives false; when lastBadHtml is null any non-null URI gives true.
     */
    private boolean differsFromLastHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Asks the user to grant the write-settings right. OK opens the system screen for this package
     * with request code 50, and onActivityResult picks the stored request up again; Cancel or
     * dismissal drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(com.mivorio.dev546104.app960961.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio521340.this.pendingRequestCode = -1;
                        Audio521340.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app960961"));
                        Audio521340.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio521340.this.pendingRequestCode = -1;
                        Audio521340.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio521340.this.pendingRequestCode = -1;
                Audio521340.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Static entry point that hands a finished lookup to showTrackInfo on the given activity.
     */
    static void deliverTrackInfo(Audio521340 audio, AudioItem item, ShoutcastInfo metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Hands a freshly loaded or expanded list to the service. If the service holds a list that is
     * not equal to ours but matches the new one, its current position is carried over; if it holds
     * a list that does not match, nothing is handed over. The service's playback state is copied
     * in either of the first two cases.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only when it still points at the
                    // item the service is playing; otherwise the item is found in the new list, by
                    // object first and then by URI. Example: the service plays an item stored at
                    // index 3 of its list, and that item sits at 5 in the new list, so 5 becomes
                    // current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An item missing from the new list leaves index -1, and the new list keeps
                    // whatever current index it already had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // A service with no list at all also receives the new list, but without a copied
            // playback state.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * A blank message is ignored; the shared Toast is created with LENGTH_SHORT (0) on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private static boolean isDebugLoggingEnabled() {
        return false;
    }

    /**
     * Tints the player controls. -1 means no foreground colour was supplied, so the text colour of
     * the toolbar theme is used when that theme attribute resolves. The accent tint is the theme's
     * inactive variant of that colour, or equal to it when no toolbar theme is set. Play, pause,
     * prev, next, title and times take the theme tint; the shuffle and repeat indicators take the
     * accent tint.
     */
    private void applyToolbarColors(int fgColor) {
        if (fgColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, com.mivorio.dev546104.app960961.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.themeTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            this.themeTint = fgColor;
        }
        this.accentTint = this.themeTint;
        int toolbarTheme = ThemeUtils.resolveAttr(this, com.mivorio.dev546104.app960961.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.themeTint);
        }
        ImageView imageView = (ImageView) findViewById(com.mivorio.dev546104.app960961.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(com.mivorio.dev546104.app960961.R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.themeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(com.mivorio.dev546104.app960961.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeTint);
        }
        TextView currentTimeView = (TextView) findViewById(com.mivorio.dev546104.app960961.R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.themeTint);
        }
        ImageView imageView3 = (ImageView) findViewById(com.mivorio.dev546104.app960961.R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.themeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(com.mivorio.dev546104.app960961.R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.themeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(com.mivorio.dev546104.app960961.R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(com.mivorio.dev546104.app960961.R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(com.mivorio.dev546104.app960961.R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.themeTint);
        }
    }

    /**
     * Validates a row before starting SetRingtoneService: writable external storage, a playlist, a
     * valid index, a non-null item, not a live stream, and telephony when type 1 (ringtone) is
     * asked for. Each failure shows its own long toast (duration 1). The service receives the
     * item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (hasExternalStorage()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.mivorio.dev546104.app960961.R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), 1).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, com.mivorio.dev546104.app960961.R.string.unable_to_set_ringtone_on_wifi, 1)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.mivorio.dev546104.app960961.R.string.error_could_not_get_selected_item, 1)
                        .show();
                return;
            }
            Toast.makeText(this, com.mivorio.dev546104.app960961.R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this,
                getString(com.mivorio.dev546104.app960961.R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), 1).show();
    }

    /**
     * The total-time view is looked up lazily and cached until onStop.
     */
    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(com.mivorio.dev546104.app960961.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    private static boolean isNowPlayingUpdateEnabled() {
        return true;
    }

    /**
     * Starts a row in the service. The index is set on our list first; the service is then given
     * the list with auto-start off and a play intent carrying the index. titleView is nulled so
     * updatePlayerView re-finds it and writes the service's title. Nothing is sent when the
     * adapter has no item at that index or no service is known.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", index);
            startService(intent);
            this.titleView = null;
            // When not bound yet, the same intent is used to bind; onServiceConnected then
            // refreshes the controls, so this call returns without updatePlayerView.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, 1);
                return;
            }
            updatePlayerView();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(com.mivorio.dev546104.app960961.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Fixed switch returning false.
     */
    private static boolean shouldAutoStart() {
        return false;
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns ringtone types 1, 2 and 4 into display names; any other value throws
     * IllegalArgumentException, so callers must pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = com.mivorio.dev546104.app960961.R.string.ringtone;
                break;
            case 2:
                resId = com.mivorio.dev546104.app960961.R.string.notification_sound;
                break;
            case 4:
                resId = com.mivorio.dev546104.app960961.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * and used for later comparisons.
     */
    private void setTrackTitle(String status) {
        this.statusText = status;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(com.mivorio.dev546104.app960961.R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(status);
        }
    }

    /**
     * Asks the manager to build the list from the resource arrays. The empty template carrying
     * name, shuffle and repeat modes and owner class is handed over through setLastPlaylist before
     * the service starts, and SAVE_AFTER_EXPANDING asks the manager to write the JSON file
     * afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev546104.app960961.Audio521340.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio521340_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio521340/playlist_12";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio521340_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev546104.app960961.R.array.Audio521340_track_files);
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev546104.app960961.R.array.Audio521340_track_titles);
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev546104.app960961.R.array.Audio521340_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev546104.app960961.R.array.Audio521340_track_types);
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", "Audio521340_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Binds the list to the RecyclerView, creating the adapter on first use, restores the scroll
     * position, then applies pending auto-play.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    com.mivorio.dev546104.app960961.R.layout.audio_list_row_audio521340));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // list; a service paused on this list keeps its place. autoPlayTrack is cleared
                // whether or not it started playback.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, not tied to this activity class, holds the shuffle and repeat
     * modes; list position and state use getPreferences, which is per activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev546104.app960961.AudioActivity", 0);
    }

    /**
     * The saved preference wins, and because it defaults to OFF when the key is missing, the
     * playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * As for repeat mode, but read from PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1), along with the
     * list's playback state and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * The seek bar is looked up lazily, then progress and text are reset to the start.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(com.mivorio.dev546104.app960961.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Whether the service is playing this screen's list; most controls use it to choose between
     * commanding the service and moving only the local list.
     */
    private boolean isCurrentPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant is needed; from 23 on, Settings.System.canWrite must be true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE (0) means the device cannot
     * take calls.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Only the "mounted" (read-write) state passes; a read-only mount fails.
     */
    private static boolean hasExternalStorage() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Before the menu exists the spinner cannot be attached, so the request is remembered and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, com.mivorio.dev546104.app960961.R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshPending = pending;
    }

    /**
     * Removing the action view restores the plain refresh icon; the pending flag is always
     * cleared.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.refreshPending = false;
    }

    /**
     * Redraws the player area. The seek bar is looked up again on each call. When the service
     * plays this list, the bar gets the track duration, position and times, the title is replaced
     * only when missing or showing no_track, polling starts if playing, and a new seek listener
     * replaces the old one. Otherwise every control is reset and the rows are redrawn.
     */
    private void updatePlayerView() {
        this.seekBar = (SeekBar) findViewById(com.mivorio.dev546104.app960961.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isCurrentPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null || this.statusText == null
                            || this.statusText.equals(getString(com.mivorio.dev546104.app960961.R.string.no_track))) {
                        setTrackTitle(this.audioService.getCurrentTitle());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = this.audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service, and only when it plays this list; the
                        // time text follows the thumb in every case.
                        if (fromUser && Audio521340.this.audioService != null) {
                            if (Audio521340.this.isCurrentPlaying()) {
                                Audio521340.this.audioService.seekTo(progress);
                            }
                            Audio521340.this.setCurrentTime(Audio521340.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(com.mivorio.dev546104.app960961.R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list is passed through the manager's static setLastPlaylist before the save request
     * starts; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app960961.Audio521340.PlaylistManager.action.SAVE", null,
                this, Audio521340_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", "Audio521340_playlist.json");
        Audio521340_PlaylistManager.setLastPlaylist(this.playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Both the timer and the time view must exist; the view is left VISIBLE so it is never stuck
     * in the hidden blink phase.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a click on a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's group id names the action and its item id carries the row position for
     * onContextItemSelected. Track info is offered only for a non-null item, and the ringtone
     * action also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, com.mivorio.dev546104.app960961.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev546104.app960961.R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, com.mivorio.dev546104.app960961.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, com.mivorio.dev546104.app960961.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, com.mivorio.dev546104.app960961.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, com.mivorio.dev546104.app960961.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev546104.app960961.R.string.Audio521340_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev546104.app960961.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation depends on themeHelper's answer for "material".
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen. If the right is now held and a request
     * is stored, it is replayed so storage permission is checked next; otherwise the stored
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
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
     * Routes control clicks by view id. Play hands our list to the service with the current index,
     * or 0 without a list. Prev and next go through the service only when it plays this list;
     * otherwise they move the local list and redraw the rows. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == com.mivorio.dev546104.app960961.R.id.play) {
                if (this.audioService != null) {
                    // Playing always makes this screen's list the service's, even when the service
                    // had been playing another list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }
            if (id == com.mivorio.dev546104.app960961.R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return;
            }
            if (id == com.mivorio.dev546104.app960961.R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return;
            }
            if (id == com.mivorio.dev546104.app960961.R.id.prev) {
                if (isCurrentPlaying()) {
                    startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, com.mivorio.dev546104.app960961.R.string.error_no_playlist, 1).show();
                return;
            }
            if (id == com.mivorio.dev546104.app960961.R.id.next) {
                if (isCurrentPlaying()) {
                    startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, com.mivorio.dev546104.app960961.R.string.error_no_playlist, 1).show();
                return;
            }
            if (id == com.mivorio.dev546104.app960961.R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev546104.app960961.R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev546104.app960961.R.string.audio_shuffle_is_off));
                return;
            }
            if (id == com.mivorio.dev546104.app960961.R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.mivorio.dev546104.app960961.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.mivorio.dev546104.app960961.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev546104.app960961.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Context items carry the action in their group id and the track position in their item id.
     * The group ids 1, 2, 3, 4 and 6 are the ones onCreateItemContextMenu adds.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 has no row position, so the framework handles it.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Groups 1 to 3 share one pattern: without the write-settings right the user is
                // sent to grant it first, otherwise the storage-permission step runs, and either
                // path finally reaches setAsRingtone.
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(itemId);
                        if (shareItem != null) {
                            // The share text is built from the row's own metadata; no share sheet
                            // opens when the item or playlist is missing.
                            String shareText = formatNowPlaying(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(com.mivorio.dev546104.app960961.R.string.listening_to,
                                        AdTypeResolver.getAppName(this, this.appNameRes));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, com.mivorio.dev546104.app960961.R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev546104.app960961.R.string.error_no_playlist, 1).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 6:
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(itemId);
                    if (infoItem != null) {
                        // Storing the item before showDialog matters, because onPrepareDialog(3)
                        // reads pendingItem to start the lookup.
                        this.pendingItem = infoItem;
                        showDialog(3);
                    }
                }
                return true;
            // Download-then-play for a downloadable, non-live row. The play intent carries the
            // track index, player type 0, the playlist id, the manager's action prefix, the title,
            // and a nested PendingIntent that reloads the playlist file; each PendingIntent gets a
            // fresh IdGenerator id so it is not merged with an earlier one.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev546104.app960961.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio521340_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app960961.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio521340_PlaylistManager.createLoadIntent(this, "Audio521340_playlist.json");
                        playIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent starts the
                            // service.
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.mivorio.dev546104.app960961.R.string.error_unable_to_start_audio_service, 1)
                                    .show();
                        }
                    }
                }
                return true;
            // Download only: the same URI is queued without autoplay, through the bound service or
            // a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound service; there is no intent fallback for it.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current item of the list the service is
            // playing, so a row from another list cannot stop unrelated playback.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            // Rewinds a row: if it is the current track the service seeks to 0, and the cached
            // progress is reset to 0 when the cache is bound. Rows are redrawn only when something
            // changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean needsRefresh = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        needsRefresh = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy, through the bound service or a DELETE intent when unbound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons, restores saved dialog and
     * refresh state, reads auto-play from the intent, and either starts a manager load or builds
     * the list in memory. A manager already loading or expanding is not asked again; its broadcast
     * delivers the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev546104.app960961.R.string.Audio521340_activity_title);
        ViewStub musicControlStub = (ViewStub) findViewById(com.mivorio.dev546104.app960961.R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(com.mivorio.dev546104.app960961.R.layout.music_controls);
            // -1 (View.NO_ID) leaves the inflated layout with the id given in its own layout file.
            musicControlStub.setInflatedId(-1);
            if (musicControlStub.inflate() == null) {
                musicControlStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.mivorio.dev546104.app960961.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.mivorio.dev546104.app960961.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.mivorio.dev546104.app960961.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.mivorio.dev546104.app960961.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(com.mivorio.dev546104.app960961.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(com.mivorio.dev546104.app960961.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(com.mivorio.dev546104.app960961.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AdTypeResolver.getAdType(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running at save time also counts as restoring track info, which
            // lowers the load's maximum age to 0 below.
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio521340_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev546104.app960961.R.array.Audio521340_track_types,
                    com.mivorio.dev546104.app960961.R.array.Audio521340_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // 86400000 ms is one day; 0 is sent while the info dialog is open or a lookup is
                // being restored.
                requestPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio521340/playlist_12";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        com.mivorio.dev546104.app960961.R.array.Audio521340_track_files,
                        com.mivorio.dev546104.app960961.R.array.Audio521340_track_titles,
                        com.mivorio.dev546104.app960961.R.array.Audio521340_track_descriptions,
                        com.mivorio.dev546104.app960961.R.array.Audio521340_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // Resource-only playlists skip the manager entirely and are shown at once.
                this.playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, expandability is recomputed because
                // there is no bundle to restore it from.
                this.needsRefresh = this.playlistExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev546104.app960961.R.array.Audio521340_track_types,
                        com.mivorio.dev546104.app960961.R.array.Audio521340_track_files);
            }
            if (Audio521340_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(com.mivorio.dev546104.app960961.R.id.contentAdLayout));
        // The rotation read here is kept in the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // Initial tints come from the toolbar theme; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info sheet built on trackInfoView, and 3 is an indeterminate
     * progress dialog shown while a lookup runs. Both ways of closing dialog 2 clear
     * showingTrackInfo so the dialog is not restored after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev546104.app960961.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio521340.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio521340.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.mivorio.dev546104.app960961.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling the wait cancels the lookup with interruption allowed and
                        // drops the dialog, so a later request starts from a freshly built one.
                        if (Audio521340.this.pendingTask != null) {
                            Audio521340.this.pendingTask.cancel(true);
                            Audio521340.this.pendingTask = null;
                            Audio521340.this.pendingItem = null;
                            Audio521340.this.removeDialog(3);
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
     * The share item is forced into the toolbar (SHOW_AS_ACTION_ALWAYS, 2) or removed. The refresh
     * item is kept only when needsRefresh is set, and a spinner requested before the menu existed
     * is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev546104.app960961.R.menu.audio_list_options_menu, menu);
        if (this.shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev546104.app960961.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(com.mivorio.dev546104.app960961.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev546104.app960961.R.id.share);
        }
        if (this.needsRefresh) {
            this.refreshItem = menu.findItem(com.mivorio.dev546104.app960961.R.id.refresh);
            if (this.refreshPending) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(com.mivorio.dev546104.app960961.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(com.mivorio.dev546104.app960961.R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The share action prefers the service's current title, adding the URI for remote items, then
     * the local current item, and finally a listening_to text built from the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case com.mivorio.dev546104.app960961.R.id.goto_current_track:
                // This screen always answers go-to-current-track with the no_current_track toast.
                Toast.makeText(this, com.mivorio.dev546104.app960961.R.string.no_current_track, 1).show();
                handled = true;
                break;
            case com.mivorio.dev546104.app960961.R.id.refresh:
                // The scroll position is saved before expanding so refreshList can return to it
                // when the new list arrives.
                saveListPosition();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.mivorio.dev546104.app960961.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev546104.app960961.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev546104.app960961.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev546104.app960961.R.id.share:
                String currentlyListeningTo = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getCurrentTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(com.mivorio.dev546104.app960961.R.string.no_track))) {
                        currentlyListeningTo = getString(com.mivorio.dev546104.app960961.R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (currentlyListeningTo.length() > 0) {
                            currentlyListeningTo = currentlyListeningTo + " ";
                        }
                        currentlyListeningTo = currentlyListeningTo + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    currentlyListeningTo = formatNowPlaying(this.playlist.getCurrentItem());
                }
                String shareText = currentlyListeningTo.length() == 0
                        ? getString(com.mivorio.dev546104.app960961.R.string.listening_to,
                        AdTypeResolver.getAppName(this, this.appNameRes)) : currentlyListeningTo;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case com.mivorio.dev546104.app960961.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.mivorio.dev546104.app960961.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.mivorio.dev546104.app960961.R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving the row position here means it is kept even when the activity is killed without
     * onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For 2, each info section is shown (VISIBLE, 0)
     * or collapsed (GONE, 8) depending on whether its text is empty, and the saved scroll offset
     * is applied after layout. For 3, the lookup for pendingItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev546104.app960961.R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(com.mivorio.dev546104.app960961.R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(com.mivorio.dev546104.app960961.R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(com.mivorio.dev546104.app960961.R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev546104.app960961.R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(com.mivorio.dev546104.app960961.R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(com.mivorio.dev546104.app960961.R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev546104.app960961.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(com.mivorio.dev546104.app960961.R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(com.mivorio.dev546104.app960961.R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev546104.app960961.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(com.mivorio.dev546104.app960961.R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(com.mivorio.dev546104.app960961.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev546104.app960961.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(com.mivorio.dev546104.app960961.R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(com.mivorio.dev546104.app960961.R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev546104.app960961.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.mivorio.dev546104.app960961.R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the text has been laid out; an
                            // immediate scrollTo on fresh content would be limited to the old
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio521340.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is prepared again after recreation, so a lookup restored from the bundle
            // restarts here; a null item posts Audio521340$19 instead.
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream's metadata is fetched only when its URI differs from lastBadHtml.
                    // Otherwise empty metadata is shown straight away.
                    if (differsFromLastHtml(item.uri)) {
                        this.pendingItem = item;
                        Audio521340$16 listener = new Audio521340$16(this, item);
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = item;
                Audio521340$17 listener = new Audio521340$17(this, item);
                // Asset tracks are opened from the app's assets; a missing asset clears the
                // pending state and posts Audio521340$18 rather than leaving the progress dialog
                // waiting.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.pendingTask = task;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist.folder;
                        // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio521340$18(this, item));
                        }
                        return;
                    }
                }
                // Neither a live stream nor an asset, so the URI itself is fetched by
                // RemoteInfoTask.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                this.pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Audio521340$19(this));
            }
        }
    }

    /**
     * Ticks the submenu entries that match the current shuffle and repeat modes each time the menu
     * opens, defaulting to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(com.mivorio.dev546104.app960961.R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleModeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.mivorio.dev546104.app960961.R.id.shuffle_mode_off
                        : com.mivorio.dev546104.app960961.R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(com.mivorio.dev546104.app960961.R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu2 = repeatMenu.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int repeatItemId = com.mivorio.dev546104.app960961.R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        repeatItemId = com.mivorio.dev546104.app960961.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = com.mivorio.dev546104.app960961.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = subMenu2.findItem(repeatItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 mirror setRingtoneWithPermission's mapping to types 1, 2 and 4, and results[0]
     * of 0 means granted. The stored row index is used because the callback does not carry it, and
     * both stored fields are cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == 0) {
                    setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == 0) {
                    setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == 0) {
                    setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only manager-backed playlists are refreshed on return: an expanded list is expanded again, a
     * saved one is reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio521340_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is captured only while dialog 2 is showing; otherwise the last known value
     * is kept. pendingItem is stored only when non-null, so its absence later means no lookup was
     * running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.mivorio.dev546104.app960961.R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services once per start (flag 1, BIND_AUTO_CREATE) and registers three receivers
     * through LocalBroadcastManager, so they get only in-process broadcasts. Each receiver is
     * created only when onStop has nulled it, which prevents double registration.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev546104.app960961.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, 1);
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app960961.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app960961.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app960961.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app960961.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app960961.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev546104.app960961.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev546104.app960961.Audio521340.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev546104.app960961.Audio521340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev546104.app960961.Audio521340.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev546104.app960961.Audio521340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev546104.app960961.Audio521340.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        updatePlayerView();
    }

    /**
     * Saves a manager-backed list unless the manager is already saving or expanding, stops the
     * sync task, unbinds both services when a bind was made or is pending, unregisters the
     * receivers, and drops cached views so onStart finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio521340_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.serviceConnection);
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 means no background colour, so the control bar keeps its own; the foreground value
        // goes to applyToolbarColors, which also treats -1 as absent.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(com.mivorio.dev546104.app960961.R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev546104.app960961.R.layout.audio_main);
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
     * Applies results from the playlist manager: loaded or expanded lists replace ours, a list not
     * found triggers an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev546104.app960961.Audio521340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before our list is replaced: the service is left alone when unknown, or
                // when it holds a list that does not match the old one. Example: the service is
                // playing another screen's list, so a reload here does not take it over.
                if (Audio521340.this.audioService == null || Audio521340.this.audioService.getPlaylist() != null
                        && !Audio521340.this.audioService.getPlaylist().matches(Audio521340.this.playlist)) {
                    updateService = false;
                }
                // Modes are read before the swap so the saved or current modes win over whatever
                // the loaded file holds.
                Playlist.RepeatMode repeatMode = Audio521340.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio521340.this.getShuffleMode();
                Playlist loadedPlaylist = Audio521340_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    Audio521340.this.playlist = loadedPlaylist;
                    Audio521340.this.playlist.repeatMode = repeatMode;
                    Audio521340.this.playlist.shuffleMode = shuffleMode;
                    Audio521340.this.syncServicePlaylist(Audio521340.this.playlist);
                    Audio521340.this.refreshList();
                    Audio521340.this.updateModeIndicators();
                    // A loaded list is written straight back, while an expanded one is saved by
                    // the manager itself because the expand request sets SAVE_AFTER_EXPANDING.
                    Audio521340.this.savePlaylist();
                    if (updateService) {
                        Audio521340.this.audioService.setPlaylist(Audio521340.this.playlist);
                        Audio521340.this.audioService.startIndex = 0;
                    }
                    Audio521340.isPlayingRefreshEnabled();
                    Audio521340.this.updatePlayerView();
                    Audio521340.isDebugLoggingEnabled();
                    if (Audio521340.this.audioService != null && Audio521340.this.isCurrentPlaying()
                            && Audio521340.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio521340.this.startBlinking();
                    }
                    Audio521340.shouldAutoStart();
                }
                return;
            }
            if ("com.mivorio.dev546104.app960961.Audio521340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio521340.this.requestPlaylistExpand();
                return;
            }
            if ("com.mivorio.dev546104.app960961.Audio521340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio521340.this.audioService == null || Audio521340.this.audioService.getPlaylist() != null
                        && !Audio521340.this.audioService.getPlaylist().matches(Audio521340.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio521340.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio521340.this.getShuffleMode();
                Playlist expandedPlaylist = Audio521340_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    Audio521340.this.playlist = expandedPlaylist;
                    Audio521340.this.playlist.repeatMode = repeatMode;
                    Audio521340.this.playlist.shuffleMode = shuffleMode;
                    Audio521340.this.syncServicePlaylist(Audio521340.this.playlist);
                    Audio521340.this.refreshList();
                    Audio521340.this.updateModeIndicators();
                    if (updateService) {
                        Audio521340.this.audioService.setPlaylist(Audio521340.this.playlist);
                        Audio521340.this.audioService.startIndex = 0;
                    }
                    Audio521340.shouldAutoStart();
                }
                Audio521340.this.hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev546104.app960961.Audio521340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev546104.app960961.Audio521340.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio521340.this.hideRefreshAction();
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
            Audio521340.shouldAutoStart();
        }
    }

    /**
     * Ignores every broadcast while the service plays a list other than this screen's, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio521340.this.isCurrentPlaying()) {
                return;
            }
            if ("com.mivorio.dev546104.app960961.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs the STATE extra to be a PlaybackState constant name and
                // throws otherwise. Preparing shows the title and the pause button; Stopped resets
                // and blanks a real title; Playing redraws fully, which also restarts polling;
                // Paused starts the blink. Rows are redrawn after every state change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio521340.this.audioService != null) {
                            Audio521340.this.setTrackTitle(Audio521340.this.audioService.getCurrentTitle());
                        }
                        Audio521340.this.updatePlayPauseButtons(true);
                        Audio521340.this.stopBlinking();
                        if (Audio521340.this.seekBar != null) {
                            Audio521340.this.seekBar.setProgress(0);
                        }
                        Audio521340.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio521340.this.resetSeekBar();
                        Audio521340.this.updatePlayPauseButtons(false);
                        Audio521340.this.stopBlinking();
                        if (Audio521340.this.statusText != null
                                && !Audio521340.this.statusText.equals(Audio521340.this.getString(com.mivorio.dev546104.app960961.R.string.no_track))) {
                            Audio521340.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio521340.isPlayingRefreshEnabled();
                        Audio521340.this.updatePlayerView();
                        Audio521340.this.updatePlayPauseButtons(true);
                        Audio521340.this.stopBlinking();
                        break;
                    case Paused:
                        Audio521340.this.updatePlayPauseButtons(false);
                        Audio521340.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio521340.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev546104.app960961.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio521340.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev546104.app960961.extra.SEEK_POSITION", 0);
                    Audio521340.this.seekBar.setProgress(seekPosition);
                    Audio521340.this.setCurrentTime(Audio521340.formatTime(seekPosition));
                    return;
                }
                Audio521340.isDebugLoggingEnabled();
                return;
            }
            if ("com.mivorio.dev546104.app960961.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio521340.isNowPlayingUpdateEnabled();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a real text arriving while the service is
                // stopped blanks the title, unless the title already reads no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio521340.this.audioService != null
                            && Audio521340.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio521340.this.statusText != null
                            && !Audio521340.this.statusText.equals(Audio521340.this.getString(com.mivorio.dev546104.app960961.R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio521340.this.getString(com.mivorio.dev546104.app960961.R.string.no_track);
                }
                Audio521340.this.setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.mivorio.dev546104.app960961.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev546104.app960961.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio521340.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache states of the playlist's items with the files on storage and the player.
    final class CacheSyncTask extends AsyncTask {
        Audio521340 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread, reading the activity's fields directly; changed is
            // returned as a Boolean for onPostExecute.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // The two NetworkPolicy flags gate the file checks and the restarting of queued
                // downloads.
                boolean storageReadable = NetworkPolicy.isCacheEnabled();
                boolean storageWritable = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is what
                    // isSameAs compares against, so no playlist item is treated as current.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every row, so onStop stops it part way.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Flag and file are kept in step: a flagged item whose file cannot
                                // be found loses the flag, and a DOWNLOADED item without the flag
                                // gains it if the file exists or drops to NONE if not.
                                if (cacheItem.cached) {
                                    if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart only when allowed and only for
                                // downloadable non-live items; a PLAYING or STREAMING row that is
                                // not the current one is set to STOPPED.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentItem)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; a stopped service leaves
                            // it unchanged.
                            if (isCurrent && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service known, only the file and flag reconciliation above is done.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; rows are redrawn only when a state changed and the task was not
         * cancelled.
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
}
