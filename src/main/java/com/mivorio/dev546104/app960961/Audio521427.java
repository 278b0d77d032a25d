/*
 * Shows family 521427's playlist in a RecyclerView and plays or describes its tracks. onCreate
 * registers a local-broadcast receiver before it starts the manager's load. On NOT_LOADED the
 * receiver sends the resource arrays for expansion; otherwise it shows the manager's loaded list.
 * AudioService is bound in onStart and unbound in onStop, and taps play only while it is bound. A
 * long press sets pendingItem and opens progress dialog 3, whose preparation starts the fetch. The
 * result fills the info fields, and dialog 2 is rebuilt and filled from them for each track; the
 * saved-state bundle keeps those fields across a rotation.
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
 * Family 521427's playlist. Its arrays hold a remote playlist, so the list comes from its
 * playlist manager: the saved list, or the arrays expanded when none was saved. A tapped track
 * plays through AudioService; a long press offers the track's info, which $16..$19 deliver.
 */
public class Audio521427 extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * The load intent and the expand intent both use this file name, so the list saved after
     * expansion is the one loaded on the next start.
     */
    private static final String PLAYLIST_FILE = "Audio521427_playlist.json";
    /**
     * Each extra key of the expand intent is this prefix plus a name such as TITLES_RES_ID.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app960961.PlaylistManager.extra.";

    /**
     * Static and shared by all instances; only isParentReachable uses it.
     */
    private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();

    /**
     * Bound to the thread that creates the activity, so posted runnables run there after
     * onPrepareDialog returns.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Set by the connection and cleared on disconnect or in onStop; a tap while it is null does
     * nothing.
     */
    private AudioService audioService;
    /**
     * True only between a successful bindService and onStop, so onStop unbinds only a real
     * binding.
     */
    private boolean serviceBound;

    /**
     * What the track-info dialog (2) shows: the item's title with the tag's or the stream's song
     * title (infoTitle) under it, artist, album, a live stream's status lines (infoComment) and
     * the track's address.
     */
    String infoItemTitle;
    String infoArtist;
    String infoTitle;
    String infoAlbum;
    String infoComment;
    String infoItemUrl;
    /**
     * Only $17 and $18 set it, as they show dialog 2; nothing reads it.
     */
    boolean infoDialogReady;
    /**
     * A stream address whose status page gave no info, so that page is not fetched again.
     */
    String lastBadHtml;
    /**
     * Read when dialog 3 is prepared; resetTrackInfoCancellationListener sets it back to null.
     */
    AudioItem pendingItem;
    /**
     * Dialog 3's cancel and onDestroy cancel this task; resetTrackInfoCancellationListener clears
     * it once a result has been shown.
     */
    LoadTask pendingTask;
    /**
     * Replaced on every onCreateDialog(2). fillTrackInfo runs only when dialog 2 is prepared,
     * which comes after that creation.
     */
    private View trackInfoView;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceReference.get() yields the service that onItemClick calls.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The info dialog comes back after a rotation, and what it shows with it.
        if (savedInstanceState != null) {
            // LastBad7Html must match the key written in onSaveInstanceState, or the value is lost
            // on rotation.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.infoItemTitle = savedInstanceState.getString("InfoItemTitle");
            this.infoArtist = savedInstanceState.getString("InfoArtist");
            this.infoTitle = savedInstanceState.getString("InfoTitle");
            this.infoAlbum = savedInstanceState.getString("InfoAlbum");
            this.infoComment = savedInstanceState.getString("InfoComment");
            this.infoItemUrl = savedInstanceState.getString("InfoItemUrl");
        }
        this.setToolbarTitle(R.string.Audio521427_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The manager answers the load with the saved list, or with NOT_LOADED, on which the
        // arrays are expanded; the receiver takes the list either way.
        String broadcast = Audio521427_PlaylistManager.getActionPrefix() + "broadcast.";
        // The three actions share one prefix; the receiver tells them apart only by the NOT_LOADED
        // suffix.
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        // Broadcasts that carry CATEGORY_DEFAULT also match; broadcasts with no category match
        // regardless.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.playlistManagerReceiver = new PlaylistManagerReceiver();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered before the load is started, so the manager's answer has a receiver; onDestroy
        // unregisters it.
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        this.startService(Audio521427_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putString("InfoItemTitle", this.infoItemTitle);
        outState.putString("InfoArtist", this.infoArtist);
        outState.putString("InfoTitle", this.infoTitle);
        outState.putString("InfoAlbum", this.infoAlbum);
        outState.putString("InfoComment", this.infoComment);
        outState.putString("InfoItemUrl", this.infoItemUrl);
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed, and the returned flag tells onStop
        // whether there is a binding to undo.
        this.serviceBound = this.bindService(
                new Intent("com.mivorio.dev546104.app960961.audio.action.START", null, this, AudioService.class),
                this.audioConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.audioService = null;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so no list arrives for a screen being torn down.
        this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
        // A fetch that ends after the screen is gone must not open a dialog on it.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * The manager expands the list it holds, so the empty list named for this screen is handed to
     * it first; it saves the expanded list for the next start.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio521427/playlist_1";
        Audio521427_PlaylistManager.setLoadedPlaylist(pe.build());
        Intent intent = new Intent(Audio521427_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
                Audio521427_PlaylistManager.class);
        // The arrays are passed by resource id rather than by content.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio521427_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio521427_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio521427_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio521427_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        // Once the expanded list is saved, the next load is answered with PLAYLIST_LOADED and
        // expansion is skipped.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
    }

    private void showPlaylist(Playlist loaded) {
        // Taps and long presses index into this list by adapter position.
        this.playlist = loaded;
        // The activity is passed as the context and as both listeners.
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist,
                R.layout.audio_list_row_audio521427);
        // This screen keeps no download cache, so its rows offer none of the cache's actions.
        adapter.setCacheActions(false);
        this.recyclerView.setAdapter(adapter);
    }

    /**
     * A tap before the service is bound plays nothing.
     */
    @Override
    public final void onItemClick(int position) {
        // A negative position names no row, so it is ignored.
        if (position < 0 || this.audioService == null) {
            return;
        }
        // Handing the service this list before each play makes TRACK_INDEX refer to this screen's
        // list.
        this.audioService.setPlaylist(this.playlist);
        // The play action comes from the service; the track index travels in the start intent.
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", position);
        this.startService(intent);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A null item leaves the menu without header and items.
        AudioItem trackItem = this.playlist.getItem(position);
        if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
            // The group id 6 and the position used as item id are what onContextItemSelected
            // reads; for example, the fifth row adds item id 4.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Group 6 is track info, and the item id is the track's position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6) {
            // The item is looked up again, from whatever list is current at the moment of
            // choosing.
            this.pendingItem = this.playlist.getItem(item.getItemId());
            // onPrepareDialog runs on every showDialog(3) and starts the fetch there.
            this.showDialog(3);
            return true;
        }
        // Any other group goes to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Inflated without a parent. Because createTrackInfoLayout removes dialog 2 per
                // track, this runs again for each track and gives a fresh view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK has no listener, so it just closes the dialog.
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, null).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                // Indeterminate, since the fetch reports no progress.
                progressDialog.setIndeterminate(true);
                // Cancelling abandons the fetch, so no late result opens the info.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio521427.this.pendingTask != null) {
                            Audio521427.this.pendingTask.cancel(true);
                        }
                        // removeDialog also drops the dialog from the managed set, so a rotation
                        // does not bring it back.
                        Audio521427.this.removeDialog(3);
                    }
                });
                return progressDialog;
            }
            default:
                // Other ids go to the superclass.
                return super.onCreateDialog(id);
        }
    }

    /**
     * Preparing the progress dialog starts the fetch for pendingItem: a live stream's status page
     * through $16, an asset's or a remote file's tags through $17. The dialog is managed only once
     * this returns, so what would remove it at once ($18, $19, a known bad page) is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills dialog 2 from the info fields, whether they were just set or restored in
            // onCreate.
            this.fillTrackInfo();
            return;
        }
        if (id != 3) {
            return;
        }
        // Final, so the posted runnable keeps this item even if pendingItem changes or is cleared
        // first.
        final AudioItem trackItem = this.pendingItem;
        if (trackItem == null) {
            this.handler.post(new Audio521427$19(this));
        } else if (trackItem.type.isLiveStream()) {
            // A null lastBadHtml never matches, so a stream is fetched on its first request.
            if (trackItem.uri.equals(this.lastBadHtml)) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Empty info shows only the item's title and address.
                        Audio521427.this.showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                });
            } else {
                HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio521427$16(this, trackItem));
                // Stored before execute, so cancelling dialog 3 reaches the running task.
                this.pendingTask = htmlTask;
                htmlTask.execute(trackItem.uri);
            }
        } else if (trackItem.isAsset()) {
            try {
                AssetInfoTask assetTask = new AssetInfoTask(new Audio521427$17(this, trackItem));
                // Assets lie under the playlist's folder.
                assetTask.execute(this.getAssets().openFd(this.playlist.folder + "/" + trackItem.uri));
                // Assigned after execute, so if openFd throws, pendingTask keeps its previous
                // value.
                this.pendingTask = assetTask;
            } catch (IOException e) {
                e.printStackTrace();
                // The exception is only logged; Audio521427$18 still gets the item and is posted
                // like the other immediate outcomes.
                this.handler.post(new Audio521427$18(this, trackItem));
            }
        } else {
            // Items that are neither live streams nor assets are fetched by uri, using the same
            // result class as assets.
            RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio521427$17(this, trackItem));
            this.pendingTask = remoteTask;
            remoteTask.execute(trackItem.uri);
        }
    }

    /**
     * $16 hands over a stream's status here, in the steps $17 takes for a file. Only the shared
     * ShoutcastInfo.empty() means "no info".
     */
    void showTrackInfo(AudioItem trackItem, ShoutcastInfo info) {
        // Dialog 3 is removed before anything else, so its cancel listener no longer applies.
        this.hideTrackInfoProgressBar();
        this.infoItemTitle = trackItem.title;
        // Set to empty strings rather than null; either one hides its section in fillTrackInfo.
        this.infoArtist = "";
        this.infoTitle = "";
        this.infoAlbum = "";
        this.infoComment = "";
        // A reference comparison: only the shared empty() instance is skipped, and any other
        // object, even one with blank fields, is used.
        if (info != ShoutcastInfo.empty()) {
            String ls = System.getProperty("line.separator");
            // Kept apart from infoItemTitle; fillTrackInfo joins the two, so item A with song B
            // shows A, an empty line, then B.
            this.infoTitle = info.getSongTitle();
            // Five lines: online or offline by whether status is nonzero, current with unique
            // listeners, peak, maximum and bitrate; a status of 0 reads offline.
            this.infoComment = this.getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + ls
                    + this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + ls
                    + this.getString(R.string.metadata_peak_listeners, info.peakListeners) + ls
                    + this.getString(R.string.metadata_max_listeners, info.maxListeners) + ls
                    + this.getString(R.string.metadata_bitrate, info.bitrate);
        }
        // The address, not a description, fills the last section.
        this.infoItemUrl = trackItem.uri;
        // Dialog 2 is removed before showDialog(2), so onCreateDialog inflates a new view and
        // onPrepareDialog fills it.
        this.createTrackInfoLayout();
        // After this, a later cancel or onDestroy has no finished task to cancel, and pendingItem
        // holds no stale item.
        this.resetTrackInfoCancellationListener();
        // showDialog(2) runs onPrepareDialog, which calls fillTrackInfo.
        this.showDialog(2);
    }

    void hideTrackInfoProgressBar() {
        // Removes the progress dialog rather than only dismissing it, so it is not restored after
        // a rotation.
        this.removeDialog(3);
    }

    /**
     * The info dialog is made anew for each track, so its layout is inflated and filled afresh.
     */
    void createTrackInfoLayout() {
        // Dropping the managed dialog makes the next showDialog(2) call onCreateDialog, which
        // replaces trackInfoView.
        this.removeDialog(2);
    }

    /**
     * The fetch is over, so cancelling no longer reaches it.
     */
    void resetTrackInfoCancellationListener() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * This family has no year; the track's address stands where its siblings show the
     * description. A section without text is hidden.
     */
    private void fillTrackInfo() {
        // A null or empty item title shows the no-title string.
        String title = this.infoItemTitle != null && this.infoItemTitle.length() > 0 ? this.infoItemTitle
                : this.getString(R.string.track_has_no_title);
        // The song title is added only when it is non-empty.
        if (this.infoTitle != null && this.infoTitle.length() > 0) {
            String ls = System.getProperty("line.separator");
            title = title + ls + ls + this.infoTitle;
        }
        ((TextView) this.trackInfoView.findViewById(R.id.title_text)).setText(title);
        this.showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.infoArtist);
        this.showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.infoAlbum);
        // Passing null hides the year section every time.
        this.showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, null);
        // The stream's status lines go under the shoutcast heading.
        this.showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.infoComment);
        this.showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                this.infoItemUrl);
    }

    private void showInfoSection(int headingId, int lineId, int textId, String text) {
        // Heading, rule line and text share one visibility; null and empty text both hide them.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        this.trackInfoView.findViewById(headingId).setVisibility(visibility);
        this.trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) this.trackInfoView.findViewById(textId);
        // The text is set even for a hidden section, so no text from an earlier track remains in
        // it.
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio521427_activity_title);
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
        // Read from the shared array resource on each call.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ThemeHelper with the key material.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // onCreate finds R.id.recycler right after super.onCreate, so this layout must be in place
        // by then and must contain it.
        this.setContentView(R.layout.audio_main);
    }

    final class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checked by suffix alone; both LOADED and EXPANDED go to the else branch.
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                Audio521427.this.expandPlaylist();
            } else {
                // The manager keeps the loaded or expanded list before it tells of it.
                Audio521427.this.showPlaylist(Audio521427_PlaylistManager.getLoadedPlaylist());
            }
        }
    }
}
