/*
 * An Android screen that lists a playlist of audio tracks and drives playback through a bound
 * AudioService, which it controls by starting the service with action intents and follows through
 * local broadcasts. The playlist is either built at once from resource arrays or loaded and
 * expanded by Audio521418_PlaylistManager, whose results arrive in PlaylistManagerReceiver and are
 * pushed into the service, the list adapter and the cache sync. onStart binds AudioService and
 * AudioCacheService and registers three receivers, and onStop unbinds and unregisters them,
 * cancels the cache sync and may save the playlist. Each row's context menu leads to track-info
 * lookups shown in dialogs, sharing, cache actions and ringtone setting, the last going through a
 * write-settings step, then a storage-permission step, with the request parked in
 * pendingPermissionType and pendingPermissionTrack. Shuffle and repeat modes are kept in shared
 * preferences and read back by getShuffleMode and getRepeatMode.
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
 * The activity passes itself to PlaylistAdapter in refreshList, so row taps reach onItemClick and
 * row long-presses reach onCreateItemContextMenu, while the control-bar buttons reach onClick.
 */
public class Audio521418 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Keys in the activity's own preferences file (getPreferences), written together by
     * saveListIndex; restoreListIndex reads back only LIST_INDEX to scroll the list.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String PLAYLIST_INDEX = "currentTrack";
    private static final String LIST_INDEX = "listIndex";

    // Request code used when returning from the system write-settings screen
    private static final int REQUEST_SETTINGS = 50;
    /**
     * Ids for the managed dialogs: onCreateDialog builds them, and onPrepareDialog fills
     * DIALOG_TRACK_INFO or starts the lookup for DIALOG_GETTING_TRACK_INFO each time showDialog is
     * called.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The MENU_ values are context-menu group ids; the first three also serve as
     * pendingPermissionType values and as the runtime-permission request codes, which is how
     * onRequestPermissionsResult maps a grant back to a ringtone type.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    /**
     * Set from the vibrant swatch in onToolbarSwatchReady and painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Further group ids understood by onContextItemSelected; each carries the playlist position as
     * its item id, like the other groups.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_SET_AS_CURRENT = 14;
    private static final int MENU_PLAY_TRACK = 15;
    private static final int MENU_PAUSE_TRACK = 16;
    private static final int MENU_STOP_TRACK = 17;
    private static final int MENU_RESET_TRACK = 18;
    private static final int MENU_DELETE_FROM_CACHE = 19;
    /**
     * -1 means not yet resolved, and onCreate fills it once. It is also passed to
     * AdTypeResolver.getAppName for the fallback share text.
     */
    int defaultColor = -1;
    /**
     * Mirrors the last text given to setTrackTitle and is saved across recreation; several
     * branches compare it with the no_track string to decide whether the title may be overwritten
     * or cleared.
     */
    private String statusText;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it with the "material"
     * argument.
     */
    private static MivorioActivity.ThemeHelper sDialogHelper = new MivorioActivity.ThemeHelper();
    /**
     * Both -1 means no ringtone request is waiting; set by requestSettingsPermission and
     * requestStoragePermission and cleared after every grant, refusal or cancel, so
     * onActivityResult resumes only a request still in flight.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Filled only in onServiceConnected and dropped in onDestroy; because binding completes later,
     * nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Every receiver here is registered and unregistered through this in-process broadcast
     * manager, so only broadcasts sent through it reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Contents of the track-info dialog; they are saved in onSaveInstanceState and restored in
     * onCreate so a recreated screen shows the same dialog text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, captured on save and reapplied by a posted
     * scrollTo in onPrepareDialog; showTrackInfo and setUpTrackInfoPage reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is open; its OK and cancel handlers clear it, and onCreate uses
     * it to pick a zero cache age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched; it must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) because onPrepareDialog reads it to choose and start
     * the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup, if any; the progress dialog's cancel, cancelTrackInfoTimer and
     * onDestroy cancel it, and showTrackInfo drops it once results arrive.
     */
    LoadTask metadataTask;
    /**
     * Address of a stream page that could not be read; volatile so a write from another thread is
     * seen, and isDifferentFromLastBad compares it so the same address is not fetched again.
     */
    volatile String lastBadHtml;

    /**
     * When true and no autoPlayTrack is set, the first track starts as soon as both the service
     * and the playlist are present; onCreate resets it to false.
     */
    private boolean reloadPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True means the refresh spinner is wanted but the refresh menu item did not exist yet;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays need expansion by the playlist manager; it selects the load path in
     * onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingDialogItem;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible one instead
     * of queueing another.
     */
    private Toast toast = null;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tint for controls in their on state; applyToolbarColors overwrites it, but it keeps this
     * start value when the toolbar theme attribute does not resolve and no color is passed.
     */
    private int activeColor = -536870913;

    /**
     * Tint for shuffle and repeat icons in their off state; applyToolbarColors derives it from
     * activeColor through the toolbar theme.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding marks a bind request in
     * flight, so onStart does not bind twice, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context-menu entries and their handlers; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * Flipped on each blink tick, so the elapsed-time view alternates between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState to fill the
     * fields and capture the scroll position.
     */
    private View trackInfoView;

    /**
     * Created on the thread that builds the activity, so runnables posted through it touch dialogs
     * and toasts on that thread.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * once, by onServiceConnected or refreshList, whichever sees both the service and the playlist
     * first.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs each time the audio service binds: stores the service, redraws the controls, restarts
     * the blinker for a paused track, reconciles the playlists and starts any pending track.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference; the null checks below cover
            // a get() that yields no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Drawn before the playlist reconciliation so the controls reflect the service as
            // found.
            updatePlayerUi();
            // Start titleBlinker if we're paused
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            // Make sure we have a playlist loaded
            if (playlist != null && audioService != null) {
                // Make sure the service's playlist hasn't expanded
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service playlist is null or empty
                    audioService.setPlaylist(playlist);
                    // The same startIndex and auto-start settings are applied every time this
                    // activity hands the service a playlist.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds a matching playlist, the activity adopts the
                    // service's instance so both work on one object and the adapter shows its
                    // current index; a non-empty playlist that does not match is left with the
                    // service untouched.
                    if (playlist.matches(servicePlaylist)) {
                        // Service playlist is not null or empty, and is the same as our playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // Make sure the adapter has the latest version of the playlist
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // autoPlayTrack takes priority over reloadPending; both are cleared after use so
                // refreshList does not start the track a second time.
                if (autoPlayTrack >= 0) {
                    // If autoPlayTrack >= 0, then autostart that track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    // Otherwise, start the first track if it was pending
                    playTrack(0);
                    reloadPending = false;
                }
            }
            // Icons are updated last, after the playlist handling above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The request codes are MENU_RINGTONE, MENU_NOTIFICATION and MENU_ALARM as passed by
     * requestStoragePermission; a grant runs setRingtoneOfType for the parked track, and a refusal
     * or an empty result array from a cancelled request does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared after every result, including codes handed to super, so onActivityResult can
        // never replay an answered request.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored; otherwise the tapped row
     * starts playing through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row: each entry's group id names the action and its item
     * id carries the row position, which onContextItemSelected unpacks; nothing is added for an
     * invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem track = playlist.getItem(position);
            if (track != null) {
                // Track info is offered only when the row has an item; without one the menu gets a
                // generic header.
                menu.setHeaderTitle(track.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a telephony radio, as reported by isCellularAvailable.
            if (ringtoneEnabled && isCellularAvailable()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches the control-bar buttons by view id; play, pause and stop do nothing until the
     * service is bound.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play button was clicked
            if (audioService != null) {
                // Make sure we have a playlist
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return;
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                return;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                return;
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, prev and next go to the service; otherwise
            // they only move the local playlist's cursor and redraw the rows, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(prevIntent);
                return;
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                // Reached only when there is no playlist at all.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(nextIntent);
                return;
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL;
            // the toast text names the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step is persisted
            // by setRepeatMode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id names the action and the item id is the playlist position, as set by
        // menu.add in onCreateItemContextMenu.
        int packed = item.getItemId();
        // An item id of -1 carries no position, so such items go straight to the base class.
        if (packed != -1) {
            int group = item.getGroupId();
            int id = packed;
            Intent intent = null;
            switch (group) {
                // Ringtone, notification and alarm share a two-step chain: without write-settings
                // permission the user is sent to the system page first and onActivityResult
                // continues, otherwise the storage-permission step runs at once and ends in
                // setRingtoneOfType.
                case MENU_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(MENU_RINGTONE, id);
                        } else {
                            requestSettingsPermission(MENU_RINGTONE, id);
                        }
                    }
                    break;
                }
                case MENU_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(MENU_NOTIFICATION, id);
                        } else {
                            requestSettingsPermission(MENU_NOTIFICATION, id);
                        }
                    }
                    break;
                }
                case MENU_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(MENU_ALARM, id);
                        } else {
                            requestSettingsPermission(MENU_ALARM, id);
                        }
                    }
                    break;
                }
                // Only parks the track and opens the progress dialog; onPrepareDialog picks and
                // starts the actual lookup.
                case MENU_TRACK_INFO: {
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            pendingTrackInfoItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Shares a plain-text line built by getListeningToText; an empty result falls back
                // to the listening_to text with the app name, and failures show a toast without
                // starting any activity.
                case MENU_SHARE: {
                    if (shareEnabled) {
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(id);
                            if (track != null) {
                                String listeningTo = getListeningToText(track);
                                String s = listeningTo.length() == 0
                                        ? getString(R.string.listening_to, AdTypeResolver.getAppName(this, defaultColor)) : listeningTo;
                                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                intent = shareIntent;
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, s);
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
                // Downloads the track and plays it afterwards: a PLAY intent for AudioService,
                // naming the track, playlist and a pending playlist-load intent, is wrapped in a
                // PendingIntent and handed to the cache service; live streams and non-downloadable
                // items are skipped.
                case MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(id);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Separate request codes from IdGenerator keep the play and load
                            // PendingIntents distinct, since the platform reuses a PendingIntent
                            // whose request code and intent both match an existing one.
                            int requestCode = IdGenerator.nextId();
                            String title = track.title;
                            Intent playIntent = new Intent("com.mivorio.dev546104.app960961.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio521418_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev546104.app960961.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio521418_PlaylistManager.createLoadIntent(this, "Audio521418_playlist.json");
                            playIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // When the cache service is bound it is called directly; otherwise
                                // the same download, with autoplay, is requested by a
                                // start-service intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Plain download without autoplay, with the same bound-or-intent choice as the
                // entry above and the same skip for live streams.
                case MENU_DOWNLOAD: {
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(id);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(track.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling works only while the cache service is bound; there is no intent
                // fallback.
                case MENU_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }
                // Both entries start the chosen row through playTrack.
                case MENU_SET_AS_CURRENT:
                case MENU_PLAY_TRACK: {
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; for any other row they do nothing.
                case MENU_PAUSE_TRACK: {
                    if (audioService != null && playlist != null) {
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(id)) {
                            // Pause if this is the current track
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case MENU_STOP_TRACK: {
                    if (audioService != null && playlist != null) {
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(id)) {
                            // Stop if this is the current track
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                // Reset rewinds the service to 0 when the row is the one playing and clears its
                // stored progress; for any other row only the stored progress is cleared, which
                // needs the bound cache service, and the list is redrawn when anything changed.
                case MENU_RESET_TRACK: {
                    if (audioService != null && playlist != null) {
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        boolean needRefresh = false;
                        if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(id)) {
                            // Rewind the current item
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            // Make sure list is updated
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file for the row's uri, directly when the cache service is
                // bound and by a DELETE intent otherwise.
                case MENU_DELETE_FROM_CACHE: {
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent audioCacheIntent = new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", track.uri);
                                startService(audioCacheIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Every group handled above reports the item as consumed, even when its guards skipped the
        // action.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                final int shuffleMenuId =
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem selectedItem = shuffleMenu.findItem(shuffleMenuId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    default:
                        break;
                }
                final MenuItem selectedItem = repeatMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the local one
     * and is pushed to the service, list and cache sync, a missing one triggers expansion, and an
     * expansion error ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app960961.Audio521418.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A new playlist has been loaded (but we probably already have one)
                final boolean playingCurrent;
                // Decides whether the service should receive the new playlist: false with no
                // service, true when the service has no playlist, and otherwise whether the
                // service's playlist matches the old local one.
                playingCurrent = audioService == null || audioService.getPlaylist() == null
                        ? audioService != null
                        : audioService.getPlaylist().matches(playlist);
                // Modes are read before the playlist is replaced and copied onto the new one, so
                // loading keeps the user's shuffle and repeat choices.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio521418_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: the service gets the new playlist with its current track
                    // kept, then the list, cache states and icons follow it, and the result is
                    // saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    startCacheSync();
                    updateModeIcons();
                    savePlaylist();
                    // playingCurrent can only be true when audioService is non-null, so this call
                    // cannot see a missing service.
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        // Start titleBlinker if we're paused
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app960961.Audio521418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Trigger expansion
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app960961.Audio521418.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, but without saving here or redrawing the
                // controls, because the expand request already asks the manager to save
                // afterwards.
                final boolean playingCurrent;
                playingCurrent = audioService == null || audioService.getPlaylist() == null
                        ? audioService != null
                        : audioService.getPlaylist().matches(playlist);
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio521418_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    startCacheSync();
                    updateModeIcons();
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not an expanded playlist was available.
                stopRefreshProgress();
            } else if ("com.mivorio.dev546104.app960961.Audio521418.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist has been saved
            } else if ("com.mivorio.dev546104.app960961.Audio521418.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Called when loading, expanding, or saving the playlist
                final String status = intent.getStringExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.STATUS");
                // The status extra must be a PlaylistStatus name, since valueOf throws
                // IllegalArgumentException on any other string; only ERROR_EXPANDING has an
                // effect.
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts into the control bar and rows, but ignores all of them
     * unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev546104.app960961.broadcast.STATE_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState; a null or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusString);
                switch (status) {
                    // While a track prepares, the title comes from the service, pause shows,
                    // blinking stops and the position reads 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    // A pause starts the blinker, so the elapsed-time view flashes until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            // Start titleBlinker
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop drops the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // A stop clears the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their per-track indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app960961.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's maximum, which
                    // updatePlayerUi takes from getDuration.
                    int pos = intent.getIntExtra("com.mivorio.dev546104.app960961.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev546104.app960961.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.NOW_PLAYING_TEXT");
                // A stopped player clears the title unless it already shows "no track"
                if (text == null || text.length() == 0) {
                    // An empty or missing text shows no_track instead.
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev546104.app960961.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev546104.app960961.broadcast.ERROR".equals(action)) {
                // A service error replaces the title text; a missing message leaves the title as
                // it was.
                final String error = intent.getStringExtra("com.mivorio.dev546104.app960961.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == REQUEST_SETTINGS) {
            if (!canWriteSettings()) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            } else {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reconciles each row's cache record with the files on disk and, when the audio service is
     * bound, with its playback, then redraws the list once if anything changed; it reads and
     * writes the activity's fields through its activity reference.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio521418 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean listNeedsUpdate = false;
            // Both a playlist and a bound cache service are needed; otherwise nothing is checked
            // and the result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Keeping cached files and resuming queued downloads both depend on NetworkPolicy
                // at the time the task runs.
                boolean keepCached = NetworkPolicy.isCacheEnabled();
                boolean autoDownload = NetworkPolicy.isDownloadAllowed();
                // Without a bound audio service only the file checks run; playback states are left
                // as stored.
                if (activity.audioService == null) {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged as cached loses the flag when caching is off,
                                // it has no file name, or the file no longer exists.
                                if (cacheItem.cached) {
                                    boolean keep = keepCached && activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                    // File is removed if not found or not keeping
                                    if (!keep) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        listNeedsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // File is supposed to be cached
                                    boolean keep = keepCached && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                    if (keep) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    listNeedsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // The service's current item counts only when the service plays this playlist;
                    // otherwise rows are compared with AudioItem.empty().
                    boolean playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            // See if any tracks are in a state that cannot be resumed on startup
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean keep = keepCached && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                    // File is removed if not found or not keeping
                                    if (!keep) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        listNeedsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // File is supposed to be cached
                                    boolean keep = keepCached && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                    if (keep) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    listNeedsUpdate = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download allowed, a QUEUED record is downloaded again,
                                // but only for downloadable items that are not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Download was interrupted by restart
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Playback state was interrupted by a restart
                                    if (!playingCurrent || !isCurrent) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        listNeedsUpdate = true;
                                    }
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and nothing is written
                            // when the service is stopped.
                            if (playingCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                        listNeedsUpdate = true;
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                        listNeedsUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    listNeedsUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(listNeedsUpdate);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updateList) {
            // A cancelled task leaves the list alone, even when it found changes before stopping.
            if (!isCancelled()) {
                // Update list if needed
                if (updateList && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Runs when the cache service binds: stores it, calls selectFile and mergeAndDelete with the
     * two cache file names, and only then starts a cache sync, so the sync runs after both calls.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile(Audio521418.CACHE_FILENAME);
            audioCacheService.mergeAndDelete(Audio521418.CACHE_FILENAME_RAW);
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // With cacheBound false, startCacheSync does nothing until the next bind; the service
            // reference itself is kept.
            cacheBound = false;
            pendingDialogItem = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    /**
     * File names handed to the cache service on every bind.
     */
    static final String CACHE_FILENAME = "audio_cache.dat";
    static final String CACHE_FILENAME_RAW = "Audio521418_cache.dat";

    @Override
    protected String getActivityTitleForAnalytics() {
        // Both analytics hooks return constant values for this screen.
        return getString(R.string.Audio521418_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the helper shared by all instances, asking about "material".
        return sDialogHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up views and listeners, restores dialog and refresh state, reads the auto-play extra,
     * and starts or joins the playlist load before the services are bound in onStart.
     */
    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio521418_activity_title);

        // The music controls come from a ViewStub; an inflated id of -1 (View.NO_ID) lets the
        // inflated layout keep its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them; the
        // other buttons only need the click listener.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once, while the field still holds -1.
        if (defaultColor == -1) {
            defaultColor = AdTypeResolver.getAdType(this);
        }
        // Becomes true when a track-info dialog was open or a lookup was pending, which makes the
        // playlist load below ask for a zero cache age.
        boolean hasRestoredState = false;
        if (instanceState != null) {
            showingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
            hasRestoredState = showingTrackInfo;
            lastBadHtml = instanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) instanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                hasRestoredState = true;
            }
            trackInfoTitle = instanceState.getString("TrackInfoTitle");
            trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
            trackInfoArtist = instanceState.getString("TrackInfoArtist");
            trackInfoYear = instanceState.getString("TrackInfoYear");
            trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = instanceState.getString("TrackInfoDescription");
            trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);
            statusText = instanceState.getString("StatusText");
            // A restored title is put back into the control bar at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = instanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = instanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = instanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no auto-play track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        reloadPending = false;
        // A new load starts only when the manager is neither loading nor expanding; otherwise this
        // screen joins the running work and waits for its broadcast.
        if (!Audio521418_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio521418_track_types, R.array.Audio521418_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A cached playlist may be up to a day old unless a dialog state is being restored
                startPlaylistLoad(!showingTrackInfo && !hasRestoredState ? 86400000L : 0L);
            } else {
                // Non-expandable tracks are built into a playlist right here from the resource
                // arrays and shown; the service receives it in onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio521418/playlist_7";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio521418_track_files,
                        R.array.Audio521418_track_titles, R.array.Audio521418_track_descriptions,
                        R.array.Audio521418_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        } else {
            // Joining running work: a fresh launch recomputes expandability, while a recreated
            // screen keeps the flags it saved; an expansion in progress shows the spinner.
            if (instanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio521418_track_types, R.array.Audio521418_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio521418_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Lets the volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(final int vibrantSwatch, final int fallbackColor) {
        if (vibrantSwatch != -1) {
            toolbarColor = vibrantSwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(fallbackColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next showDialog builds it afresh; without a running task nothing
                        // happens.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it; OK and cancel both
                // clear showingTrackInfo so a recreated screen does not reopen the dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio521418_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Both services are bound under one flag pair; onStop unbinds both together.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioServiceIntent = new Intent("com.mivorio.dev546104.app960961.audio.action.START", null, this,
                    AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null, matching onStop, which unregisters
        // it and nulls the field.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev546104.app960961.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app960961.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app960961.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app960961.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app960961.broadcast.ERROR");
            audioFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev546104.app960961.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev546104.app960961.Audio521418.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev546104.app960961.Audio521418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev546104.app960961.Audio521418.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev546104.app960961.Audio521418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev546104.app960961.Audio521418.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio521418_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            cacheBound = false;
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next update looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // Always answered with the no_current_track toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            saveListIndex();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.share) {
            // Share text prefers the service's current title plus the address of a remote item,
            // then the local playlist's current track, and finally the listening_to text with the
            // app name.
            String listeningToStr = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getCurrentTitle();
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                    listeningToStr = getString(R.string.listening_to, trackName);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (listeningToStr.length() > 0) {
                        listeningToStr = listeningToStr + " ";
                    }
                    listeningToStr = listeningToStr + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                final AudioItem track = playlist.getCurrentItem();
                listeningToStr = getListeningToText(track);
            }
            final String shareBody = listeningToStr.length() == 0
                    ? getString(R.string.listening_to, AdTypeResolver.getAppName(this, defaultColor)) : listeningToStr;
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            startActivity(shareIntent);
            handled = true;
        } else if (id == R.id.stop) {
            // Stop is consumed even without a bound service.
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat entries act only with a playlist; without one they fall through to the
            // base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    title.setText(trackTitle);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // ScrollView.scrollTo clamps to the content size, so an earlier call would
                        // stay at the top.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the lookup for the parked track: a page fetch for live streams, an asset
            // read for packaged files and a remote read for others.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // An address that failed last time is not fetched again; its info opens
                    // straight away with empty stream data.
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackInfoItem = item;
                        // $16 shows the info and remembers an address whose page can't be read.
                        HtmlFetchTask.LoadListener listener = new Audio521418$16(this, item);
                        final HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new Audio521418$17(this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist.folder;
                            // The asset path joins the playlist folder and the uri, for example
                            // folder "audio" and uri "a.mp3" give "audio/a.mp3"; without a folder
                            // the uri is used as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            // The error is posted so the dialog is removed after the current
                            // showDialog call completes; the toast names the title, album and
                            // folder when they are known.
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        String title = item.title;
                                        String subTitle = item.album;
                                        String message;
                                        if (title != null && title.length() > 0) {
                                            if (subTitle != null && subTitle.length() > 0) {
                                                message = getString(R.string.error_loading_track_info_for_title_subtitle_in_folder, title, subTitle, playlist.folder);
                                            } else {
                                                message = getString(R.string.error_loading_track_info_for_title_in_folder, title, playlist.folder);
                                            }
                                        } else {
                                            message = getString(R.string.error_loading_track_info_in_folder, playlist.folder);
                                        }

                                        Toast.makeText(Audio521418.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio521418.this, R.string.error_loading_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    private static String getAnalyticsEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share line: the title, then album, artist and year in parentheses, then the uri
     * for remote items, all wrapped in listening_to; for example title "Song", album "Live" and
     * artist "Band" give "Song (Live, Band)".
     */
    private String getListeningToText(final AudioItem item) {
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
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
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title = title + item.uri;
                }
                itemText = title;
            } else {
                // Without a title the uri alone is used, or nothing when it is empty too.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    itemText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Brings the rows' cache states in line with the files and the playback, once the cache is
     * bound: when it connects and whenever the list arrives.
     */
    private void startCacheSync() {
        // Starts a new sync only while the cache service is bound; the task keeps a reference to
        // this activity.
        if (cacheBound) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private boolean isDifferentFromLastBad(String uri) {
        // A null uri counts as not different, so no fetch starts; with lastBadHtml still null any
        // non-null uri counts as different.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the
        // result stays true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Parks the request, then asks the user to open the system write-settings page for this
     * package; returning from it lands in onActivityResult with REQUEST_SETTINGS, while Cancel or
     * dismissal drops the request.
     */
    private void requestSettingsPermission(final int menuItem, final int itemIndex) {
        pendingPermissionType = menuItem;
        pendingPermissionTrack = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev546104.app960961"));
                                startActivityForResult(intent, REQUEST_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }

                }
        );
    }

    /**
     * Parks the request and ensures storage permission: without it a rationale dialog or the
     * system request follows, with ringtoneType as request code so onRequestPermissionsResult
     * finishes; with it the ringtone is set at once and the request cleared.
     */
    private void requestStoragePermission(final int ringtoneType, final int itemIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted yet, so do so
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Allow for app to show explanation of why request is needed
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read from the field at click time,
                                        // so it is the type parked when the dialog opened.
                                        ActivityCompat.requestPermissions(Audio521418.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    }
                                    // Cancel falls through to the default branch and drops the
                                    // parked request.
                                    case DialogInterface.BUTTON_NEGATIVE:

                                    default: {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }

                        }
                );

            } else {
                // Request the required permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // We already have permission, just do the command

            switch (ringtoneType) {
                case MENU_RINGTONE: {
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MENU_NOTIFICATION: {
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MENU_ALARM: {
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void startPlaylistLoad(long playlistCacheTimeOut) {
        // Asks the manager to load the saved playlist JSON, passing the caller's maximum age, one
        // day or 0; the result comes back through PlaylistManagerReceiver.
        final Intent loadIntent = new Intent("com.mivorio.dev546104.app960961.Audio521418.PlaylistManager.action.LOAD", null,
                this, Audio521418_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", "Audio521418_playlist.json");
        loadIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistCacheTimeOut);
        startService(loadIntent);
    }

    private boolean isCellularAvailable() {
        // A missing telephony manager counts as available; only a phone type of PHONE_TYPE_NONE
        // reports no telephony.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getRingtoneTypeName(int ringtoneMode) {
        // Maps a RingtoneManager type to its label for error messages; any value other than the
        // alarm, ringtone or notification type throws IllegalArgumentException.
        int titleResId;
        if (ringtoneMode != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneMode) {
                case RingtoneManager.TYPE_RINGTONE: {
                    titleResId = R.string.ringtone;
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    titleResId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneMode)));
                }
            }
        } else {
            titleResId = R.string.alarm_sound;
        }
        return getString(titleResId);
    }

    /**
     * Validates in order, namely mounted external storage, a playlist, a valid row, not a live
     * stream, telephony for the ringtone type, before handing the work to SetRingtoneService; each
     * failure shows its own toast.
     */
    private void setRingtoneOfType(int i, int type) {

        if (isExternalStorageMounted()) {
            // External storage is mounted
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(i) ? playlist.getItem(i) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on devices without a radio.
                        if (!isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE) {

                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the lookup state at once on the calling thread, then builds the dialog text and opens
     * the info dialog on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The stream section is filled only when info is present and is not the object
                    // returned by ShoutcastInfo.empty().
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // The current song title goes after a blank line below the track
                            // title.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any nonzero status reads as online.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path fills no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * The track-info callbacks ($17, $18) close a lookup through these three: the lookup is
     * cancelled and dropped, so the progress dialog's cancel no longer reaches it and a recreated
     * screen does not start it again; the info page opens at its top; and an info dialog left from
     * an earlier track is dropped, so showDialog builds it afresh.
     */
    void cancelTrackInfoTimer() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
    }

    void setUpTrackInfoPage() {
        trackInfoScrollY = 0;
    }

    void refreshTrackInfo() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Hands a new playlist to the service while keeping its current track selected: a service
     * playlist that equals the old local one skips the index step, and one that matches neither is
     * left alone and receives nothing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is reused only when its slot still holds the service's
                    // current item; otherwise the item is looked up in the new playlist, first as
                    // an item and then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup that finds nothing leaves the new playlist's index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before the handover.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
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

    /**
     * Tints the control bar: -1 takes the text color from the toolbar theme, any other value is
     * used directly, and the inactive tint for shuffle and repeat is derived from the active one.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeResId), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * SEQUENTIAL gets the inactive tint and SHUFFLE the active one; any other value resets the
     * icon to the inactive look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local and the service playlists, shuffling each when turned on, then
     * updates the icon, persists the mode name with commit and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Without a local playlist, the service playlist is always shuffled; otherwise only
            // when hasSameOrder reports false.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the single-track icon; the final
     * tint is inactive for OFF and active otherwise.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter, while the local playlist's field is set
        // directly; the choice is persisted like the shuffle mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void expandPlaylist() {
        // Sets a fresh playlist shell, named and configured with the current modes, as the
        // manager's current playlist, then asks the manager to expand it from the track resource
        // arrays and save the result; the spinner runs until PLAYLIST_EXPANDED or an error
        // arrives.
        final Intent expandIntent = new Intent("com.mivorio.dev546104.app960961.Audio521418.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio521418_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio521418/playlist_7";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio521418_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521418_track_files);
        expandIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521418_track_titles);
        expandIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio521418_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521418_track_types);
        expandIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", "Audio521418_playlist.json");
        expandIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist: the first call creates the adapter with this activity as its
     * listeners, later calls swap the playlist, and the list scrolls back to its saved position.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio521418);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if (playlist != null && audioService != null) {
            final boolean playingCurrent;
            // A pending track starts only when the service is stopped, or paused on another
            // playlist; autoPlayTrack is consumed either way.
            if (autoPlayTrack >= 0) {
                // Auto-play has been specified
                playingCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (reloadPending) {
                playingCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, reloadPending is left as it was.
                return;
            }
            reloadPending = false;
        }

    }

    private SharedPreferences getPlayerPreferences() {
        // Shared by every screen that asks for this preferences name, unlike the per-activity file
        // used for the list position.
        return getSharedPreferences("com.mivorio.dev546104.app960961.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        // Defaults to OFF when nothing is stored; a stored string that is not a RepeatMode name
        // makes valueOf throw.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The fallbacks to the playlist or the service apply only when the preferences object is null,
     * since a stored or default name is returned otherwise.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            shuffleMode =
                    playlist != null ? playlist.shuffleMode
                            : audioService != null ? audioService.getShuffleMode()
                            : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            repeatMode =
                    playlist != null ? playlist.repeatMode
                            : audioService != null ? audioService.getRepeatMode()
                            : Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The manager saves its current playlist, so this one is set as current before the save
     * request starts.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.mivorio.dev546104.app960961.Audio521418.PlaylistManager.action.SAVE", null,
                this, Audio521418_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", "Audio521418_playlist.json");
        Audio521418_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void restoreListIndex() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's state and current index.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PLAYLIST_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Selects the track locally, then starts it through the service only when the adapter has an
     * item at that index and the service is bound; an unbound service is bound again and the
     * controls wait for onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView must be set, as it is after onCreate.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view forces setTrackTitle to look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(String title) {
        // Records the text in statusText even when the title view cannot be found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing and the service plays this screen's playlist; otherwise
        // play is shown.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startRefreshProgress() {
        // Without a menu item yet, remember to start once it is available
        boolean deferred = true;
        // refreshInProgress ends up true only when the spinner could not be shown yet.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            deferred = false;
        }
        refreshInProgress = deferred;
    }

    private void stopRefreshProgress() {
        // Clears the spinner and the deferred request together.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * Redraws the control bar from the service: with this playlist playing it fills times, title
     * and seek bar and wires dragging to seekTo; otherwise it shows a disabled bar at 0:00 with
     * the no_track title.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // an item from the current playlist is playing
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // an item from the current playlist is selected
                    seekBar.setMax(audioService.getDuration());
                    // If we don't have the track title yet, grab it
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    String time;
                    int pos = audioService.getCurrentPosition();
                    // A position or duration of -1 from the service shows as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        time = TimeFormatter.format(pos);
                    } else {
                        time = "0:00";
                    }
                    setTotalTimeText(time);
                    // If the service is currently playing, update the progress bar as time progresses
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress updates while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only drags by the user seek, and only while the service plays
                                // this playlist; progress set by code is ignored.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // Show no track when the service is not running
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                // Update track rows
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Refreshes the seek bar and elapsed time, then reschedules itself one second later
            // only while the service keeps playing.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Needs both the blinker and the elapsed-time view; it stops the blinker and shows the view.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible, driven by
     * titleBlinkVisible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private boolean isPlayingCurrentPlaylist() {
        // True only when both the service and a local playlist exist and the service's playlist
        // matches it.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

}
