/*
 * Runs an audio playlist screen: it builds or loads a track list, shows it in a RecyclerView, and
 * drives playback through a bound AudioService while a bound AudioCacheService keeps per-track
 * download state. Small fixed lists are built straight from resource arrays; expandable ones go
 * through the Audio521332_PlaylistManager service, whose local broadcasts replace the shared
 * playlist field and hand the new list to the player. onStart binds both services and registers
 * three receivers, and onStop saves, unbinds and unregisters them, so every use of a service first
 * checks it for null. Row context menus set tones, share, manage downloads and open a track-info
 * dialog that background tasks fill.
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
 * Serves as the click listener for its own control buttons and as the PlaylistAdapter's row-click
 * and row context-menu listener. The adapter is built with this activity in those roles, so row
 * taps reach onItemClick and long presses reach onCreateItemContextMenu.
 */
public class Audio521332 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean analyticsEnabled = true;

    /**
     * Static, so all instances share one helper; here only isParentReachable uses it.
     */
    private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle. It is kept in the saved state under StatusText,
     * and comparing it with the no_track string decides whether the service's title may overwrite
     * it.
     */
    private String statusText;
    /**
     * Set only by playlistConnection and cleared in onDestroy. It is null until the binding
     * completes, which is why every use here checks it first.
     */
    private AudioService audioService;
    private Audio521332.AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects and not cleared on disconnect. Download, delete and
     * progress actions fall back to intents sent to the service when it is null.
     */
    private AudioCacheService audioCacheService;
    private Audio521332.SetRingtoneReceiver setRingtoneReceiver;
    private Audio521332.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the most recent cache reconciliation run. onStop cancels it and drops the reference so
     * a finished run does not redraw a stopped screen.
     */
    private Audio521332.PlaylistCacheTask playlistCacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is reset to 0 for every new track, taken from
     * the live scroll view when state is saved, and re-applied once the description has been
     * filled.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold what dialog 2 shows. They survive a restart through the saved
     * state, and each null or empty one hides its own heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved under GettingTrackInfo, and on restore it
     * makes onCreate treat the info as still wanted.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. Cancelling the progress dialog or destroying the activity cancels it
     * with interruption allowed.
     */
    LoadTask pendingTask;
    /**
     * Compared with a live stream's address by hasNewHtml; when the two are equal the page is not
     * fetched again. Kept across restarts under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need the playlist manager. In that case the list is loaded,
     * expanded and saved through that service rather than built in place, and onStop and onRestart
     * act on it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was wanted before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; without it the item is removed and
     * refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open. The dialog's OK button and cancel both clear it, and
     * onSaveInstanceState reads it to decide whether to save the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. Loads and expansions replace it as a whole, and the service
     * connection swaps in the service's own instance when the two match.
     */
    private Playlist playlist;
    private AudioCacheApi cachedLoader;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Stays -1 until onCreate fills it from AdTypeResolver.getAdType. The share actions pass it to
     * AdTypeResolver.getAppName when they have no track text.
     */
    int appNameRes = -1;

    /**
     * A tone request parked while a permission is pending: the menu type (1 ringtone, 2
     * notification, 3 alarm) and the row index. Both are -1 when nothing waits, and every exit
     * path resets the two together.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so quick mode toggles change the text of a single toast instead of
     * queueing several.
     */
    private Toast toast = null;

    /**
     * Placeholder values that applyToolbarColors replaces in onCreate from the toolbar theme, and
     * later from the swatch. The active tint colours the controls and the indicators that are on;
     * the inactive tint colours the indicators that are off.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true and
     * then clears both, which avoids binding twice or unbinding a connection that was never
     * requested.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These switches gate both the context-menu entries and their handlers. All start enabled, and
     * nothing in this class turns them off.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the blinker applies on its next tick; it flips on every tick.
     */
    private boolean titleVisible = false;

    /**
     * Created with the activity on the main thread, so callbacks from the background info tasks
     * post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index taken from the AutoPlayTrack intent extra, or -1 for none. It is used once, by
     * whichever of the service connection and refreshList runs when both the list and the service
     * are present.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding, reconciles the service's list with this screen's, and
     * then runs any requested auto-play.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar, the title and the buttons now that the service can be
            // queried.
            updatePlayerUi();
            // A paused track from this list starts the time blinking again, just as a Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                // When the service already holds a non-empty list that matches this one, the
                // activity takes the service's instance, so both share one object along with its
                // current index. A missing or empty service list is replaced with this one
                // instead. A non-empty list that does not match is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same pair of startIndex and setAutoStart assignments follows each
                        // handover of a list to the service in this file.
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
                // Auto-play needs both the list and the service. If the list arrived first, this
                // is where the requested track starts. An explicit AutoPlayTrack index takes
                // precedence over autoPlayPending, and both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The mode icons come from the stored modes, with the list and then the service used
            // only as fallbacks.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding. Once connected it prepares the service's data file
     * and starts the first reconciliation of row cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // selectFile and mergeAndDelete run before startCacheSync, so the reconciliation sees
            // the cache entries as they are after these two calls.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio521332_cache.dat");
            // This first sync runs on connect; later syncs are started by the playlist receiver
            // each time a list arrives.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cachedLoader = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                TextView view;
                int visibility;
                // When titleVisible is true the label is shown, otherwise it is hidden. The flag
                // then flips, so successive ticks alternate between hidden and shown.
                if (titleVisible) {
                    view = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Ticks once a second while the service reports that it is playing: it moves the seek bar and
     * the time label, then reposts itself on the seek bar. Once playback stops it is not reposted,
     * so updatePlayerUi must start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position. The bar then receives -1 and the label
                    // reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one track: the title, then any of artist, album and year in
     * parentheses and separated by commas, then the address for remote items, all wrapped in the
     * listening_to string. Example: title Song, artist A, album B, year 1999 gives Song (A, B,
     * 1999); Song with only year 1999 gives Song (1999). A track without a title falls back to its
     * uri, and a null item gives listening_to with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // The parentheses are added only when at least one detail exists, so a title with
                // no details stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    StringBuilder sb;
                    if (hasArtist) {
                        text = text + trackArtist;
                        if (hasAlbum) {
                            text = text + ", " + trackAlbum;
                        }
                        if (hasYear) {
                            sb = new StringBuilder();
                            text = sb.append(text).append(", ").append(trackYear).toString();
                        }
                    } else if (!hasAlbum) {
                        // With neither artist nor album, only the year can follow the opening
                        // parenthesis, so no comma is written.
                        if (hasYear) {
                            sb = new StringBuilder();
                            text = sb.append(text).append(trackYear).toString();
                        }
                    } else {
                        text = text + trackAlbum;
                        if (hasYear) {
                            sb = new StringBuilder();
                            text = sb.append(text).append(", ").append(trackYear).toString();
                        }
                    }
                    title = text + ")";
                }
                // The title is non-empty at this point, so a remote item always gets a space and
                // then its address after the text.
                nowPlayingText = item.isRemote()
                        ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        return this.getString(com.mivorio.dev546104.app960961.R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets a row's audio as ringtone (1), notification (2) or alarm (3, passed on as 4) once
     * storage write permission is held. Without that permission the request is parked, and the
     * menu type itself becomes the permission request code, so onRequestPermissionsResult can map
     * codes 1, 2 and 3 back to setAsRingtone types 1, 2 and 4. When the platform asks for a
     * rationale, a confirm dialog comes first.
     */
    private void setAudioAsType(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // permission not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(com.mivorio.dev546104.app960961.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // -2 is the negative button and -1 the positive one;
                                    // showConfirmDialog routes both buttons to this listener.
                                    case -2:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case -1:
                                        // Uses the parked type as the request code, the same as
                                        // the direct request below, so both paths land in the same
                                        // case of onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio521332.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                        return;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }
        // permission granted
        int action;
        // Maps menu type 3 to the alarm type 4; types 1 and 2 pass through unchanged, and any
        // other value does nothing.
        switch (ringtoneType) {
            case 1:
                this.setAsRingtone(trackIndex, 1);
                break;
            case 2:
                action = 2;
                this.setAsRingtone(trackIndex, action);
                break;
            case 3:
                action = 4;
                this.setAsRingtone(trackIndex, action);
                break;
            default:
                break;
        }

        // Cleared after a direct call, so a later permission or settings callback cannot replay
        // this request.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved list file, passing maxAge in
     * milliseconds. The result comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts an expansion. Callers pass 86400000 (one day), or 0 from
     * onCreate when track info was showing or pending.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev546104.app960961.Audio521332.PlaylistManager.action.LOAD",
                null, this, Audio521332_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME",
                "Audio521332_playlist.json");
        intent.putExtra(
                "com.mivorio.dev546104.app960961.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        this.startService(intent);
    }

    /**
     * Fills the info fields for a live stream. If the stream info is any instance other than
     * ShoutcastInfo.empty() (compared by reference), the title gets the current song after a blank
     * line, and the stream block lists status, current and unique listeners, peak, maximum and
     * bitrate, one per line. Otherwise only the item's title is used. Artist, album and year are
     * blanked so their sections hide.
     */
    private void setTrackInfoFromStream(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(shoutcastInfo.status != 0
                            ? com.mivorio.dev546104.app960961.R.string.metadata_status_online
                            : com.mivorio.dev546104.app960961.R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(com.mivorio.dev546104.app960961.R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners),
                            Integer.valueOf(shoutcastInfo.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(com.mivorio.dev546104.app960961.R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners))).append(lineSeparator)
                    .append(this.getString(com.mivorio.dev546104.app960961.R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners))).append(lineSeparator)
                    .append(this.getString(com.mivorio.dev546104.app960961.R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastInfo.bitrate))).toString();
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
     * Closes a stream-info request: it clears the in-flight fields at once, then on the main
     * thread removes the progress dialog, fills the fields from the stream data and opens dialog 2
     * scrolled to the top.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio521332.this.removeDialog(3);
                    Audio521332.this.setTrackInfoFromStream(trackItem, shoutcastInfo);
                    Audio521332.this.trackInfoScrollY = 0;
                    Audio521332.this.showingTrackInfo = true;
                    Audio521332.this.showDialog(2);
                    Audio521332.this.hasNewHtml(trackItem.uri);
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
        this.removeDialog(3);
    }

    void createTrackInfoLayout() {
        this.trackInfoScrollY = 0;
    }

    void resetTrackInfoCancellationListener() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * SHUFFLE keeps the current drawable and applies the active tint. SEQUENTIAL and any other
     * mode reload the shuffle icon and apply the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) this
                .findViewById(com.mivorio.dev546104.app960961.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int shuffleTint;
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(this.getResources()
                            .getDrawable(com.mivorio.dev546104.app960961.R.drawable.ic_shuffle_black_24dp));
                    shuffleTint = this.inactiveTint;
                    break;
                }
                case SHUFFLE: {
                    shuffleTint = this.activeTint;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(this.getResources()
                            .getDrawable(com.mivorio.dev546104.app960961.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(shuffleTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, then updates the
     * icon, stores the mode under PLAYLIST_MODE and shows the toast if there is text. The
     * service's list is shuffled again only when hasSameOrder reports that its order differs from
     * the activity's list, or when the activity has no list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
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
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call straight after this reads
                // the new value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * tint. OFF and any other mode use the plain icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) this
                .findViewById(com.mivorio.dev546104.app960961.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int repeatTint;
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources()
                            .getDrawable(com.mivorio.dev546104.app960961.R.drawable.ic_repeat_black_24dp));
                    repeatTint = this.inactiveTint;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources()
                            .getDrawable(com.mivorio.dev546104.app960961.R.drawable.ic_repeat_one_black_24dp));
                    repeatTint = this.activeTint;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources()
                            .getDrawable(com.mivorio.dev546104.app960961.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev546104.app960961.R.attr.colorPrimary));
                    repeatTint = this.activeTint;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(this.getResources()
                            .getDrawable(com.mivorio.dev546104.app960961.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(repeatTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service receives the repeat mode through its own setRepeatMode rather
     * than on its list object. The activity's list field is set directly, and then the icon, the
     * REPEAT_MODE preference and the toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share okListener, which tells them apart by its which argument. Dismissing
        // with back or outside the dialog reaches cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only while the service is playing and its list is this screen's list; otherwise
     * it shows play. The buttons are looked up lazily, so this works even before onCreate has
     * cached them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && this.isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.mivorio.dev546104.app960961.R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                // 8 is View.GONE and 0 is View.VISIBLE, so exactly one of the two buttons is
                // visible after this method runs.
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.mivorio.dev546104.app960961.R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * Brings the rows' cache states in line with the files and the playback, once the cache is
     * bound: when it connects and whenever the list arrives.
     */
    private void startCacheSync() {
        // Does nothing before the cache service is bound, because cacheConnection calls it once
        // the binding connects.
        if (this.cacheBound) {
            this.playlistCacheTask = new PlaylistCacheTask();
            this.playlistCacheTask.activity = this;
            this.playlistCacheTask.execute();
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists on disk
     * at the path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null address that differs from lastBadHtml, so a null lastBadHtml lets
     * every address through.
     */
    private boolean hasNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(this.lastBadHtml);
    }

    /**
     * Used when the system write-settings permission is missing. It parks the request and, on OK,
     * opens the system screen for this package with request code 50; onActivityResult then resumes
     * the request if permission was granted. The negative button, any other button and cancel all
     * clear the parked pair.
     */
    private void requestWriteSettings(int toneType, int trackIndex) {
        this.pendingRingtoneType = toneType;
        this.pendingTrackIndex = trackIndex;
        String msg = this.getString(com.mivorio.dev546104.app960961.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2: {
                        Audio521332.this.pendingRingtoneType = -1;
                        Audio521332.this.pendingTrackIndex = -1;
                        return;
                    }
                    case -1: {
                        Intent intent = new Intent(
                                "android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app960961"));
                        Audio521332.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio521332.this.pendingRingtoneType = -1;
                        Audio521332.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio521332.this.pendingRingtoneType = -1;
                Audio521332.this.pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(msg, actionListener, cancelListener);
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping its place in playback.
     * The callers shown set this.playlist to newPlaylist first, so the equality test compares the
     * service's list with the new list itself. A service list that matches neither causes an early
     * return, leaving the service on its own list. Otherwise the playback state is copied over and
     * the service receives newPlaylist.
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
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's index is kept only if it still points at the service's
                    // current item. Otherwise that item is searched for in newPlaylist, first by
                    // item and then by uri. Example: the service is at index 3, but its current
                    // item is found at 5 in the new list, so index 5 is used.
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
                    // setCurrentIndex runs only for an index that isValidIndex accepts; any other
                    // result leaves newPlaylist's own index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty text and otherwise reuses the single toast.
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

    /**
     * A fontColor of -1 means use the toolbar theme's text colour as the active tint, or keep the
     * current tint when the theme attribute resolves to 0; any other value is used directly. The
     * inactive tint starts equal to the active one and is derived from it when a toolbar theme
     * exists. The transport buttons, time labels and title take the active tint, and both mode
     * indicators take the inactive tint until their update methods re-tint them.
     */
    private void applyToolbarColors(int fontColor) {
        if (fontColor == -1) {
            int tbTheme = ThemeUtils.resolveAttr(this, com.mivorio.dev546104.app960961.R.attr.toolbar_theme);
            if (tbTheme != 0) {
                fontColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, tbTheme));
                this.activeTint = fontColor;
            }
        } else {
            this.activeTint = fontColor;
        }
        this.inactiveTint = this.activeTint;
        int tbTheme = ThemeUtils.resolveAttr(this, com.mivorio.dev546104.app960961.R.attr.toolbar_theme);
        if (tbTheme != 0) {
            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, tbTheme), this.activeTint);
        }
        ImageView view = (ImageView) this.findViewById(com.mivorio.dev546104.app960961.R.id.play);
        if (view != null) {
            view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(com.mivorio.dev546104.app960961.R.id.pause);
        if (view != null) {
            view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(com.mivorio.dev546104.app960961.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }
        textView = (TextView) this.findViewById(com.mivorio.dev546104.app960961.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }
        view = (ImageView) this.findViewById(com.mivorio.dev546104.app960961.R.id.prev);
        if (view != null) {
            view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(com.mivorio.dev546104.app960961.R.id.next);
        if (view != null) {
            view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(com.mivorio.dev546104.app960961.R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(com.mivorio.dev546104.app960961.R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(com.mivorio.dev546104.app960961.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }
    }

    /**
     * type is a platform ringtone type: 1 ringtone, 2 notification, 4 alarm, the same values
     * getRingtoneTypeName accepts. The checks run in this order: external storage mounted, a list
     * present, a valid row, not a live stream, and phone service for ringtones; each failure shows
     * a long toast and returns. On success, the track, the list's folder and the type go to
     * SetRingtoneService.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem trackItem;
                if (this.playlist.isValidIndex(index)) {
                    trackItem = this.playlist.getItem(index);
                } else {
                    trackItem = null;
                }

                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(com.mivorio.dev546104.app960961.R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), 1).show();
                        return;
                    }
                    if (!this.hasPhoneService() && type == 1) {
                        Toast.makeText(this, com.mivorio.dev546104.app960961.R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.AUDIO_ITEM", trackItem);
                    intent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, com.mivorio.dev546104.app960961.R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, com.mivorio.dev546104.app960961.R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, this.getString(com.mivorio.dev546104.app960961.R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), 1).show();
    }

    /**
     * Looks the label up lazily, like the other view setters, and skips the update when the layout
     * has no such view.
     */
    private void setTotalTime(String timeStr) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(com.mivorio.dev546104.app960961.R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeStr);
        }
    }

    /**
     * Starts a row through the service. The activity's list takes the new current index even if
     * nothing is sent. A play intent carrying TRACK_INDEX goes out only when the adapter has an
     * item at that position and the service reference is set. trackTitleView is dropped so the
     * next title update looks the view up again.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null) != null
                && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.trackTitleView = null;
            // If the connection is not up yet, the same intent is used to bind, and
            // onServiceConnected refreshes the UI once it connects; otherwise the UI is refreshed
            // right away.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playlistConnection, 1);
                return;
            }
            this.updatePlayerUi();
        }
    }

    private void setCurrentTime(String timeStr) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(com.mivorio.dev546104.app960961.R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeStr);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps 1, 2 and 4 to the ringtone, notification and alarm labels, and throws
     * IllegalArgumentException for any other value. Callers must therefore pass the converted
     * platform type, never menu type 3.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameId = com.mivorio.dev546104.app960961.R.string.ringtone;
                    break;
                case 2:
                    nameId = com.mivorio.dev546104.app960961.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = com.mivorio.dev546104.app960961.R.string.alarm_sound;
        }
        return this.getString(nameId);
    }

    /**
     * Records the text in statusText even when the view is missing, so the saved state and later
     * comparisons still see it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(com.mivorio.dev546104.app960961.R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the list from the resource arrays through the manager. A template with a name,
     * AUTOMATIC expansion, the current modes and this class as owner goes through the static
     * Audio521332_PlaylistManager.setPlaylist before the service is started, so the service finds
     * it already in place. The intent names the four arrays and the file, and SAVE_AFTER_EXPANDING
     * is set. The spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app960961.Audio521332.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio521332_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio521332/playlist_11";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = this.getShuffleMode();
        pe.repeatMode = this.getRepeatMode();
        pe.ownerClassName = this.getClass().getName();
        Audio521332_PlaylistManager.setPlaylist(pe.build());
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev546104.app960961.R.array.Audio521332_track_files);
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev546104.app960961.R.array.Audio521332_track_titles);
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev546104.app960961.R.array.Audio521332_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev546104.app960961.R.array.Audio521332_track_types);
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", "Audio521332_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Installs an adapter the first time and afterwards gives the existing adapter the current
     * list, then scrolls to the saved row. When both the list and the service are present, it also
     * handles a pending auto-play.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    com.mivorio.dev546104.app960961.R.layout.audio_list_row_audio521332));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isServicePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // The requested row plays only if the service is stopped, or is paused on a
                // different list. A paused track from this list, or anything already playing, is
                // left alone, and autoPlayTrack is still used up.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isServicePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, separate from the per-activity getPreferences file that holds the
     * list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
                "com.mivorio.dev546104.app960961.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored value normally wins, because loadRepeatMode yields OFF when nothing is stored.
     * The list and service fallbacks apply only if it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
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
        Playlist.ShuffleMode mode = this.loadShuffleMode();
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
     * valueOf throws IllegalArgumentException if the stored text names no RepeatMode, and
     * loadShuffleMode below behaves the same way for ShuffleMode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the saved row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1), together with the
     * list's playback state and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(com.mivorio.dev546104.app960961.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Guards most UI updates and broadcast handling. It is true only when the service's list
     * matches the activity's list according to Playlist.matches, whatever the playback state.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.matches(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime grant is needed to write system settings, so this returns true
        // there.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // False only when a telephony manager reports phone type 0 (none); a missing manager
        // counts as having phone service. A false result hides the ringtone entry and refuses
        // ringtone requests.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Puts the indeterminate progress layout into the refresh item. When the menu does not exist
     * yet, it records the request in startProgressWhenReady instead.
     */
    private void showRefreshAction() {
        boolean startLater;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, com.mivorio.dev546104.app960961.R.layout.actionbar_indeterminate_progress);
            startLater = false;
        } else {
            startLater = true;
        }

        this.startProgressWhenReady = startLater;
    }

    /**
     * Removes the progress view and clears any deferred request, so a menu created later shows the
     * plain refresh item.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call. When the service is playing this list, it syncs
     * the bar's maximum, progress, time labels and title with the service, starts the ticker and
     * installs a seek listener. Otherwise it disables and zeroes the bar, sets both labels to 0:00
     * and the title to no_track, stops the blinking and redraws the rows.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) this
                .findViewById(com.mivorio.dev546104.app960961.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // A title is taken from the service only when none is shown yet or it still
                    // reads no_track; any other existing title is kept.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(this.getString(com.mivorio.dev546104.app960961.R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getCurrentTitle());
                    }
                    int pos = this.audioService.getCurrentPosition();
                    String timeText;
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    this.setCurrentTime(timeText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second ticker, which stops by itself when playback
                        // stops.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; the setProgress calls from the ticker also arrive
                        // here but are ignored. While another list is playing, a drag only moves
                        // the time label.
                        if (fromUser && Audio521332.this.audioService != null) {
                            if (Audio521332.this.isPlayingThisPlaylist()) {
                                Audio521332.this.audioService.seekTo(progress);
                            }
                            Audio521332.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(com.mivorio.dev546104.app960961.R.string.no_track));
            this.stopTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Passes the current list through the manager's static setter before starting the SAVE action,
     * so the service finds the list already in place.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app960961.Audio521332.PlaylistManager.action.SAVE", null,
                this, Audio521332_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", "Audio521332_playlist.json");
        Audio521332_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Applies the effective modes, stored values first, to both indicator icons.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Does nothing until currentTimeView has been looked up. Otherwise it stops the blinker and
     * leaves the label visible (0), wherever the blinking had reached.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView's NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id carries the row position, so onContextItemSelected can find the track,
     * while the group id selects the action. Positions outside the list add nothing at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem trackItem = this.playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, com.mivorio.dev546104.app960961.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev546104.app960961.R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with phone service, the same rule
            // setAsRingtone enforces.
            if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, com.mivorio.dev546104.app960961.R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, com.mivorio.dev546104.app960961.R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, com.mivorio.dev546104.app960961.R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, com.mivorio.dev546104.app960961.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.mivorio.dev546104.app960961.R.string.Audio521332_activity_title);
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
        return this.getResources().getStringArray(com.mivorio.dev546104.app960961.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes back from the write-settings screen opened by requestWriteSettings. If
        // permission is now held, the parked tone request is replayed, and that replay may still
        // ask for storage permission; otherwise the parked pair is cleared.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.setAudioAsType(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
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
     * Dispatches the control buttons by view id. Transport actions become intents sent to the
     * bound service's class, and the two indicators switch modes locally.
     */
    @Override
    public void onClick(View target) {
        if (target != null) {
            int id = target.getId();
            if (id == com.mivorio.dev546104.app960961.R.id.play) {
                if (this.audioService != null) {
                    // Play always hands this list to the service and plays its current row, or row
                    // 0 when there is no list, replacing whatever the service was playing.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playbackIntent = new Intent(
                            this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    playbackIntent.putExtra(
                            "com.mivorio.dev546104.app960961.extra.TRACK_INDEX",
                            (this.playlist != null ? this.playlist.getCurrentIndex() : 0));
                    playbackIntent.putExtra(
                            "com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
                    this.startService(playbackIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == com.mivorio.dev546104.app960961.R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(
                            this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == com.mivorio.dev546104.app960961.R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(
                            this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == com.mivorio.dev546104.app960961.R.id.prev) {
                // With this list in the service, prev and next are sent to the service. Otherwise
                // only the list's own cursor moves, and the rows redraw to show the change.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(
                            this.audioService.getRewindAction(), null, this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            com.mivorio.dev546104.app960961.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev546104.app960961.R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(
                            this.audioService.getSkipAction(), null, this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            com.mivorio.dev546104.app960961.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev546104.app960961.R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, which reads
                // the stored preference first.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            this.getString(com.mivorio.dev546104.app960961.R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(com.mivorio.dev546104.app960961.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.mivorio.dev546104.app960961.R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                this.getString(com.mivorio.dev546104.app960961.R.string.repeating_current_song));
                        return;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(com.mivorio.dev546104.app960961.R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                this.getString(com.mivorio.dev546104.app960961.R.string.repeat_is_off));
                        return;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches by group id, with the item id serving as the row index. An id of -1 and any
     * unknown group go to the superclass. Each tone group first checks the system write-settings
     * permission and then either sets the tone or asks for that permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Menu groups: 1-3 set sounds, 4 shares, 6 shows track info.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem trackItem = this.playlist.getItem(itemId);
                if (trackItem != null) {
                    // The pending item is read by onPrepareDialog(3), which starts the fetch as
                    // the progress dialog is shown.
                    this.pendingItem = trackItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAudioAsType(1, itemId);
                    } else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAudioAsType(2, itemId);
                    } else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAudioAsType(3, itemId);
                    } else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(itemId);
                        if (trackItem != null) {
                            // Builds the same share text as buildNowPlayingText, falling back to a
                            // listening_to line with the app name when that text is empty.
                            String nowPlayingText = this.buildNowPlayingText(trackItem);
                            String shareText = nowPlayingText.length() == 0
                                    ? this.getString(com.mivorio.dev546104.app960961.R.string.listening_to,
                                    AdTypeResolver.getAppName(this, this.appNameRes)) : nowPlayingText;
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
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Download then play, only for downloadable tracks that are not live streams. A
            // PendingIntent for the PLAY action carries the row, the list id, the manager prefix,
            // the title and a second PendingIntent that reloads the saved list. It is handed to
            // the cache service as the autoplay intent, directly when the service is bound and
            // through a DOWNLOAD intent otherwise.
            case 11:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. Intents
                        // that differ only in extras would otherwise match an earlier
                        // PendingIntent and keep its extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev546104.app960961.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio521332_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app960961.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio521332_PlaylistManager.createLoadIntent(this, "Audio521332_playlist.json");
                        playIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(trackItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    com.mivorio.dev546104.app960961.R.string.error_unable_to_start_audio_service,
                                    1).show();
                        }
                    }
                }
                break;
            // Download only, with autoplay off, under the same downloadable and not-live
            // conditions.
            case 12:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadFile(trackItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the selection is consumed
                // and nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null) {
                        this.audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause here, and stop below, act only on the row that is current in the list the
                // service is playing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // For the current row, playback is rewound to 0 and any stored progress cleared. For
            // other rows only the stored progress is cleared, which needs the cache service. The
            // rows redraw when either of these happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the row's cached file, directly when the cache service is bound and
                // through a DELETE intent otherwise.
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", trackItem.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Wires the controls and the list, restores the dialog, title and spinner state, and then
     * either starts a manager load or builds the list in place. The toolbar colours are applied
     * last, once every control view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.mivorio.dev546104.app960961.R.string.Audio521332_activity_title);
        ViewStub mc = (ViewStub) this.findViewById(com.mivorio.dev546104.app960961.R.id.music_controls);
        if (mc != null) {
            mc.setLayoutResource(com.mivorio.dev546104.app960961.R.layout.music_controls);
            // -1 (View.NO_ID) keeps the inflated layout's own id, which onToolbarSwatchReady later
            // looks up as music_controls.
            mc.setInflatedId(-1);
            if (mc.inflate() == null) {
                mc.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this
                    .findViewById(com.mivorio.dev546104.app960961.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this
                    .findViewById(com.mivorio.dev546104.app960961.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton b = (ImageButton) this
                .findViewById(com.mivorio.dev546104.app960961.R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) this
                .findViewById(com.mivorio.dev546104.app960961.R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) this
                .findViewById(com.mivorio.dev546104.app960961.R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) this
                .findViewById(com.mivorio.dev546104.app960961.R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }
        // playTrack and the redraw paths call recyclerView.getAdapter() without a null check, so
        // the layout must provide this view.
        this.recyclerView = (RecyclerView) this
                .findViewById(com.mivorio.dev546104.app960961.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AdTypeResolver.getAdType(this);
        }
        boolean needTrackInfo;
        // A pending info fetch counts as track info that is still wanted, which makes the load
        // below use a max age of 0.
        if (savedInstanceState != null) {
            needTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = needTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                needTrackInfo = true;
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
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needTrackInfo = false;
        }
        Intent arguments = this.getIntent();
        if (arguments != null) {
            // -1 when the extra is absent; a value of 0 or more asks for that row to play once the
            // list and the service are both ready.
            this.autoPlayTrack = arguments.getIntExtra("AutoPlayTrack", -1);
            arguments.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is already loading, no new load starts here; the expected broadcast
        // delivers the list, and the spinner comes back if an expansion is running.
        if (!Audio521332_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    com.mivorio.dev546104.app960961.R.array.Audio521332_track_types,
                    com.mivorio.dev546104.app960961.R.array.Audio521332_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Passes a max age of 86400000 (one day) normally, or 0 when track info was
                // showing or pending.
                this.startPlaylistLoad(!this.showingTrackInfo && !needTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built in place from the four arrays with the stored
                // modes and shown at once, without any manager round trip.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Audio521332/playlist_11";
                Playlist.PlaylistExpander loaded = pe.addTracks(
                        this,
                        com.mivorio.dev546104.app960961.R.array.Audio521332_track_files,
                        com.mivorio.dev546104.app960961.R.array.Audio521332_track_titles,
                        com.mivorio.dev546104.app960961.R.array.Audio521332_track_descriptions,
                        com.mivorio.dev546104.app960961.R.array.Audio521332_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a first start; after a restart these flags come from the saved state
                // instead.
                this.needRefreshAction = this.playlistExpandable = Playlist
                        .isExpandable(this,
                                com.mivorio.dev546104.app960961.R.array.Audio521332_track_types,
                                com.mivorio.dev546104.app960961.R.array.Audio521332_track_files);
            }
            if (Audio521332_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The volume keys adjust media volume while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) this
                .findViewById(com.mivorio.dev546104.app960961.R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's colours; onToolbarSwatchReady may re-tint the controls
        // later.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows fetch progress. Both are managed dialogs, and
     * onPrepareDialog fills in their contents every time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        com.mivorio.dev546104.app960961.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                Audio521332.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio521332.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(this.getString(com.mivorio.dev546104.app960961.R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling only matters while a fetch is running. The task is cancelled
                        // and the dialog removed, so the next showDialog(3) builds a fresh dialog
                        // and starts a new fetch.
                        if (Audio521332.this.pendingTask != null) {
                            Audio521332.this.pendingTask.cancel(true);
                            Audio521332.this.pendingTask = null;
                            Audio521332.this.pendingItem = null;
                            Audio521332.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.mivorio.dev546104.app960961.R.menu.audio_list_options_menu, menu);
        // The share item is shown as an action with its own icon; when sharing is switched off the
        // item is removed entirely.
        if (this.shareActionEnabled) {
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
        // refreshMenuItem is captured only when a refresh action is needed, and a spinner deferred
        // by showRefreshAction is started now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.mivorio.dev546104.app960961.R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev546104.app960961.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this
                .findViewById(com.mivorio.dev546104.app960961.R.id.contentAdLayout));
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case com.mivorio.dev546104.app960961.R.id.goto_current_track: {
                Toast.makeText(this,
                        com.mivorio.dev546104.app960961.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the list position first, so refreshList can scroll back to it after the
            // expanded list arrives.
            case com.mivorio.dev546104.app960961.R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case com.mivorio.dev546104.app960961.R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case com.mivorio.dev546104.app960961.R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case com.mivorio.dev546104.app960961.R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Prefers the service's current title, plus the address for a remote item, whenever
            // the service holds a track. Without one, it builds text from this list's current row,
            // and with neither it uses a listening_to line naming the app.
            case com.mivorio.dev546104.app960961.R.id.share: {
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String playing = this.audioService.getCurrentTitle();
                    if (playing != null && playing.length() > 0
                            && !playing.equals(this.getString(com.mivorio.dev546104.app960961.R.string.no_track))) {
                        nowPlayingText = this.getString(
                                com.mivorio.dev546104.app960961.R.string.listening_to, playing);
                    }
                    AudioItem trackItem = this.audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + trackItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = nowPlayingText.length() == 0
                        ? this.getString(com.mivorio.dev546104.app960961.R.string.listening_to,
                        AdTypeResolver.getAppName(this, this.appNameRes)) : nowPlayingText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case com.mivorio.dev546104.app960961.R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case com.mivorio.dev546104.app960961.R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop always counts as handled, even when the service is not bound and nothing is
            // sent.
            case com.mivorio.dev546104.app960961.R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(
                            this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and the list's state on every pause, so a later refreshList can
     * restore the row.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream and description) shows its heading,
     * rule and text only when its field is non-empty, and an empty title shows a placeholder. For
     * dialog 3, it starts the fetch whose result fills those fields and then opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        View line;
        TextView tv;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                tv = (TextView) this.trackInfoView
                        .findViewById(com.mivorio.dev546104.app960961.R.id.title_text);
                if (tv != null) {
                    tv.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(com.mivorio.dev546104.app960961.R.string.track_has_no_title));
                }
                view = this.trackInfoView
                        .findViewById(com.mivorio.dev546104.app960961.R.id.artist_heading);
                line = this.trackInfoView
                        .findViewById(com.mivorio.dev546104.app960961.R.id.artist_line);
                tv = (TextView) this.trackInfoView
                        .findViewById(com.mivorio.dev546104.app960961.R.id.artist_text);
                if (this.trackInfoArtist != null
                        && this.trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView
                        .findViewById(com.mivorio.dev546104.app960961.R.id.album_heading);
                line = this.trackInfoView
                        .findViewById(com.mivorio.dev546104.app960961.R.id.album_line);
                tv = (TextView) this.trackInfoView
                        .findViewById(com.mivorio.dev546104.app960961.R.id.album_text);
                if (this.trackInfoAlbum != null
                        && this.trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView
                        .findViewById(com.mivorio.dev546104.app960961.R.id.year_heading);
                line = this.trackInfoView
                        .findViewById(com.mivorio.dev546104.app960961.R.id.year_line);
                tv = (TextView) this.trackInfoView
                        .findViewById(com.mivorio.dev546104.app960961.R.id.year_text);
                if (this.trackInfoYear != null
                        && this.trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView
                        .findViewById(com.mivorio.dev546104.app960961.R.id.shoutcast_heading);
                line = this.trackInfoView
                        .findViewById(com.mivorio.dev546104.app960961.R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView
                        .findViewById(com.mivorio.dev546104.app960961.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null
                        && this.trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView
                        .findViewById(com.mivorio.dev546104.app960961.R.id.description_heading);
                line = this.trackInfoView
                        .findViewById(com.mivorio.dev546104.app960961.R.id.description_line);
                tv = (TextView) this.trackInfoView
                        .findViewById(com.mivorio.dev546104.app960961.R.id.description_text);
                if (this.trackInfoDescription != null
                        && this.trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable after the new text has
                        // been laid out, and only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView
                                .findViewById(com.mivorio.dev546104.app960961.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio521332.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem trackItem = this.pendingItem;
            if (trackItem != null) {
                // Live streams fetch the station page unless the address is the one remembered in
                // lastBadHtml; in that case empty stream info is shown at once.
                if (trackItem.type.isLiveStream()) {
                    if (this.hasNewHtml(trackItem.uri)) {
                        this.pendingItem = trackItem;
                        // $16 shows the info and remembers an address whose page can't be read.
                        HtmlFetchTask.LoadListener shoutcastListener = new Audio521332$16(this, trackItem);
                        HtmlFetchTask htmlTask = new HtmlFetchTask(shoutcastListener);
                        this.pendingTask = htmlTask;
                        htmlTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    this.showTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }
                // Other tracks have their tags read, and the result listener removes the progress
                // dialog and opens dialog 2. Null tags fall back to the item's own fields, and the
                // title also falls back when it is empty.
                this.pendingItem = trackItem;
                TrackInfoListener tagListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo tags) {
                        Audio521332.this.pendingTask = null;
                        Audio521332.this.pendingItem = null;
                        if (Audio521332.this.handler != null) {
                            Audio521332.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio521332.this.removeDialog(3);
                                    Audio521332.this.trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0
                                            ? tags.title : trackItem.title;
                                    Audio521332.this.trackInfoArtist = tags != null ? tags.artist : trackItem.artist;
                                    Audio521332.this.trackInfoAlbum = tags != null ? tags.album : trackItem.album;
                                    Audio521332.this.trackInfoYear = tags != null ? tags.year : trackItem.year;
                                    Audio521332.this.trackInfoShoutcast = "";
                                    Audio521332.this.trackInfoDescription = trackItem.description;
                                    Audio521332.this.trackInfoScrollY = 0;
                                    Audio521332.this.showingTrackInfo = true;
                                    Audio521332.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are read through AssetInfoTask from a file descriptor opened in the APK's
                // assets; anything else goes through RemoteInfoTask using its uri.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    this.pendingTask = assetTask;
                    try {
                        String uri = trackItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets sit under the list's folder when one is set. Example: folder
                        // music and uri a.mp3 open music/a.mp3, while a null or empty folder opens
                        // a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio521332.this.removeDialog(3);
                                    Audio521332.this.trackInfoTitle = trackItem.title;
                                    Audio521332.this.trackInfoArtist = trackItem.artist;
                                    Audio521332.this.trackInfoAlbum = trackItem.album;
                                    Audio521332.this.trackInfoYear = trackItem.year;
                                    Audio521332.this.trackInfoShoutcast = "";
                                    Audio521332.this.trackInfoDescription = trackItem.description;
                                    Audio521332.this.trackInfoScrollY = 0;
                                    Audio521332.this.showingTrackInfo = true;
                                    Audio521332.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                this.pendingTask = remoteTask;
                remoteTask.execute(new String[]{trackItem.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is simply
            // removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio521332.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu items that match the effective shuffle and repeat modes; repeat defaults
     * to the off item for OFF and any other value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu
                .findItem(com.mivorio.dev546104.app960961.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu smenu = shuffleItem.getSubMenu();
            if (smenu != null) {
                MenuItem item = smenu
                        .findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.mivorio.dev546104.app960961.R.id.shuffle_mode_off
                                : com.mivorio.dev546104.app960961.R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu
                .findItem(com.mivorio.dev546104.app960961.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu smenu = repeatItem.getSubMenu();
            if (smenu != null) {
                Playlist.RepeatMode rm = this.getRepeatMode();
                int id = com.mivorio.dev546104.app960961.R.id.repeat_mode_off;
                switch (rm) {
                    case ONE_TRACK: {
                        id = com.mivorio.dev546104.app960961.R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = com.mivorio.dev546104.app960961.R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem item = smenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int action, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 come from setAudioAsType and become tone types 1, 2 and 4. A
        // grantResults[0] of 0 is PERMISSION_GRANTED. Other codes go to the superclass, but the
        // parked pair is cleared in every case.
        switch (action) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(action, permissions, grantResults);
                break;
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed lists react here. An EXPANDED status starts a new expansion, and a
        // SAVED status reloads the saved file with a max age of one day.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio521332_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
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
        // retainingInstance is set here and cleared in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys that onCreate reads back, including the dialog fields, the spinner and
     * refresh flags, and the status text.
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
            View scrollview = this.trackInfoView
                    .findViewById(com.mivorio.dev546104.app960961.R.id.scrollview);
            if (scrollview != null) {
                // Reads the live scroll offset, so a restart reopens the info dialog at the same
                // place.
                this.trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the services if neither bound nor binding, registers any
     * missing receivers and then syncs the player UI.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound together under the single serviceBinding flag. The AudioService
        // intent carries the START action and player type 0.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev546104.app960961.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(
                    "com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playlistConnection, 1);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
        // process reach them. Each receiver is created only when its field is null, and onStop
        // sets the fields back to null.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev546104.app960961.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app960961.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app960961.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app960961.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app960961.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app960961.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev546104.app960961.Audio521332.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app960961.Audio521332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app960961.Audio521332.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app960961.Audio521332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app960961.Audio521332.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        this.updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved only when it is manager-backed and the manager is not already saving.
        if (this.playlistExpandable && !Audio521332_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.playlistCacheTask != null) {
            this.playlistCacheTask.cancel(true);
            this.playlistCacheTask = null;
        }
        // Unbinds when bound or binding. Receivers are unregistered and set to null so onStart
        // registers them again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playlistConnection);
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
        // Drops the cached views so that the next lookups find the current ones.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A real active colour (not -1) becomes the background of the controls bar. The swatch's
     * inactive colour is passed on as the tint base, with -1 falling back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int activeColor, int inactiveColor) {
        if (activeColor != -1) {
            this.toolbarColor = activeColor;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(com.mivorio.dev546104.app960961.R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(inactiveColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.mivorio.dev546104.app960961.R.layout.audio_main);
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
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's list with the
     * effective modes, sync it to the service, redraw the rows, reconcile the cache and update the
     * mode icons. LOADED also saves the list and refreshes the player, while EXPANDED hides the
     * spinner. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncService = true;
            if ("com.mivorio.dev546104.app960961.Audio521332.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Checked before the field is replaced. syncService stays true only when the
                // service exists and its list is missing or matches the previous list, and only
                // then is the new list handed straight to the service below.
                if (Audio521332.this.audioService == null
                        || Audio521332.this.audioService.getPlaylist() != null
                        && !Audio521332.this.audioService.getPlaylist().matches(Audio521332.this.playlist)) {
                    syncService = false;
                }
                // The effective modes, with stored values first, override whatever modes the
                // loaded list carried.
                Playlist.RepeatMode repeatMode = Audio521332.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio521332.this.getShuffleMode();
                Playlist loadedPlaylist = Audio521332_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Audio521332.this.playlist = loadedPlaylist;
                    Audio521332.this.playlist.repeatMode = repeatMode;
                    Audio521332.this.playlist.shuffleMode = shuffleMode;
                    Audio521332.this.syncServicePlaylist(Audio521332.this.playlist);
                    Audio521332.this.refreshList();
                    Audio521332.this.startCacheSync();
                    Audio521332.this.updateModeIndicators();
                    Audio521332.this.savePlaylist();
                    if (syncService) {
                        Audio521332.this.audioService.setPlaylist(Audio521332.this.playlist);
                        Audio521332.this.audioService.startIndex = 0;
                    }
                    Audio521332.this.updatePlayerUi();
                    if (Audio521332.this.audioService != null && Audio521332.this.isPlayingThisPlaylist()
                            && Audio521332.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio521332.this.startTitleBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev546104.app960961.Audio521332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio521332.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev546104.app960961.Audio521332.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio521332.this.audioService == null
                        || Audio521332.this.audioService.getPlaylist() != null
                        && !Audio521332.this.audioService.getPlaylist().matches(Audio521332.this.playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Audio521332.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio521332.this.getShuffleMode();
                Playlist expandedPlaylist = Audio521332_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    Audio521332.this.playlist = expandedPlaylist;
                    Audio521332.this.playlist.repeatMode = repeatMode;
                    Audio521332.this.playlist.shuffleMode = shuffleMode;
                    Audio521332.this.syncServicePlaylist(Audio521332.this.playlist);
                    Audio521332.this.refreshList();
                    Audio521332.this.startCacheSync();
                    Audio521332.this.updateModeIndicators();
                    if (syncService) {
                        Audio521332.this.audioService.setPlaylist(Audio521332.this.playlist);
                        Audio521332.this.audioService.startIndex = 0;
                    }
                }
                Audio521332.this.hideRefreshAction();
                return;
            }
            // Only ERROR carries a status to act on; PLAYLIST_SAVED and any other action end here
            // with no effect.
            if (!"com.mivorio.dev546104.app960961.Audio521332.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev546104.app960961.Audio521332.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent
                        .getStringExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must hold a PlaylistStatus name, because valueOf throws
                    // IllegalArgumentException otherwise.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio521332.this.hideRefreshAction();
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
     * Mirrors the player's broadcasts in the UI. Nothing happens unless the service is playing
     * this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio521332.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev546104.app960961.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent
                        .getStringExtra("com.mivorio.dev546104.app960961.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState. Preparing shows the new
                // title and the pause button with the bar at 0, Playing resyncs the whole player,
                // and Paused starts the blinking.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing: {
                        if (Audio521332.this.audioService != null) {
                            Audio521332.this.setTrackTitle(Audio521332.this.audioService.getCurrentTitle());
                        }
                        Audio521332.this.updatePlayPauseButtons(true);
                        Audio521332.this.stopTitleBlink();
                        if (Audio521332.this.seekBar != null) {
                            Audio521332.this.seekBar.setProgress(0);
                        }
                        Audio521332.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio521332.this.resetSeekBar();
                        Audio521332.this.updatePlayPauseButtons(false);
                        Audio521332.this.stopTitleBlink();
                        // Stopping blanks the title unless it already reads no_track.
                        if (Audio521332.this.statusText != null
                                && !Audio521332.this.statusText
                                        .equals(Audio521332.this
                                                .getString(com.mivorio.dev546104.app960961.R.string.no_track))) {
                            Audio521332.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio521332.this.updatePlayerUi();
                        Audio521332.this.updatePlayPauseButtons(true);
                        Audio521332.this.stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        Audio521332.this.updatePlayPauseButtons(false);
                        Audio521332.this.startTitleBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the rows so each one can show its playback state.
                RecyclerView.Adapter adapter = Audio521332.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev546104.app960961.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio521332.this.seekBar != null) {
                    int position = intent
                            .getIntExtra(
                                    "com.mivorio.dev546104.app960961.extra.SEEK_POSITION",
                                    0);
                    Audio521332.this.seekBar.setProgress(position);
                    Audio521332.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev546104.app960961.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent
                        .getStringExtra("com.mivorio.dev546104.app960961.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title does not already read no_track.
                if (title != null && title.length() != 0) {
                    if (Audio521332.this.audioService != null
                            && Audio521332.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio521332.this.statusText != null
                            && !Audio521332.this.statusText
                                    .equals(Audio521332.this
                                            .getString(com.mivorio.dev546104.app960961.R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = Audio521332.this
                            .getString(com.mivorio.dev546104.app960961.R.string.no_track);
                }
                Audio521332.this.setTrackTitle(title);
                return;
            }
            // Only ERROR changes the title, showing the message when there is one; TRACK_CHANGED
            // has no effect here.
            if (!"com.mivorio.dev546104.app960961.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev546104.app960961.broadcast.ERROR".equals(action)) {
                String errorMsg = intent
                        .getStringExtra("com.mivorio.dev546104.app960961.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    Audio521332.this.setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Reconciles each row's cache entry with the files on disk and the live playback, off the main
     * thread, and redraws the rows afterwards if anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set before execute; the worker thread reads the activity's list and services through it.
         */
        Audio521332 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Both policy flags are read once per run, so any change made during a run takes
                // effect on the next run.
                boolean cacheUsable = NetworkPolicy.isCacheEnabled();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist
                            .matches(this.activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() stands in for the current
                    // track.
                    AudioItem currentTrack = isCurrentPlaylist
                            ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled between rows, so cancelling in onStop ends the
                    // run after the current row.
                    for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem existing = this.activity.audioCacheService.getCacheItem(uri);
                                // A cached entry loses its flag when caching is disabled or its
                                // file is gone.
                                if (existing.cached) {
                                    if (!(cacheUsable && this.activity.isCachedFileAvailable(existing.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (existing.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry without the flag gets the flag back if
                                    // its file exists, and otherwise falls back to NONE.
                                    if (cacheUsable && this.activity.isCachedFileAvailable(existing.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = existing.state;
                                // Queued downloads start only when downloading is allowed and the
                                // track is downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING mark left on a row that is no longer
                                    // the service's current track becomes STOPPED.
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of the playing list takes its state from the
                            // service: STREAMING or PLAYING while it plays, PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState state;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps
                                    // whatever state it had.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemState(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the cached flags are reconciled, with no
                    // playback states.
                    int trackCount = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem existing = this.activity.audioCacheService.getCacheItem(uri);
                                if (existing.cached) {
                                    if (cacheUsable && this.activity.isCachedFileAvailable(existing.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (existing.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && this.activity.isCachedFileAvailable(existing.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Skips the redraw after a cancel, such as the one onStop makes, and when nothing
            // changed.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
