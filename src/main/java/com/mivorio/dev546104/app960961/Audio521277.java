/*
 * Lists one family's tracks, sends a tapped one to AudioService, and fetches info for a
 * long-pressed one. Loading goes through a manager service: onCreate registers a receiver for its
 * three broadcasts and starts a load of PLAYLIST_FILE. The receiver answers NOT_LOADED by
 * expanding the arrays and anything else by showing the manager's current list. The audio service
 * is bound only between onStart and onStop. Track info follows one order: the context menu stores
 * pendingItem and shows dialog 3, onPrepareDialog starts a task chosen by the item's type, and its
 * ending fills the trackInfo fields and shows dialog 2, whose preparation copies them into the
 * view.
 */
package com.mivorio.dev546104.app960961;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The playlist of family 521277. It holds a remote playlist, so the list comes through
 * Audio521277_PlaylistManager: the saved one, or else the arrays expanded. A tap plays a track
 * through AudioService, and a long press offers the track's info.
 */
public class Audio521277 extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One name serves the load in onCreate and the expand's save, so both use one file.
     */
    private static final String PLAYLIST_FILE = "Audio521277_playlist.json";
    /**
     * The prefix of every extra key sent in expandPlaylist.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app960961.PlaylistManager.extra.";

    /**
     * Static, so one helper serves every instance; only isParentReachable uses it.
     */
    private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();

    /**
     * Made with no Looper given, so it posts to the main thread that builds the activity. Posted
     * work runs after the current call returns.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private RecyclerView recyclerView;
    /**
     * Replaced each time showPlaylist runs; null until the first list arrives.
     */
    private Playlist playlist;
    /**
     * Set while the binding is connected, and cleared on disconnect or in onStop.
     */
    private AudioService audioService;
    /**
     * What bindService returned; onStop unbinds only when this is true.
     */
    private boolean serviceBound;

    /**
     * The track whose info is being fetched and the fetch itself, which cancelling dialog 3 stops.
     */
    private AudioItem pendingItem;
    private LoadTask pendingTask;
    /**
     * A stream address whose status page gave no info ($16 keeps it); it isn't fetched again.
     */
    String lastBadHtml;

    /**
     * What dialog 2 shows.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Only $17 and $18 set it, as they show dialog 2; nothing reads it.
    boolean showingTrackInfo;
    private View trackInfoView;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast expects the service's binder to be a ServiceBinder; any other binder throws
            // ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The info dialog comes back after a rotation, and what it shows with it.
        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState; a key missing from the bundle
            // leaves its field null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        }
        setToolbarTitle(R.string.Audio521277_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // No adapter is set here; showPlaylist installs one for each list it receives.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The manager answers the load with the saved list, or with NOT_LOADED, on which the
        // arrays are expanded; the receiver takes the list either way.
        String broadcast = Audio521277_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered before the load is started, so the manager's answer can't arrive unheard.
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        startService(Audio521277_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must stay equal to the ones read back in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it isn't running; the binding lasts from onStart
        // to onStop.
        serviceBound = bindService(new Intent("com.mivorio.dev546104.app960961.audio.action.START", null, this,
                AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Unbinding doesn't call onServiceDisconnected, so the reference is cleared here by
            // hand.
            audioService = null;
        }
    }

    @Override
    public void onDestroy() {
        // The receiver goes first; then a running fetch is stopped and the request cleared.
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }
        resetTrackInfoCancellationListener();
        super.onDestroy();
    }

    /**
     * The manager expands the list it holds, so the empty list named for this screen is handed to
     * it first; it saves the expanded list for the next start.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio521277/playlist_1";
        Audio521277_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(Audio521277_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
                Audio521277_PlaylistManager.class);
        // The four arrays go as resource ids, not as their contents; the manager resolves them
        // itself.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio521277_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio521277_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio521277_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio521277_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        // An EXPANDED broadcast that answers this falls to the receiver's else branch and shows
        // the list.
        startService(intent);
    }

    private void showPlaylist(Playlist loaded) {
        playlist = loaded;
        // A new adapter for each list, so the rows always belong to the playlist object just
        // stored.
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio521277);
        // This screen keeps no download cache, so its rows offer none of the cache's actions.
        adapter.setCacheActions(false);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(int position) {
        // A tap counts only once the service is bound and the position is valid for the list.
        if (audioService != null && playlist.isValidIndex(position)) {
            // The list goes to the service before the play intent, so TRACK_INDEX refers to this
            // list.
            audioService.setPlaylist(playlist);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", position);
            startService(intent);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // For example, a long press on row 4 adds item id 4, and onContextItemSelected then
            // looks up playlist.getItem(4).
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 6 is track info; the item id is the track's position.
        if (item.getGroupId() == 6) {
            // getItem may give null; onPrepareDialog then answers with the posted $19 instead of a
            // fetch.
            pendingItem = playlist.getItem(item.getItemId());
            // showDialog(3) calls onCreateDialog the first time and onPrepareDialog on every
            // showing, and that is where the fetch starts.
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Inflated with no parent as the dialog's view; createTrackInfoLayout and showSection
            // reach its fields through this reference.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Back or an outside touch cancels the dialog; the running fetch is then stopped and
            // the request cleared.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                    }
                    resetTrackInfoCancellationListener();
                    // Removing drops the stored dialog, so the next showDialog(3) builds it anew.
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 3 starts the fetch of the pending track's info; what the fetch ends in shows dialog 2.
     * The endings that come at once are posted, since this runs inside showDialog(3).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            createTrackInfoLayout();
            return;
        }
        if (id != 3) {
            return;
        }
        AudioItem item = pendingItem;
        if (item == null) {
            // A null item comes from a position that getItem couldn't match.
            handler.post(new Audio521277$19(this));
        } else if (item.type.isLiveStream()) {
            // A stream whose status page already gave nothing is answered at once with empty info,
            // without a fetch.
            if (item.uri.equals(lastBadHtml)) {
                showTrackInfo(item, ShoutcastInfo.empty());
            } else {
                HtmlFetchTask task = new HtmlFetchTask(new Audio521277$16(this, item));
                // Set before execute, so a cancel that comes right away can still stop it.
                pendingTask = task;
                task.execute(item.uri);
            }
        } else if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(new Audio521277$17(this, item));
            try {
                // Assets lie in the playlist's folder.
                task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
                // Set only after openFd succeeded; when it throws, no task was started.
                pendingTask = task;
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(new Audio521277$18(this, item));
            }
        } else {
            // Every other item, neither stream nor asset, is read from its address by
            // RemoteInfoTask, with the same $17 callback that assets use.
            RemoteInfoTask task = new RemoteInfoTask(new Audio521277$17(this, item));
            pendingTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * A stream's status: its song title under the track's title, and the status lines. Posted, as
     * a stream already known to give no info is answered from inside showDialog(3).
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared before posting, so a cancel of dialog 3 in the meantime has nothing to stop.
        resetTrackInfoCancellationListener();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Dialog 3 goes before dialog 2 is shown.
                hideTrackInfoProgressBar();
                String lineSeparator = System.getProperty("line.separator");
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // A plain reference check: only the very object that empty() returns skips the
                // status lines.
                if (info != ShoutcastInfo.empty()) {
                    if (info.getSongTitle().length() > 0) {
                        // For example, title Radio One and song Song A give Radio One, two line
                        // breaks, then Song A.
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                    }
                    // Any nonzero status reads as online; each getString fills its format with the
                    // listener counts or the bitrate.
                    trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                }
                // Cleared so tags left from an earlier file don't show beside a stream; an empty
                // year also hides its section.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // showDialog(2) leads to onPrepareDialog, which calls createTrackInfoLayout with
                // these fields.
                showDialog(2);
            }
        });
    }

    /**
     * The info callbacks ($17, $18) close the progress dialog through this.
     */
    void hideTrackInfoProgressBar() {
        // removeDialog also dismisses the dialog, and the next request then creates a new one.
        removeDialog(3);
    }

    /**
     * Puts the fields into dialog 2, once it exists. The dialog is made once and shown again, so
     * each track's info also opens at its top.
     */
    void createTrackInfoLayout() {
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        trackInfoView.scrollTo(0, 0);
    }

    /**
     * The request is over: a later cancel of dialog 3 has nothing to stop.
     */
    void resetTrackInfoCancellationListener() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * A section's heading, line and text show only when it has text.
     */
    private void showSection(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521277_activity_title);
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
        // Up goes to the classes listed in activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    final class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the end of the action is compared, so the prefix isn't checked here; LOADED,
            // EXPANDED or any other action shows the current list.
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                // The manager keeps the loaded or expanded list before it tells of it.
                showPlaylist(Audio521277_PlaylistManager.getCurrentPlaylist());
            }
        }
    }
}
