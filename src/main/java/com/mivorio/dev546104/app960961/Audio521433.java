/*
 * Shows one audio playlist with a playback strip and drives a bound AudioService and
 * AudioCacheService from it. onCreate either builds the list straight from resource arrays or asks
 * Audio521433_PlaylistManager to load or expand it, and the manager's answers come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers the receivers,
 * and onStop undoes all of it; the connection callbacks reconcile this playlist with the service's
 * before CacheSyncTask realigns the per-track cache states. Row clicks, buttons, the options menu
 * and the context menu become intents started on the services, while AudioServiceReceiver turns
 * service broadcasts into seek bar, time, title and play/pause updates. Shuffle and repeat choices
 * persist in app-wide preferences, and track details are fetched asynchronously into a pair of
 * managed dialogs.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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
 * Rows report taps and context-menu requests through the PlaylistAdapter listener interfaces, and
 * the control-strip buttons all share the single onClick below, which dispatches on the view id.
 */
public class Audio521433 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	//region Static Data ==========================================================================

	private static boolean enabled = true;

	/**
	 * Static, so every instance shares one helper; it is consulted only by isParentReachable.
	 */
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

	/**
	 * Keys for the saved-instance Bundle. onSaveInstanceState writes each one and onCreate reads
	 * them back, so renaming a key silently drops that value across a rotation.
	 */
	private static final String LAST_BAD_TRACK_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	/**
	 * Ids passed to showDialog; onCreateDialog builds the dialog for each id and onPrepareDialog
	 * fills or starts work for it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";


	/**
	 * Keys in this activity's private preferences (getPreferences), written together by
	 * saveListPosition; restoreListPosition reads LIST_INDEX back to scroll the list.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String PLAYER_STATE = "playerState";

	/**
	 * Selected on the cache service as soon as it connects, before CacheSyncTask runs against it.
	 */
	private static final String FILENAME_CACHE = "audio_cache.dat";

	/**
	 * Names the file the playlist manager saves to and loads from; the same name goes into save,
	 * load and expand requests and into the load intent attached to a download.
	 */
	private static final String PLAYLIST_FILENAME = "Audio521433_playlist.json";

	/**
	 * Keys in the app-wide preferences from getAppPrefs; the stored values are enum names, read
	 * back with valueOf.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	//endregion

	//region Instance Data ========================================================================

	//region Permission Instance Data
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, carries a SET_AS_* code and the playlist row index across
	 * the write-settings screen and the storage permission prompt; -1 in either means nothing is
	 * pending, and each outcome resets both.
	 */
	private int pendingRequestArg = -1;
	//endregion

	//region Toolbar Instance Data
	private int accentColor = -536870913;
	/**
	 * applyColors, run at the end of onCreate, can replace both initial values; accentColor tints
	 * active controls and iconTint the inactive shuffle and repeat states.
	 */
	private int iconTint = -536870913;
	/**
	 * Set only from onToolbarSwatchReady, and only for a non-white swatch, which is also painted
	 * onto the control strip.
	 */
	private int toolbarColor;
	//endregion

	//region PlayerType Instance Data
	private PlayerType playerType = PlayerType.STREAM;
	//endregion

	//region Activity Lifecycle Instance Data
	private Toast toast = null;
	/**
	 * Set true when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	//endregion

	//region Service Lifecycle Instance Data
	private boolean serviceBinding = false;
	/**
	 * Every receiver here is registered with this local manager, so only broadcasts sent inside
	 * the app process reach them.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private AudioService audioService;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop. onStart binds only when
	 * both this and serviceBinding are false, which keeps repeated starts from stacking bindings.
	 */
	private boolean serviceBound = false;

	private AudioCacheService cacheService;
	private boolean cacheBound = false;
	private AudioCacheApi cacheHelper;
	//endregion

	//region Menu Instance Data
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Gate both the context-menu entries and their handlers; each starts true and nothing in this
	 * class changes them.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareAsAction = true;

	/**
	 * Holds the refresh menu item only while needRefreshAction is set; showRefreshItem and
	 * hideRefreshItem swap a progress view onto it.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
	 * honours it once the item is available, and it survives rotation through the Bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is true whenever the playlist
	 * comes from the manager (expandable) rather than straight from resources.
	 */
	private boolean needRefreshAction;
	//endregion

	//region Parameter Instance Data
	int defaultArtId = -1;
	//endregion

	//region Content Instance Data
	private CacheSyncTask cacheSyncTask;

	/**
	 * Lists the playlist rows through a PlaylistAdapter created on the first refreshList call;
	 * later calls only swap the adapter's playlist.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The activity's own list. When the service already holds a matching list, onServiceConnected
	 * replaces this with the service's instance so both sides share one object.
	 */
	private Playlist playlist;
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList starts playback at index 0;
	 * autoPlayTrack takes precedence over it in both places.
	 */
	boolean refreshPending = false;
	//endregion

	//region Track Info Instance Data
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose details are being fetched; non-null from the context-menu request until the fetch
	 * ends or is cancelled, and restored from the Bundle so a rotation restarts the fetch.
	 */
	AudioItem pendingTrack;
	/**
	 * The running fetch task; the progress dialog's cancel listener and onDestroy cancel it
	 * through this reference.
	 */
	LoadTask currentLoad;
	/**
	 * URL of the most recent live stream whose station fetch came back empty; volatile so a write
	 * made in the fetch callback is seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is open; the OK button and cancel clear it, and
	 * onSaveInstanceState only reads the scroll offset when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated once in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can
	 * reach the dialog's child views.
	 */
	private View trackInfoView;
	//endregion

	//region Playback Instance Data
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables execute on the main thread; the dialog
	 * callbacks post through it to touch views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Looked up again by updatePlaybackUi on every call and set to null in onStop; progressUpdater
	 * reads this field on each run, so nulling it ends the update chain.
	 */
	private SeekBar seekBar;

	//region playback controls
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	//endregion

	private String statusText;
	//endregion

	//region Intent Instance Data
	private int autoPlayTrack = -1;
	//endregion

	//endregion

	//region Service Attributes
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder binder) {
			// The binder carries a reference to the service; the null checks below cover get()
			// yielding nothing.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			//region Start blinking as needed
			if (audioService != null && isCurrentPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			//endregion

			//region Update playlist
			if (playlist != null && audioService != null) {
				final Playlist mediaList = audioService.getPlaylist();

				// A service with no tracks receives this list without auto-starting, so connecting
				// never begins playback by itself.
				if (mediaList == null || mediaList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

				} else {
					// When the service already holds a matching list, the activity adopts the
					// service's object and hands it to the adapter, so the rows reflect the
					// service's list; a non-matching service list is left alone and the two stay
					// separate.
					if (playlist.matches(mediaList)) {
						playlist = mediaList;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						//region Update list
						final PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(mediaList);
						}
						//endregion
					}
				}

				// A track requested through the launch intent wins over a pending refresh; both
				// are cleared here so refreshList does not start them a second time.
				if (autoPlayTrack >= 0) {
					playIndex(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playIndex(0);
					refreshPending = false;
				}
			}
			//endregion

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// The cache file has to be selected before CacheSyncTask reads item states;
			// mergeAndDelete is handed a second, class-specific cache file name.
			cacheService.selectFile(FILENAME_CACHE);
			cacheService.mergeAndDelete("Audio521433_cache.dat");
			// The rows' cache states are brought in line with the files and the playback.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio521433.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// onStop also clears cacheBound itself, because unbinding does not trigger
			// onServiceDisconnected.
			cacheBound = false;
			cacheHelper = null;
		}
	};
	//endregion

	//region Activity Lifecycle Methods

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Needed before onStart registers receivers and before any broadcast-driven work.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio521433_activity_title);

		// The control strip lives in a ViewStub; inflating with NO_ID keeps the stub's own id on
		// the inflated layout, so later lookups of the music_controls id reach the strip itself.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are found lazily, the same way updatePlayPauseButtons does it, so either
		// path can run first.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
		// which lets it skip a relayout on each change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; share text later uses it to name the app when no track
		// description is available.
		if (defaultArtId == -1) {
			defaultArtId = AdTypeResolver.getAdType(this);
		}

		boolean restoringTrackInfo = false;

		// Restores the track-info state; restoringTrackInfo becomes true when the info dialog was
		// open or a fetch was still pending, and that affects the age limit passed to loadPlaylist
		// below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_TRACK_HTML);
			pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrack != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

			// The restored title goes back into the view at once instead of waiting for the
			// service to connect.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}

		// AutoPlayTrack holds a row index to play once the service is connected; -1 means none.
		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// From here the playlist comes from one of three paths: a manager load, a direct build
		// from resources, or a load already running in the manager.
		refreshPending = false;
		// The manager is idle, so this instance decides how the list is obtained from the track
		// types and files arrays.
		if (!Audio521433_PlaylistManager.isLoading(this)) {
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Audio521433_track_types,
							R.array.Audio521433_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Example: a fresh start passes 1000*60*60*24 = 86,400,000 ms, the same value
				// onRestart uses; restoring an open or pending info dialog passes 0 instead.
				long maxAge = 0;
				if (!showingTrackInfo) {
					if (!restoringTrackInfo) {
						maxAge = 1000 * 60 * 60 * 24;
					}
				}

				loadPlaylist(maxAge);
			} else {
				// Non-expandable lists are built synchronously from the four resource arrays with
				// the current shuffle and repeat modes, and refreshList shows them at once without
				// any manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio521433/playlist_10";
				Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio521433_track_files, R.array.Audio521433_track_titles,
						R.array.Audio521433_track_descriptions, R.array.Audio521433_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();

				refreshList();
			}
		}else{
			// A load is already running in the manager, so its result arrives through
			// PlaylistManagerReceiver; a fresh start only needs to recompute the flags that a
			// restored Bundle would otherwise supply.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(
								this,
								R.array.Audio521433_track_types,
								R.array.Audio521433_track_files);

				needRefreshAction = playlistExpandable;

			}

			// Shows progress while the manager is expanding; if the menu does not exist yet,
			// showRefreshItem defers it through startProgressWhenReady.
			if (Audio521433_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//region Activate ads
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		//endregion

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// White is the sentinel that makes applyColors derive the accent from the toolbar theme's
		// text colour instead of using the value passed in.
		applyColors(Color.WHITE);
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor,
											  final int accentColor) {
		// A white swatch is ignored for the background but still goes to applyColors, which then
		// falls back to the theme colour.
		if (backgroundColor != Color.WHITE) {
			toolbarColor = backgroundColor;

			final LinearLayout controls =
					(LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(accentColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio521433_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled(
	)
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static themeHelper with the "material" key.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// requestCode is the SET_AS_* code handleStoragePermission passed to requestPermissions; a
		// cancelled request arrives with empty arrays and counts as denied.
		switch (requestCode) {
			case SET_AS_RINGTONE: { // If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SET_AS_NOTIFICATION: { // If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_AS_ALARM: { // If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared after every outcome, including codes handled by the superclass, so a later
		// request starts from a clean state.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system write-settings screen: if the permission is now granted and a
		// request is pending, the flow continues to the storage permission step; otherwise the
		// pending request is dropped.
		if (requestCode == REQ_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
					handleStoragePermission(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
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

		// Stores the scroll position and playback cursor while the views still hold current
		// values.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Only marks the flag; the object returned is whatever the superclass provides.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a fetch still in progress is saved; onCreate sees a non-null item and treats the
		// info dialog as being restored.
		if (pendingTrack != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
		}
		outState.putString(LAST_BAD_TRACK_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read only while the info dialog is open; otherwise no offset is
		// stored and onCreate reads its default of 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		//region Apply any playlist updates that may have occurred
		if (playlistExpandable) {
			AdManager.resume();
			// Picks up manager work finished while the activity was stopped: EXPANDED triggers
			// expandPlaylist again and SAVED triggers a load with the one-day limit; any other
			// status changes nothing.
			final PlaylistStatus status = Audio521433_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
		//endregion
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Read on every start, so a change to the player type preference takes effect the next
		// time the activity is shown.
		playerType = PodcastPreferences.getPlayerType(this);


		// Both services are bound together and unbound together in onStop; serviceBinding stays
		// true until onStop so a second onStart does not bind twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent reportIntent = new Intent("com.mivorio.dev546104.app960961.audio.action.START", null, this,
					AudioService.class);
			reportIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);


			bindService(reportIntent, serviceConnection,
					Context.BIND_AUTO_CREATE);
			// Binding only, without starting: the cache service lives only while a client such as
			// this one is bound.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, and onStop nulls
		// the field again, keeping registrations one per start/stop pair.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev546104.app960961.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev546104.app960961.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev546104.app960961.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev546104.app960961.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev546104.app960961.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev546104.app960961.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev546104.app960961.Audio521433.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev546104.app960961.Audio521433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev546104.app960961.Audio521433.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev546104.app960961.Audio521433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev546104.app960961.Audio521433.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Updates the controls from whichever service reference is currently held;
		// onServiceConnected calls it again once the binding completes.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is written back unless the manager is already saving it, so nothing stacks
		// a second save on a running one.
		if (playlistExpandable) {
			if (!Audio521433_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// Cancelling stops the background loop at its next isCancelled check.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceBinding covers a bind issued in onStart whose connection has not arrived yet;
		// unbindService is still needed to release it.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			unbindService(cacheConnection);
			cacheBound = false;
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these references makes setTrackTitle and updatePlaybackUi look the views up
		// again after the next start.
		titleView = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so a new menu does not start in the progress state.
		hideRefreshItem();
	}

	@Override
	protected void onPrepareDialog(int dialog, Dialog dialogView) {
		super.onPrepareDialog(dialog, dialogView);

		// Managed dialogs are prepared on every showDialog, so the info dialog is refilled from
		// the trackInfo fields each time it is shown.
		switch (dialog) {
			case DIALOG_TRACK_INFO:
				if ((showingTrackInfo) && (trackInfoView != null)) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or missing title shows the no-title string, so the title row is
						// never blank.
						textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each optional section (artist, album, year, station, description) follows
					// the same rule: the heading, the divider line and the text are shown together
					// only when the value is non-empty, and all three are hidden otherwise.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						//region Show artist
						if (artistView != null) {
							artistView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
						//endregion
					} else {
						//region Hide artist
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
						//endregion
					}

					View albumView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						//region Show album
						if (albumView != null) {
							albumView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
						//endregion
					} else {
						//region Hide album
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
						//endregion
					}
					View yearView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						//region Show year
						if (yearView != null) {
							yearView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
						//endregion
					} else {
						//region Hide year
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
						//endregion
					}
					View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {

						//region Show shoutcast info
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
						//endregion
					} else {
						//region Hide shoutcast info
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
						//endregion
					}
					View descriptionView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView =
							trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						//region Show description
						if (descriptionView != null) {
							descriptionView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the dialog has laid out the
							// new text; scrolling earlier would be clamped to the old content
							// height. The offset is only restored when a description is shown.
							final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
						//endregion
					} else {
						//region Hide description
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
						//endregion
					}
				}
				break;


			// Preparing the progress dialog is what starts the fetch, so every showDialog with a
			// pendingTrack begins a new task.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem pendingTrack2 = pendingTrack;
				if (pendingTrack2 != null) {
					// Live streams get station data from an HTML fetch; every other item goes to
					// an asset or remote metadata task.
					if (pendingTrack2.type.isLiveStream()) {
						final String fromUri = pendingTrack2.uri;
						// A stream URL whose last station fetch returned empty() is not fetched
						// again. Its info is shown straight away with ShoutcastInfo.empty(), which
						// fillTrackInfo treats as having no station data.
						if (isNewBadUrl(fromUri)) {
							pendingTrack = pendingTrack2;
							HtmlFetchTask task =
									new HtmlFetchTask(new HtmlFetchTask.LoadListener() {
										@Override
										public void onLoaded(final ShoutcastInfo shoutcastInfo) {
											// lastBadHtml only remembers the most recent failing
											// URL. A different failure replaces it, so alternating
											// between two bad URLs fetches each time.
											if (shoutcastInfo == ShoutcastInfo.empty()) {
												lastBadHtml = fromUri;
											}
											showTrackInfo(pendingTrack2, shoutcastInfo);
										}
									});
							currentLoad = task;
							task.execute(new String[]{fromUri});
						} else {
							showTrackInfo(pendingTrack2, ShoutcastInfo.empty());
						}
					} else {
						pendingTrack = pendingTrack2;
						final TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								currentLoad = null;
								pendingTrack = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);

								trackInfoShoutcast = "";
								trackInfoTitle = ((info != null) && (info.title != null) && (info.title.length() > 0)) ? info.title : pendingTrack2.title;
								trackInfoArtist = (info != null) ? info.artist : null;
								trackInfoAlbum = (info != null) ? info.album : null;
								trackInfoYear = (info != null) ? info.year : null;
								trackInfoDescription = pendingTrack2.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						};

						// Asset tracks are opened from the APK; the playlist's folder is prefixed
						// when set, e.g. folder "music" and uri "a.mp3" give "music/a.mp3".
						if (pendingTrack2.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							currentLoad = task;
							try {
								String assetUri = pendingTrack2.uri;
								// An empty folder string counts as no folder, so the asset URI is
								// used as it stands.
								final String list = playlist.folder;
								if ((list != null) &&
										!("".equals(list))) {
									assetUri = list + "/" + assetUri;
								}
								final AssetFileDescriptor fileDescriptor = getAssets().openFd(assetUri);
								task.execute(new AssetFileDescriptor[] {fileDescriptor});
							} catch (IOException e) {
								e.printStackTrace();
								currentLoad = null;
								pendingTrack = null;
								// On a failed open the dialog swap is posted to run after the
								// current prepare call returns, and the info dialog opens showing
								// only the item's own title and description.
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											fillTrackInfo(pendingTrack2, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						} else {
							// Items that are neither live streams nor assets are looked up by URI
							// through RemoteInfoTask, which reports back through the same
							// listener.
							RemoteInfoTask task = new RemoteInfoTask(listener);

							currentLoad = task;

							task.execute(new String[] {pendingTrack2.uri});
						}
					}
				} else {
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed on the next main-loop turn.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}


	@Override
	protected Dialog onCreateDialog(int dialog)
	{
		Dialog dialogView;

		switch (dialog) {
			case DIALOG_TRACK_INFO:
				// Inflated with a null parent because the AlertDialog supplies its own container
				// through setView.
				trackInfoView = LayoutInflater.from(this).
						inflate(R.layout.audio_track_info, null);

				dialogView = new android.support.v7.app.AlertDialog.Builder(this).
						setCancelable(true).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;


			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialogView = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling only stops a running fetch; with no currentLoad the dialog simply
				// closes through the normal cancel.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (currentLoad != null) {
							currentLoad.cancel(true);
							currentLoad = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				break;

			default:
				dialogView = super.onCreateDialog(dialog);
				break;
		}

		return dialogView;
	}


	@Override
	public void onDestroy()
	{
		// A fetch still running would otherwise call back into a destroyed activity.
		if (currentLoad != null) {
			currentLoad.cancel(true);
			currentLoad = null;
		}
		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareAsAction the share entry moves into the toolbar with its own icon; without it
		// the entry is removed entirely.
		if (shareAsAction) {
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

		// The refresh item exists only for manager-backed lists; a progress request made before
		// the menu was built is honoured here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		MenuItem submenu = menu.findItem(R.id.shuffle_mode);
		if (submenu != null) {
			SubMenu sub = submenu.getSubMenu();
			if (sub != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				final int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem submenuItem = sub.findItem(itemId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu sub = repeatMenu.getSubMenu();
			if (sub != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();

				// Starts at the "off" entry so any mode besides ONE_TRACK and ALL_TRACKS checks
				// "off".
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem submenuItem = sub.findItem(itemId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean consumed = false;
		int itemId = item.getItemId();

		switch (itemId) {
			// The list position is saved first because expanding replaces the list and refreshList
			// restores that saved position afterwards.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			// The shuffle entries leave consumed false, so super.onOptionsItemSelected also runs
			// for them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat entries are only applied and consumed while a playlist exists;
				// otherwise the selection passes on to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.share: {
				String title = "";
				final AudioService audioServiceRef = audioService;

				// Share text, first choice: the service's now-playing title, unless it is the
				// no-track string, followed by the URI when the current item is remote.
				if ((audioServiceRef != null) && audioServiceRef.hasTrack()) {
					final String nowPlaying = audioServiceRef.getCurrentTitle();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currentItem = audioServiceRef.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					//region Get current track info from playlist
					final AudioItem currentItem = playlist.getCurrentItem();
					title = describeItem(currentItem);
					//endregion
				}
				// Last resort names the app, so the shared text is never empty.
				if (title.length() == 0) {
					title = getString(R.string.listening_to, AdTypeResolver.getAppName(this, defaultArtId));
				}

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);

				startActivity(shareIntent);
				consumed = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				consumed = true;
				break;
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	//endregion

	//region Listener Methods

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position < 0) {
			return;
		}
		playIndex(position);

		// analytics values are computed but not reported
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {

		// The row position is stored as each entry's item id and the group id encodes the action;
		// onContextItemSelected decodes both, e.g. group 6 with item id 4 means track info for row
		// 4.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);

			//region Create menu and add items
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);

				// The info entry is only offered when the row has an item to describe.
				contextMenu.add(
						6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled) {
				// The ringtone entry needs a telephony-capable device, as judged by
				// hasPhoneService.
				if (hasPhoneService()) {
					contextMenu.add(
							1, position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationMenuEnabled) {
				contextMenu.add(
						2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				contextMenu.add(
						3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				contextMenu.add(
						4, position, 0,
						R.string.audio_context_menu_share);
			}
			//endregion
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		boolean consumed = false;

		// An item id of -1 carries no row, so the superclass handles it.
		if (itemId != -1) {
			final int groupId = item.getGroupId();

			switch (groupId) {
				// Sound entries first need write-settings access and then storage permission;
				// either step can pause the flow in a system screen, with pendingRequestCode and
				// pendingRequestArg carrying it through.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(SET_AS_RINGTONE, itemId);
						} else {
							requestWriteSettings(SET_AS_RINGTONE, itemId);
						}
					}
					break;

				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(SET_AS_NOTIFICATION, itemId);
						} else {
							requestWriteSettings(SET_AS_NOTIFICATION, itemId);
						}
					}
					break;

				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(SET_AS_ALARM, itemId);
						} else {
							requestWriteSettings(SET_AS_ALARM, itemId);
						}
					}
					break;
				// Shares the chosen row's description rather than the service's now-playing text.
				case 4: {
					if (shareMenuEnabled) {
						Intent intent = null;

						if (playlist != null) {
							//region Get current track info from playlist
							final AudioItem currentItem = playlist.getItem(itemId);
							if (currentItem != null) {
								//region Create description and intent for sharing
								String description = describeItem(currentItem);
								if (description.length() == 0) {
									description = getString(R.string.listening_to, AdTypeResolver.getAppName(this, defaultArtId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);

								//endregion
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
							//endregion
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				default:
					boolean recordEvent = false;

					switch (groupId) {
						// Groups 16 and 17 act only when the service holds this list and the row
						// is its current track, so pausing or stopping from another row does
						// nothing.
						case 16:
							if (audioService != null) {
								if ((playlist != null) &&
										playlist.matches(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(itemId)) {
									audioService.startIndex = 0;
									audioService.setAutoStart(false);

									final Intent playIntent =
											new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(playIntent);
								}
							}
							break;
						case 17:
							if (audioService != null) {
								if ((playlist != null) &&
										playlist.matches(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(itemId)) {
									audioService.startIndex = 0;
									audioService.setAutoStart(false);

									final Intent playIntent =
											new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(playIntent);
								}
							}
							break;
						// Groups 14 and 15 both play the row, and only these and the successful
						// download below set recordEvent.
						case 14:
						case 15:
							playIndex(itemId);

							recordEvent = true;
							break;
						// Opens the progress dialog; preparing it starts the fetch for
						// pendingTrack.
						case 6:
							if (playlist != null) {
								//region Get current track info from playlist
								final AudioItem currentItem = playlist.getItem(itemId);
								if (currentItem != null) {
									pendingTrack = currentItem;
									showDialog(DIALOG_GETTING_TRACK_INFO);
								}
								//endregion
							}
							break;

						// Download and play: only downloadable, non-live items qualify. The PLAY
						// intent for the service is built first and travels with the download
						// request.
						case 11:
							if (playlist != null) {
								final AudioItem currentItem = playlist.getItem(itemId);
								if ((currentItem != null) &&
										currentItem.isDownloadable() &&
										!currentItem.type.isLiveStream()) {
									// A fresh request code keeps this PendingIntent from matching
									// an earlier one, since extras are not part of PendingIntent
									// identity and a match would reuse the older extras.
									final int requestCode = IdGenerator.nextId();

									final Playlist playlist2 = playlist;
									final String assetName = currentItem.title;
									final Intent downloadIntent =
											new Intent("com.mivorio.dev546104.app960961.audio.action.PLAY", null, this, AudioService.class);
									downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", itemId);
									downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);

									if (playlist2 != null) {
										downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_ID", playlist2.id);
									}
									downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_MANAGER_PREFIX", Audio521433_PlaylistManager.getActionPrefix());

									if ((assetName != null) && !assetName.isEmpty()) {
										downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.TITLE", assetName);
									}

									// A load intent for the saved playlist file rides along as its
									// own PendingIntent, again with a fresh request code.
									final Intent loadPlaylistIntent =
											Audio521433_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
									downloadIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(
													this,
													IdGenerator.nextId(),
													loadPlaylistIntent,
													0x0000));

									final PendingIntent downloadPendingIntent =
											PendingIntent.getService(this, requestCode, downloadIntent, 0x0000);
									// The bound cache service is called directly; when it is not
									// bound, a DOWNLOAD intent with AUTOPLAY carries the same
									// PendingIntent instead.
									if (downloadPendingIntent != null) {
										if (cacheService != null) {
											cacheService.download(
													currentItem.uri,
													false,
													true,
													downloadPendingIntent);
										} else {
											final Intent cacheIntent =
													new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											cacheIntent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", currentItem.uri);
											cacheIntent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY", true);
											cacheIntent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY_INTENT", downloadPendingIntent);
											startService(cacheIntent);
										}
										recordEvent = true;
									} else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
							}
							break;

						// Download only: no play intent, and AUTOPLAY false on the fallback
						// intent.
						case 12:
							if (playlist != null) {
								final AudioItem currentItem = playlist.getItem(itemId);
								if ((currentItem != null) &&
										currentItem.isDownloadable() &&
										!currentItem.type.isLiveStream()) {
									if (cacheService == null) {
										final Intent cacheIntent =
												new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", currentItem.uri);
										cacheIntent.putExtra("com.mivorio.dev546104.app960961.extra.AUTOPLAY", false);
										startService(cacheIntent);
									} else {
										cacheService.downloadFile(currentItem.uri);
									}
								}
							}
							break;

						// Cancelling needs the bound cache service; there is no intent fallback
						// for it.
						case 13:
							if ((playlist != null) && (cacheService != null)) {
								final AudioItem currentItem = playlist.getItem(itemId);
								if (currentItem != null) {
									cacheService.cancelDownload(currentItem.uri);
								}
							}
							break;

						// Resets the saved progress of a row. For the service's current track it
						// also seeks to 0. With no service bound, nothing changes.
						case 18:
							if (playlist != null) {
								boolean needUpdate = false;

								if (audioService != null) {
									if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
										audioService.startIndex = 0;
										audioService.setAutoStart(false);

										audioService.seekTo(0);

										if (cacheService != null) {
											cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
										}

										needUpdate = true;
									} else if (cacheService != null) {
										cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
										needUpdate = true;
									}
								}

								if (needUpdate) {
									final RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							}
							break;

						// Deletes the cached copy, directly through the bound service or through a
						// DELETE intent when it is not bound.
						case 19: {
							if (playlist != null) {
								final AudioItem currentItem = playlist.getItem(itemId);
								if (currentItem != null) {
									if (cacheService == null) {
										final Intent cacheIntent =
												new Intent("com.mivorio.dev546104.app960961.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.mivorio.dev546104.app960961.extra.FROM_URI", currentItem.uri);
										startService(cacheIntent);
									} else {
										cacheService.deleteCachedFile(currentItem.uri);
									}
								}
							}
							break;
						}
						default:
							return super.onContextItemSelected(item);
					}

					if (recordEvent) {
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

			}

			// Reached for every group handled here, so the menu event is reported as consumed
			// whether or not any work was done.
			consumed = true;
		} else {
			return super.onContextItemSelected(item);
		}

		return consumed;
	}

	@Override
	public void onClick(final View view)
	{
		if (view == null) {
			return;
		}

		switch (view.getId()) {
			// Play hands the service this list and starts it at the list's current index, or at 0
			// when there is no list.
			case R.id.play:
				if (audioService != null) {
					Intent launchIntent;
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					launchIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					launchIntent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", index);
					launchIntent.putExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);

					startService(launchIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					final Intent playIntent =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					final Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				break;

			// When the service holds this list, prev and next become service actions; otherwise
			// only this list's own cursor moves and the rows redraw, with no playback started.
			case R.id.prev:
				if (isCurrentPlaylist()) {
					final Intent playIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(playIntent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isCurrentPlaylist()) {
					final Intent playIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(playIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			// Toggles between SEQUENTIAL and SHUFFLE and confirms the new state with a toast.
			case R.id.indicator_shuffle: {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			// Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
			// confirming each step with a toast.
			case R.id.indicator_repeat:
				final Playlist.RepeatMode repeatMode = getRepeatMode();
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
					default:
						break;
				}
				break;
		}
	}
	//endregion

	//region Private Methods

	private void savePlaylist() {
		// The list travels to the manager through its static current-playlist slot, not through
		// the intent; only the file name rides on the intent.
		final Intent saveIntent =
				new Intent("com.mivorio.dev546104.app960961.Audio521433.PlaylistManager.action.SAVE", null, this, Audio521433_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio521433_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(final Playlist newList) {
		// Nothing happens without a bound service or a new list. When the service holds no list,
		// the new one is handed over without copying any state.
		if ((audioService != null) && (newList != null)) {
			final Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				Playlist.checkConsistency();
				// A service list equal to the activity's old one needs no index search; a service
				// list that fails to match the new list is left in place unchanged.
				if (!currentList.isEqualTo((Object) playlist)) {
					if (!currentList.matches(newList)) {
						return;
					}
					// Example: the service list's index 2 holds the item being played, so the new
					// list is set to 2. If that slot holds another item, or is -1, the new list is
					// searched for the item and then for its URI.
					int index = currentList.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1) {
								index = newList.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index still -1 after both searches fails this check, so the new list
					// keeps its own current index.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new list whenever the service
				// had a list, before the list is handed over.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	//region Permission Methods
	final private int SET_AS_RINGTONE = 1;
	final private int SET_AS_NOTIFICATION = 2;
	final private int SET_AS_ALARM = 3;

	/**
	 * Identifies the return from the system write-settings screen in onActivityResult.
	 */
	private static final int REQ_CODE_WRITE_SETTINGS = 50;

	private boolean canWriteSettings() {
		boolean permittedToWrite = false;

		// Before API 23 there is no runtime write-settings check, so permission is assumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permittedToWrite =
					Settings.System.canWrite(this);
		} else {
			permittedToWrite = true;
		}

		return permittedToWrite;
	}

	private boolean hasPhoneService() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
		// as none.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isStorageMounted() {
		// Setting a sound needs mounted external storage; setAsSound checks this first.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void requestWriteSettings(int requestCode, int index) {
		// Stored before the dialog so onActivityResult can resume the same request after the
		// settings screen.
		pendingRequestCode = requestCode;
		pendingRequestArg = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// OK opens the system screen for this package with
							// REQ_CODE_WRITE_SETTINGS; any other button, or dismissing the dialog,
							// clears the pending request.
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev546104.app960961"));
								startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
							}

							default: {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
	}

	private void handleStoragePermission(int requestCode, final int index) {
		// Stored first because both the rationale dialog and onRequestPermissionsResult read the
		// pending values.
		pendingRequestCode = requestCode;
		pendingRequestArg = index;

		// Three outcomes: already granted runs setAsSound now; a needed rationale shows a dialog
		// before asking; otherwise permission is requested directly and the answer comes to
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
				PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				// Explain to the user why the permission is needed before asking again
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio521433.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRequestCode);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE: {
										pendingRequestCode = -1;
										pendingRequestArg = -1;
										break;
									}

									default: {
										pendingRequestCode = -1;
										pendingRequestArg = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
							}
						});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				// Only the three SET_AS codes set a sound; any other code just clears the pending
				// state.
				case SET_AS_RINGTONE: {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case SET_AS_NOTIFICATION: {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case SET_AS_ALARM: {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	private String getSoundTypeName(int type) {
		int resourceId;
		// Only ringtone, notification and alarm have names; any other type throws
		// IllegalArgumentException.
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}

	private void setAsSound(int contextMenuItemIndex, int type) {
		// Checks run in order (storage, playlist, valid row, not a live stream, phone service for
		// ringtones), and the first failure shows a toast and stops.
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		final AudioItem item = playlist.isValidIndex(contextMenuItemIndex) ? playlist.getItem(contextMenuItemIndex) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Notification and alarm sounds are still allowed on devices without phone service.
		if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The item, the playlist folder and the sound type go to SetRingtoneService, whose results
		// come back to SetRingtoneReceiver.
		final Intent settingRingtone = new Intent(this, SetRingtoneService.class);
		settingRingtone.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.AUDIO_ITEM", item);
		settingRingtone.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		settingRingtone.putExtra("com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_TYPE", type);
		startService(settingRingtone);
	}

	//endregion

	//region UI and Utility Methods
	//region Refresh List
	private void showRefreshItem() {
		// With the menu item present, progress shows at once and the deferred flag is cleared;
		// without it, the flag stays set for onCreateOptionsMenu.
		boolean localStart = true;

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			localStart = false;
		}

		startProgressWhenReady = localStart;
	}

	private void hideRefreshItem() {
		// Also clears the deferred flag so a menu built later does not show progress.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		startProgressWhenReady = false;
	}
	//endregion

	private boolean isCurrentPlaylist() {
		// Most controls use this to decide whether the service is playing this list or some other
		// one.
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	boolean isCachedFilePresent(final String fileName) {
		// Null or empty names count as absent; CacheSyncTask calls this from its background
		// thread.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
				new File(cacheService.getItemPath(fileName)).exists();
	}

	private void updatePlaybackUi() {
		// Looked up on each call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is enabled only while the service holds this list; otherwise the strip
			// shows a stopped state.
			if ((audioService != null) && isCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service title replaces the shown one when the title view was dropped, no
					// title was set, or the no-track text is showing, so a message such as an
					// error title stays in place otherwise.
					if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					int pos = audioService.getCurrentPosition();
					// A position or duration of -1 shows 0:00 instead of formatting -1.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// Progress updates start only when playback is active; progressUpdater keeps
					// rescheduling itself while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call; only user drags seek, and only while the
				// service holds this list, though the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress,
												  boolean fromUser) {
						if (fromUser && (audioService != null)) {
							//region Seek if is most current service
							if (isCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							//endregion

							//region Show new time
							setCurrentTime(TimeFormatter.
									format(progress));
							//endregion
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Not-current state: controls reset, the title shows no-track, blinking stops, and
				// the rows redraw to clear any highlight.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				//region Show not playing
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showCurrentTime();
				//endregion

				//region Clear list highlight
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				//endregion
			}
		}
	}

	private void updatePlayPauseButtons(final boolean playing) {
			// Exactly one of play and pause is visible; pause shows only when playing and the
			// service holds this list.
			final boolean showPause = playing && isCurrentPlaylist();

			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) {
				if (showPause) {
					playButton.setVisibility(View.GONE);
				} else {
					playButton.setVisibility(View.VISIBLE);
				}
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * Reads seekBar on each run, so once onStop nulls it the chain ends; otherwise it reposts
	 * itself every 1000 ms while the service is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				SeekBar localSeekBar =
						seekBar;
				if (localSeekBar != null) {
					//region Update progress
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						localSeekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						localSeekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					// Stopping here when playback pauses or stops is what ends the update loop.
					if (audioService.isPlaying()) {
						localSeekBar.postDelayed(progressUpdater,
								1000);
					}
					//endregion
				}
			}
		}
	};

	private void showCurrentTime() {
		// Stops blinking and leaves the current time visible; nothing happens until the time view
		// has been found.
		if (blinkTimer != null) {

			TextView localTextView = currentTimeView;
			if (localTextView != null) {
				blinkTimer.stop();
				localTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Each tick flips the current-time view between visible and invisible; it is started when
	 * playback is paused and stopped by showCurrentTime.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {
				public void run() {
					TextView localTextView =
							currentTimeView;
					if (localTextView != null) {
						localTextView.setVisibility(blinkVisible ?
								View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});

	private static String getEventName() {

		// Example: "Audio" lower-cased gives "audio", and appending "_event" returns
		// "audio_event".
		String result = "Audio".toLowerCase() + "_event";

		return result;
	}

	void expandPlaylist() {
		// The manager receives an expander with name and modes through its static slot, but the
		// track arrays only as resource ids on the intent; the result returns as
		// PLAYLIST_EXPANDED.
		final Intent expandIntent =
				new Intent("com.mivorio.dev546104.app960961.Audio521433.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio521433_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio521433/playlist_10";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio521433_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521433_track_files);
		expandIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521433_track_titles);
		expandIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521433_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521433_track_types);
		expandIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Asks the manager to save after expanding, which is why the EXPANDED handler does not
		// call savePlaylist itself.
		expandIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);


		startService(expandIntent);

		// Progress shows until PLAYLIST_EXPANDED or an expansion error arrives.
		showRefreshItem();
	}

	protected void refreshList() {
		// refreshList can run before the list view exists; it then does nothing.
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once with this activity as its click and context-menu listener;
		// later calls only swap the list.
		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter =
					new PlaylistAdapter(this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio521433);
			recyclerView.setAdapter(adapter);
		} else {
			final PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				final Playlist currentPlaylist = playlist;
				adapter.setPlaylist(currentPlaylist);
			}
		}
		// Scrolls to the position saveListPosition stored, or to 0.
		restoreListPosition();

		if (playlist != null) {
			if (audioService != null) {
				// Playback starts only if the service is stopped, or paused on a different list.
				// Example: the service is paused on another playlist and autoPlayTrack is 2, so
				// row 2 plays; if the service is playing, the request is dropped.
				if (autoPlayTrack >= 0) {
					final Playlist mediaList = audioService.getPlaylist();
					boolean canResumePlaying = audioService.isPaused() && !playlist.matches(mediaList);
					boolean canStartPlaying = audioService.isStopped();

					if (canStartPlaying || canResumePlaying) {
						playIndex(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (refreshPending) {
					final Playlist mediaList = audioService.getPlaylist();
					boolean canResumePlaying = audioService.isPaused() && !playlist.matches(mediaList);
					boolean canStartPlaying = audioService.isStopped();

					if (canStartPlaying || canResumePlaying) {
						playIndex(0);
					}
				} else {
					return;
				}
				refreshPending = false;
			}
		}
	}

	private void playIndex(int index) {
		// The list's cursor moves even when playback cannot start, so the row still appears
		// selected.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter lookup acts as the range check: playback starts only for a row the adapter
		// can return, and only with a service reference.
		AudioItem colorItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

		if ((colorItem != null) && (audioService != null)) {
			final Intent launchIntent;

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			launchIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			launchIntent.putExtra("com.mivorio.dev546104.app960961.extra.TRACK_INDEX", index);
			startService(launchIntent);

			// Forces setTrackTitle to look the view up again.
			titleView = null;

			// If the service is not bound yet, the same PLAY intent is used to bind, and
			// onServiceConnected then refreshes the UI.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(launchIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private String describeItem(final AudioItem item) {
		// Example: title "Song", album "A", year "1999" and no artist give "Song (A, 1999)"; a
		// remote item then gets a space and its URI. Without a title, only the URI is used.
		String result = "";

		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				final boolean gotAlbum = (album != null) && (album.length() > 0);
				final boolean gotArtist = (artist != null) && (artist.length() > 0);
				final boolean gotYear = (year != null) && (year.length() > 0);

				// The bracket lists album, artist and year in that order, joined by ", ", and only
				// the values present.
				if (gotAlbum || gotArtist || gotYear) {
					//region Add album, artist, year info
					String metadata = title + " (";
					if (gotAlbum) {
						metadata += album;
						if (gotArtist) {
							metadata += ", " + artist;
						}
						if (gotYear) {
							metadata += ", " + year;
						}
					} else if (gotArtist) {
						metadata += artist;
						if (gotYear) {
							metadata += ", " + year;
						}
					} else if (gotYear) {
						metadata += year;
					}
					metadata += ")";
					title = metadata;
					//endregion
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				result = title;
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					result = item.uri;
				}
			}
		}

		// The result is passed through the listening_to format unconditionally, even when it is
		// still the empty string.
		result = getString(R.string.listening_to, result);

		return result;
	}

	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener listener,
								   final DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the which argument; the back
		// key goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, listener).
				setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener).
				create().show();
	}

	private void fillTrackInfo(final AudioItem pendingItem,
							   final ShoutcastInfo shoutcastInfo) {
		// Stays empty when no station data is given, which hides the station section in the
		// dialog.
		String stationMetadata = "";
		if ((shoutcastInfo != null) &&
				(shoutcastInfo != ShoutcastInfo.empty())) {

			final String eol = System.getProperty("line.separator");

			// Example: item title "Radio X" with song "Tune" gives "Radio X", a blank line, then
			// "Tune".
			if (shoutcastInfo.getSongTitle().length() > 0) {
				trackInfoTitle = pendingItem.title + eol + eol + shoutcastInfo.getSongTitle();
			} else {
				trackInfoTitle = pendingItem.title;
			}

			// Any nonzero status counts as online.
			stationMetadata =
					getString(shoutcastInfo.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline);
			stationMetadata += eol;

			stationMetadata += getString(R.string.metadata_current_listeners,
					Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners));
			stationMetadata += eol;

			stationMetadata += getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners));
			stationMetadata += eol;
			stationMetadata += getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners));
			stationMetadata += eol;
			stationMetadata += getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
		} else {
			trackInfoTitle = pendingItem.title;
		}
		trackInfoShoutcast = stationMetadata;
		// Artist, album and year are blanked so their sections hide; these fetches only supply
		// station data.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = pendingItem.description;
	}

	void showTrackInfo(final AudioItem pendingItem,
							   final ShoutcastInfo shoutcastInfo) {
		// Cleared at once so a cancel arriving now finds no task to cancel.
		currentLoad = null;
		pendingTrack = null;

		if (handler != null) {
			// Dialog and field work is posted to the main thread because the fetch callback can
			// arrive while another dialog call is still in progress.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(pendingItem, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadUrl(pendingItem.uri);
				}
			});
		}
	}

	/**
	 * The track-info callbacks ($17, $18) close a request through these three: the progress
	 * dialog goes, the info dialog opens at its top, and the finished fetch no longer answers a
	 * cancel.
	 */
	void hideTrackInfoProgressBar() {
		removeDialog(DIALOG_GETTING_TRACK_INFO);
	}

	void createTrackInfoLayout() {
		trackInfoScrollY = 0;
	}

	void resetTrackInfoCancellationListener() {
		currentLoad = null;
		pendingTrack = null;
	}

	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
		// Only SHUFFLE reorders this list; switching to SEQUENTIAL just records the mode.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service's list gets the same mode but is shuffled only when its order differs from
		// this list's, so a shared list shuffled just above is not shuffled a second time.
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// commit writes synchronously, so the mode is stored before the toast is shown.
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		// SEQUENTIAL restores the plain icon with the inactive tint; SHUFFLE keeps the icon and
		// uses the accent colour.
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconTint;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	//region Color Scheme
	private void applyColors(final int selectedTextColor) {

		// White means "use the theme": the accent is the text colour of a context themed with
		// toolbar_theme, and a theme attribute of 0 leaves the accent as it was.
		if (selectedTextColor == Color.WHITE) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = selectedTextColor;
		}
		// The inactive tint starts equal to the accent and is recomputed from the toolbar theme
		// when that attribute resolves.
		iconTint = accentColor;

		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
		}

		// Play, pause, prev, next and both time labels take the accent colour; shuffle and repeat
		// take the inactive tint until their icons are updated.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		playView = (ImageView) findViewById(R.id.pause);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		ImageView authView = (ImageView) findViewById(R.id.prev);
		if (authView != null) {
			authView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		authView = (ImageView) findViewById(R.id.next);
		if (authView != null) {
			authView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView modeView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (modeView != null) {
			modeView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		modeView = (ImageView) findViewById(R.id.indicator_repeat);
		if (modeView != null) {
			modeView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}
	//endregion

	private void setTrackTitle(String title) {
		// statusText mirrors the last title set; it is saved in the Bundle and compared with the
		// no-track string by the receivers.
		statusText = title;
		if (titleView == null) {
			titleView = ((TextView) findViewById(R.id.track_title));
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
		// The mode goes to the service, this list and the saved preference, so all three agree.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		// OFF uses the plain icon with the inactive tint; ONE_TRACK switches to the repeat-one
		// icon; ALL_TRACKS uses the plain icon with the accent colour.
		ImageView modeView = (ImageView)findViewById(R.id.indicator_repeat);
		if (modeView != null) {
			int color;
			switch (mode) {
				case OFF:
					modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconTint;
					break;
				case ONE_TRACK:
					modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					modeView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					modeView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			modeView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(final String message) {
		// One Toast is reused, so rapid toggles replace its text instead of queueing several
		// toasts.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setCurrentTime(final String time) {
		// Lazy lookup; the field survives onStop because only titleView and seekBar are dropped
		// there.
		if (currentTimeView == null) {
			currentTimeView =
					(TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	//endregion

	private void restoreListPosition() {
		// A missing entry scrolls to the top.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		// Nothing is saved before the layout manager exists; a first fully visible position of -1
		// (no row fully shown) is stored as 0.
		if (layoutManager != null) {
			final int firstPosition =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			final int visiblePosition = (firstPosition != -1) ? firstPosition : 0;

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, visiblePosition);

					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void loadPlaylist(final long millisecs) {

		// The reply comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
		// receiver expand the list instead.
		final Intent expandIntent =
				new Intent("com.mivorio.dev546104.app960961.Audio521433.PlaylistManager.action.LOAD", null, this, Audio521433_PlaylistManager.class);
		expandIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
		startService(expandIntent);
	}

	private boolean isNewBadUrl(String url) {
		// A null URL returns false, so it is never fetched; e.g. with lastBadHtml "u1", "u1"
		// returns false and "u2" returns true.
		return (url != null) && !url.equals(lastBadHtml);
	}

	private SharedPreferences getAppPrefs() {
		// Shared across activities by name, unlike the activity-private preferences used for the
		// list position.
		return getSharedPreferences("com.mivorio.dev546104.app960961.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		// Because the lookup supplies a default name, the result is null only when no preferences
		// object is returned; an unknown stored name makes valueOf throw.
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			String name =
					prefs.getString(
							PLAYLIST_MODE,
							Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(name);
		}

		return result;
	}

	Playlist.RepeatMode getRepeatMode() {
		// The saved preference comes first; the playlist, then the service, then OFF are used only
		// when nothing could be read.
		Playlist.RepeatMode result = readSavedRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode, ending in SEQUENTIAL.
		Playlist.ShuffleMode result = readSavedShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	private Playlist.RepeatMode readSavedRepeatMode() {
		// Defaults to OFF when nothing is stored.
		Playlist.RepeatMode result = null;

		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			String name =
					prefs.getString(
							REPEAT_MODE,
							Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(name);
		}

		return result;
	}

	//endregion

	//region Inner Classes

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!"com.mivorio.dev546104.app960961.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev546104.app960961.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Load and expand replies carry no playlist; the new list is read from the manager's
			// static current-playlist slot.
			final String action = intent.getAction();

			if ("com.mivorio.dev546104.app960961.Audio521433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced: the service is taken as following this
				// activity when it has no list or its list matches the old one.
				final boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist newPlaylist = Audio521433_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list is saved back, so the current modes and index are written to
					// the file.
					savePlaylist();

					//region Update playlist
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					if (audioService != null) {
						if (isCurrentPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
					//endregion
				}
			} else if ("com.mivorio.dev546104.app960961.Audio521433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so the list is built fresh through the manager.
				expandPlaylist();
			} else if ("com.mivorio.dev546104.app960961.Audio521433.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the load branch except the save, since the expand request already
				// asked the manager to save.
				final boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist newPlaylist = Audio521433_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					//region Update playlist
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					//endregion
				}

				// Progress is hidden even when no list came back.
				hideRefreshItem();

			} else if (!"com.mivorio.dev546104.app960961.Audio521433.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev546104.app960961.Audio521433.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus; only ERROR_EXPANDING changes the UI,
				// and an unknown name makes valueOf throw.
				final String statusMessage =
						intent.getStringExtra("com.mivorio.dev546104.app960961.PlaylistManager.extra.STATUS");
				if (statusMessage != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts from a service playing some other list are ignored entirely.
			final String action = intent.getAction();

			if (!isCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev546104.app960961.broadcast.STATE_CHANGED".equals(action)) {
				final String stateStr =
						intent.getStringExtra("com.mivorio.dev546104.app960961.extra.STATE");

				intent.getIntExtra("com.mivorio.dev546104.app960961.extra.PLAYER_TYPE", 0);

				// The state extra holds a PlaybackState name and is converted with valueOf.
				final AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateStr);

				switch (state) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						showCurrentTime();

						// On stop, a real track title is cleared to an empty string, while the
						// no-track text stays.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}

						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						showCurrentTime();
						break;
					// Paused keeps the position shown and starts blinking the current time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// While preparing, the pause button shows early and the position resets to
					// 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						showCurrentTime();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
				}

				// Rows redraw after every state change so per-row playback indicators follow the
				// service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev546104.app960961.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					final int pos =
							intent.getIntExtra("com.mivorio.dev546104.app960961.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev546104.app960961.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				final String text =
						intent.getStringExtra("com.mivorio.dev546104.app960961.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string; while the service is stopped, new text
				// replaces only the no-track text and otherwise clears the title.
				if ((text == null) || (text.length() == 0)) {
					setTrackTitle(getString(R.string.no_track));
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (statusText.equals(getString(R.string.no_track))) {
									setTrackTitle(text);
								} else {
									setTrackTitle("");
								}
							} else {
								setTrackTitle(text);
							}
						} else {
							setTrackTitle(text);
						}
					} else {
						setTrackTitle(text);
					}
				}
			} else if (!"com.mivorio.dev546104.app960961.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev546104.app960961.broadcast.ERROR".equals(action)) {
				// Error text replaces the track title; a broadcast without a message changes
				// nothing.
				final String errorMessage =
						intent.getStringExtra("com.mivorio.dev546104.app960961.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * doInBackground reads the activity's fields off the main thread and returns whether any cache
	 * state changed; onPostExecute then redraws the rows on the main thread.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by cacheConnection before execute; every access goes through this reference.
		 */
		Audio521433 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object o) {
			final Boolean changed = (Boolean)o;

			// A redraw happens only for a completed run that changed something and while the list
			// view exists.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			// Each row is realigned with the file system: a cached flag without the file, or with
			// caching off, is cleared; a DOWNLOADED row whose file exists gets the flag, otherwise
			// it drops back to NONE.
			boolean changed = false;

			final Playlist playlist = activity.playlist;
			if ((playlist == null) || (activity.cacheService == null)) {
				if (activity.playlist != null) {
					final AudioCacheService service = activity.cacheService;
				}
			} else {
				// Read once per run, so a policy change takes effect on the next sync.
				final boolean cacheEnabled = NetworkPolicy.isCacheEnabled();
				final boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
				// Without a bound audio service only the file checks run; the playback-state rules
				// below need it.
				if (activity.audioService == null) {
					final int numTracks = activity.playlist.size();
					for (int i = 0; (i < numTracks) && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;

							if (activity.cacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				} else {
					final Playlist mediaList = activity.audioService.getPlaylist();
					final boolean isMatched = activity.playlist.matches(mediaList);
					final AudioItem playingItem;

					// When the lists differ, an empty item stands in for the current track, so no
					// row counts as current.
					if (isMatched) {
						playingItem = activity.audioService.getCurrentItem();
					} else {
						playingItem = AudioItem.empty();
					}

					final int numTracks = activity.playlist.size();
					for (int i = 0; (i < numTracks) && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							// Example: with playing item X, only X's row can take PLAYING,
							// STREAMING or PAUSED below; rows other than X still in PLAYING or
							// STREAMING become STOPPED.
							final boolean isCurrentTrack = item.isSameAs(playingItem);

							if (activity.cacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								final CacheItem.CacheState cacheItemState = cacheItem.state;
								// QUEUED rows start downloading when the policy allows it, again
								// only for downloadable, non-live items.
								if (downloadAllowed && (cacheItemState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if (((cacheItemState == CacheItem.CacheState.PLAYING) ||
										(cacheItemState == CacheItem.CacheState.STREAMING)) &&
										(!isMatched || !isCurrentTrack)) {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current row mirrors the service: playing gives STREAMING or
							// PLAYING by source, paused gives PAUSED, and a stopped service leaves
							// the row untouched.
							if (isMatched && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
			}

			// Boxed to Boolean by the Object return type and unboxed again in onPostExecute.
			return changed;
		}
	}
	//endregion
}
