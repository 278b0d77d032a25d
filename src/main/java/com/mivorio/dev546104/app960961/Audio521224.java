/*
 * Shows one family's playlist, plays a tapped track through a bound AudioService, and shows a
 * track's info on a long press. onCreate registers a local receiver and asks the playlist manager
 * to load the saved list; the receiver either starts an expand or passes the manager's list to the
 * adapter. The service is bound in onStart and unbound in onStop, so taps play only while it is
 * bound and once a list is in. Track info follows a fixed order: the context menu sets pendingItem
 * and shows dialog 3, onPrepareDialog starts a task suited to the item's type, and its ending
 * fills the nowPlaying fields and shows dialog 2.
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
 * The playlist of family 521224. It holds a remote playlist, so the list comes through
 * Audio521224_PlaylistManager: the saved one, or else the arrays expanded. A tap plays a track
 * through AudioService, and a long press offers the track's info.
 */
public class Audio521224 extends MivorioActivity
    implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * The manager's extras are keyed by this prefix plus the suffixes used in expandPlaylist.
   */
  private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app960961.PlaylistManager.extra.";
  /**
   * The same name goes to the load in onCreate and to the expand, so both work on one file.
   */
  private static final String PLAYLIST_FILENAME = "Audio521224_playlist.json";

  /**
   * Static, so one helper serves every instance; only isParentReachable uses it.
   */
  private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();

  /**
   * Made with no Looper given, so it posts to the thread that builds the activity, the main
   * thread. Posted work runs after the current call returns.
   */
  private final Handler handler = new Handler();
  private LocalBroadcastManager localBroadcastManager;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private RecyclerView recyclerView;
  /**
   * Null until the receiver takes a list from the manager; onItemClick and the context menu check
   * for that.
   */
  private Playlist playlist;
  /**
   * Set when the binding connects and cleared on disconnect or in onStop, so a tap before the
   * connection is ignored.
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
   * What dialog 2 shows. The comment is a stream's status; the track is a file's own title tag.
   */
  String nowPlayingTitle;
  String nowPlayingArtist;
  String nowPlayingAlbum;
  String nowPlayingTrack;
  String nowPlayingComment;
  String nowPlayingDescription;
  // Only $17 and $18 set it, as they show dialog 2; nothing reads it.
  boolean nowPlayingShown;
  private View nowPlayingView;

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
      // Keys match those written in onSaveInstanceState; a key missing from the bundle leaves its
      // field null.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      nowPlayingTitle = savedInstanceState.getString("NowPlayingTitle");
      nowPlayingArtist = savedInstanceState.getString("NowPlayingArtist");
      nowPlayingAlbum = savedInstanceState.getString("NowPlayingAlbum");
      nowPlayingTrack = savedInstanceState.getString("NowPlayingTrack");
      nowPlayingComment = savedInstanceState.getString("NowPlayingComment");
      nowPlayingDescription = savedInstanceState.getString("NowPlayingDescription");
    }
    setToolbarTitle(R.string.Audio521224_activity_title);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    // The playlist is still null here; the receiver later hands the loaded list to this same
    // adapter through setPlaylist.
    PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio521224);
    // This screen keeps no download cache, so its rows offer none of the cache's actions.
    adapter.setCacheActions(false);
    recyclerView.setAdapter(adapter);
    // Registered before the load starts, so its answer can't be missed.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // The receiver builds the same full string to check for NOT_LOADED, so both places must use
    // this prefix.
    String broadcast = Audio521224_PlaylistManager.getActionPrefix() + "broadcast.";
    IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
    filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
    filter.addAction(broadcast + "PLAYLIST_EXPANDED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    playlistManagerReceiver = new PlaylistManagerReceiver();
    localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    // The answer comes back as one of the three broadcasts in the filter above.
    startService(Audio521224_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putString("NowPlayingTitle", nowPlayingTitle);
    outState.putString("NowPlayingArtist", nowPlayingArtist);
    outState.putString("NowPlayingAlbum", nowPlayingAlbum);
    outState.putString("NowPlayingTrack", nowPlayingTrack);
    outState.putString("NowPlayingComment", nowPlayingComment);
    outState.putString("NowPlayingDescription", nowPlayingDescription);
  }

  @Override
  public void onStart() {
    super.onStart();
    // BIND_AUTO_CREATE creates the service if it isn't running; the binding lasts from onStart to
    // onStop.
    serviceBound = bindService(new Intent("com.mivorio.dev546104.app960961.audio.action.START", null, this,
        AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  public void onStop() {
    super.onStop();
    if (serviceBound) {
      // Unbinding doesn't call onServiceDisconnected, so the reference is cleared here by hand.
      unbindService(audioConnection);
      serviceBound = false;
      audioService = null;
    }
  }

  @Override
  public void onDestroy() {
    // Stops a fetch still running, then clears the request, so no request outlives the screen.
    if (pendingTask != null) {
      pendingTask.cancel(true);
    }
    finishTrackInfoRequest();
    // Matches the registration in onCreate, so no broadcast reaches a destroyed screen.
    localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
    super.onDestroy();
  }

  /**
   * The manager expands the list it holds, so the list's name goes to it first; it then fetches
   * the remote playlist, and saves the result for the next start.
   */
  private void expandPlaylist() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio521224/playlist_1";
    Audio521224_PlaylistManager.setLoadedPlaylist(expander.build());
    Intent intent = new Intent(Audio521224_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
        Audio521224_PlaylistManager.class);
    // The four arrays go as resource ids, not as their contents; the manager resolves them itself.
    intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio521224_track_files);
    intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio521224_track_titles);
    intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio521224_track_descriptions);
    intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio521224_track_types);
    intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
    intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
    startService(intent);
  }

  @Override
  public void onItemClick(int position) {
    // A tap is ignored until the service is bound, a list is loaded, and the position lies inside
    // that list.
    if (audioService != null && playlist != null && playlist.isValidIndex(position)) {
      // The list goes to the service before the play intent, so TRACK_INDEX refers to this list.
      audioService.setPlaylist(playlist);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", position);
      startService(intent);
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    AudioItem item = playlist != null ? playlist.getItem(position) : null;
    if (item != null) {
      menu.setHeaderTitle(item.title);
      // For example, a long press on row 4 adds item id 4, and onContextItemSelected then looks up
      // playlist.getItem(4).
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Group 6 is track info; the item id is the track's position.
    if (item.getGroupId() == 6 && playlist != null) {
      // getItem may give null; onPrepareDialog then answers with the posted $19 instead of a
      // fetch.
      pendingItem = playlist.getItem(item.getItemId());
      // showDialog(3) calls onCreateDialog the first time and onPrepareDialog on every showing,
      // and that is where the fetch starts.
      showDialog(3);
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    if (id == 2) {
      // Inflated with no parent as the dialog's view; setNowPlaying and prepareNowPlaying reach
      // its fields through this reference.
      nowPlayingView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(nowPlayingView)
          .setPositiveButton(android.R.string.ok, null).create();
    }
    if (id == 3) {
      ProgressDialog progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      // Back or an outside touch cancels the dialog; the running fetch is then stopped and the
      // request cleared.
      progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (pendingTask != null) {
            pendingTask.cancel(true);
          }
          finishTrackInfoRequest();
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
      setNowPlaying();
      return;
    }
    if (id != 3) {
      return;
    }
    AudioItem item = pendingItem;
    if (item == null) {
      // A null item comes from a position that getItem couldn't match.
      handler.post(new Audio521224$19(this));
    } else if (item.type.isLiveStream()) {
      // A stream whose status page already gave nothing is answered at once with empty info,
      // without a fetch.
      if (item.uri.equals(lastBadHtml)) {
        handleTrackInfo(item, ShoutcastInfo.empty());
      } else {
        HtmlFetchTask task = new HtmlFetchTask(new Audio521224$16(this, item));
        // Set before execute, so a cancel that comes right away can still stop it.
        pendingTask = task;
        task.execute(item.uri);
      }
    } else if (item.isAsset()) {
      AssetInfoTask task = new AssetInfoTask(new Audio521224$17(this, item));
      try {
        // Assets lie in the playlist's folder.
        task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
        // Set only after openFd succeeded; when it throws, no task was started.
        pendingTask = task;
      } catch (IOException e) {
        e.printStackTrace();
        handler.post(new Audio521224$18(this, item));
      }
    } else {
      // Every other item, neither stream nor asset, is read from its address by RemoteInfoTask,
      // with the same $17 callback that assets use.
      RemoteInfoTask task = new RemoteInfoTask(new Audio521224$17(this, item));
      pendingTask = task;
      task.execute(item.uri);
    }
  }

  /**
   * A stream's status: its song title under the track's title, and the status lines. Posted, as
   * a stream already known to give no info is answered from inside showDialog(3).
   */
  void handleTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    // Cleared before posting, so a cancel of dialog 3 in the meantime has nothing to stop.
    finishTrackInfoRequest();
    handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(3);
        prepareNowPlaying();
        String lineSeparator = System.getProperty("line.separator");
        nowPlayingTitle = item.title;
        nowPlayingComment = "";
        // A plain reference check: only the very object that empty() returns skips the status
        // lines.
        if (info != ShoutcastInfo.empty()) {
          if (info.getSongTitle().length() > 0) {
            // For example, title Radio One and song Song A give Radio One, two line breaks, then
            // Song A.
            nowPlayingTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
          }
          // Any nonzero status reads as online; each getString fills its format with the listener
          // counts or the bitrate.
          nowPlayingComment = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
              + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
              + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
              + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
              + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
        }
        // Cleared so tags left from an earlier file don't show beside a stream.
        nowPlayingArtist = "";
        nowPlayingAlbum = "";
        nowPlayingTrack = "";
        nowPlayingDescription = item.description;
        // showDialog(2) leads to onPrepareDialog, which calls setNowPlaying with these fields.
        showDialog(2);
      }
    });
  }

  /**
   * The request is over: a later cancel of dialog 3 has nothing to stop.
   */
  void finishTrackInfoRequest() {
    pendingTask = null;
    pendingItem = null;
  }

  /**
   * Dialog 2 is made once and shown again; each track's info opens at its top.
   */
  void prepareNowPlaying() {
    if (nowPlayingView != null) {
      nowPlayingView.scrollTo(0, 0);
    }
  }

  /**
   * Puts the fields into dialog 2, once it exists. A file's title tag stands for its title; this
   * family's info has no year, so that section stays hidden.
   */
  void setNowPlaying() {
    if (nowPlayingView == null) {
      return;
    }
    // For example, a file tagged Track 7 with title Intro shows Track 7. With an empty tag it
    // shows Intro, and with both empty it shows the no-title string.
    String title = nowPlayingTrack != null && nowPlayingTrack.length() > 0 ? nowPlayingTrack : nowPlayingTitle;
    ((TextView) nowPlayingView.findViewById(R.id.title_text)).setText(title != null && title.length() > 0
        ? title : getString(R.string.track_has_no_title));
    showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, nowPlayingArtist);
    showSection(R.id.album_heading, R.id.album_line, R.id.album_text, nowPlayingAlbum);
    showSection(R.id.year_heading, R.id.year_line, R.id.year_text, null);
    showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, nowPlayingComment);
    showSection(R.id.description_heading, R.id.description_line, R.id.description_text, nowPlayingDescription);
  }

  /**
   * A section's heading, line and text show only when it has text.
   */
  private void showSection(int headingId, int lineId, int textId, String text) {
    int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
    nowPlayingView.findViewById(headingId).setVisibility(visibility);
    nowPlayingView.findViewById(lineId).setVisibility(visibility);
    TextView textView = (TextView) nowPlayingView.findViewById(textId);
    textView.setText(text);
    textView.setVisibility(visibility);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio521224_activity_title);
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

  /**
   * A loaded or expanded list is taken from the manager; with none saved, the arrays are
   * expanded.
   */
  final class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A full-string match against NOT_LOADED; the other two actions fall through to taking the
      // list.
      if ((Audio521224_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
        expandPlaylist();
        return;
      }
      Playlist loaded = Audio521224_PlaylistManager.getLoadedPlaylist();
      // A null list from the manager leaves the current list and the adapter as they are.
      if (loaded != null) {
        playlist = loaded;
        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
      }
    }
  }
}
