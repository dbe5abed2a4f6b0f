/*
 * Shows a playlist of audio tracks in a list with a control bar, and drives playback through a
 * bound AudioService, with cached downloads through a bound AudioCacheService. When the track
 * resources are not expandable, the playlist is built directly from resource arrays. Otherwise it
 * is loaded or expanded by the Audio447181_PlaylistManager service, which hands the result back
 * through a static current-playlist slot plus local broadcasts that PlaylistManagerReceiver
 * consumes. The activity binds to the audio service and registers its local receivers in onStart,
 * and undoes both in onStop, so playback state only reaches the UI while the activity is started.
 * Shuffle and repeat modes are persisted in shared preferences and written to both the local
 * playlist and the service's playlist. Row context-menu actions go through write-settings and
 * storage permission checks before SetRingtoneService is started, or lead to sharing, the track
 * info dialogs, or cache download operations.
 */
package com.bramelio.lagump3letralirik;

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

public class Audio447181 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * Tint for the play, pause, prev and next icons and for the title and time texts;
	 * applyThemeColors recomputes it, and updateShuffleIcon or updateRepeatIcon also use it for an
	 * indicator whose mode is active.
	 */
	private int themeColor = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColors derives
	 * it from themeColor through the toolbar theme.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * App name resource id, resolved once in onCreate while still -1; it is later passed to
	 * AppNameResolver.getName to build the share fallback text.
	 */
	int themeId = -1;
	/**
	 * Display rotation captured at the end of onCreate; -1 until then or when no display is
	 * returned.
	 */
	int lastRotation = -1;
	private static boolean resumeEnabled = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when a refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner once it finds the item, and the flag survives
	 * recreation through the saved state.
	 */
	private boolean progressStarted;
	/**
	 * Keeps the refresh item in the options menu; it is set for expandable playlists, and
	 * onCreateOptionsMenu removes the item when it is false.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until the info dialog is confirmed or cancelled; it is saved with
	 * the instance state, and while it is set onCreate passes a zero max age when loading the
	 * playlist file.
	 */
	boolean showingTrackInfo;
	/**
	 * Ringtone type (one of the PLAYLIST_ITEM_ codes) waiting on a permission, paired with
	 * pendingItemIndex; both go back to -1 after every grant, denial, cancel or permission result.
	 */
	private int pendingPermissionCode = -1;
	private int pendingItemIndex = -1;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Whether the track resources must be expanded by the playlist manager; it selects the load
	 * path in onCreate, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Auto-play requests: autoPlayIndex comes from the AutoPlayTrack launch extra, and whichever
	 * of onServiceConnected or refreshPlaylistView first sees both a playlist and a service
	 * consumes it and resets it to -1.
	 */
	private boolean autoPlayPending;
	private int autoPlayIndex = -1;
	/**
	 * Static helper shared by all instances; in this class it only answers isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper navigator = new AndromoActivity.ActivityHelper();
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * serviceBound turns true in onServiceConnected; bindRequested is set when bindService is
	 * called, so a pending bind is not repeated by onStart, and onStop unbinds when either flag is
	 * set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Switches for the row context-menu entries and the toolbar share action; all of them start
	 * true.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Item whose details the track info loading dialog fetches; it is saved as a parcelable, so a
	 * recreated activity restarts the fetch when the dialog is prepared again.
	 */
	AudioItem pendingTrack;
	/**
	 * Running metadata fetch; onDestroy and cancelling the loading dialog cancel it, and
	 * clearTrackInfo or showTrackInfo drop it once it is done.
	 */
	TrackInfoTask metadataTask;
	private CacheLoadTask trackInfoLoader;
	private CacheSyncTask syncTask;
	/**
	 * Uri that isNewHtml compares against; when a live stream's uri equals it, the loading dialog
	 * skips the network fetch and shows empty info at once. It is saved and restored with the
	 * instance state.
	 */
	volatile String lastBadHtml;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing so it can be saved;
	 * several paths compare it with the no_track string before overwriting the title.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * Receiver fields are non-null exactly while registered with broadcastManager; onStart creates
	 * them when null and onStop unregisters and nulls them.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Current phase of the blink toggle; each blink tick flips it.
	 */
	private boolean blinkVisible = false;
	// Toggles the current time label while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				// stopStatusBlink forces the view back to VISIBLE, so a blink stopped on its
				// hidden phase does not leave the time hidden.
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private static String getEventName() {
		// Lower-casing the fixed prefix gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.bramelio.lagump3letralirik.R.string.Audio447181_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.bramelio.lagump3letralirik.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Parent navigation is reachable when the shared helper reports it for the "material" key.
		return navigator.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(com.bramelio.lagump3letralirik.R.layout.audio_main);
	}

	/**
	 * The empty override replaces the inherited behaviour, since super is not called.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
	 * the loading dialog use it to run their UI work there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Bind callback for AudioService: it pulls the service instance out of the ServiceBinder's
	 * reference and reconciles the playlists the activity and the service hold.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder)
		{
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;

			// The controls are refreshed before the playlist reconciliation so they show the
			// service's state as soon as it connects.
			refreshPlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				// Reattaching while this playlist is paused restarts the blinking current time,
				// matching what the Paused broadcast would have done.
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				// A service holding no playlist, or an empty one, adopts this activity's playlist
				// from position 0 without auto-resume.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					// With the same playlist in the service, the activity takes the service's
					// instance so its current index and player state match what is playing, and it
					// points the adapter at it; a different playlist in the service is left alone.
					boolean same = playlist.isSamePlaylist(p);
					if (same) {
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}
				// Auto-play runs here once the service is bound; an explicit index wins over the
				// pending flag, and both are reset so a later rebind does not play again.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The icons are redrawn now because the effective modes can fall back to the service's
			// own modes.
			updateShuffleIcon(getEffectiveShuffleMode());
			updateRepeatIcon(getEffectiveRepeatMode());

		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	/**
	 * Bind callback for AudioCacheService: it selects audio_cache.dat as the cache file and merges
	 * this activity's own cache file into it; disconnecting also drops trackInfoLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio447181_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int color, int fallbackColor) {
		// A color of -1 means no swatch, so the control bar background is kept and only the theme
		// tints are reapplied from the fallback.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout controlLayout = (LinearLayout)findViewById(com.bramelio.lagump3letralirik.R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(fallbackColor);
	}

	/**
	 * With -1 it takes the control color of the toolbar theme when that attribute resolves to a
	 * non-zero id, and otherwise keeps the current themeColor; any other value is used as it is.
	 * accentColor is then the toolbar theme's inactive variant of themeColor, or themeColor itself
	 * when there is no toolbar theme.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, com.bramelio.lagump3letralirik.R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				themeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
			}
		} else {
			themeColor = color;
		}
		accentColor = themeColor;

		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, com.bramelio.lagump3letralirik.R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), themeColor);
		}

		ImageView imageView = (ImageView)findViewById(com.bramelio.lagump3letralirik.R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(com.bramelio.lagump3letralirik.R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(com.bramelio.lagump3letralirik.R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(com.bramelio.lagump3letralirik.R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		imageView = (ImageView)findViewById(com.bramelio.lagump3letralirik.R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(com.bramelio.lagump3letralirik.R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Only the shuffle and repeat indicators take accentColor; updateShuffleIcon and
		// updateRepeatIcon later retint them with themeColor when their mode is active.
		imageView = (ImageView)findViewById(com.bramelio.lagump3letralirik.R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(com.bramelio.lagump3letralirik.R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(com.bramelio.lagump3letralirik.R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The local broadcast manager is needed by onStart to register the receivers, so it is
		// obtained first.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.bramelio.lagump3letralirik.R.string.Audio447181_activity_title);

		// The controls are inflated from a ViewStub; NO_ID keeps whatever id the music_controls
		// layout gives its root instead of replacing it with the stub's id.
		ViewStub controlsStub = (ViewStub)findViewById(com.bramelio.lagump3letralirik.R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(com.bramelio.lagump3letralirik.R.layout.music_controls);
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons live in the inflated controls, so they can only be found
		// after the inflation above; this activity handles every control click in onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.bramelio.lagump3letralirik.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.bramelio.lagump3letralirik.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton)findViewById(com.bramelio.lagump3letralirik.R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(com.bramelio.lagump3letralirik.R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(com.bramelio.lagump3letralirik.R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(com.bramelio.lagump3letralirik.R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(com.bramelio.lagump3letralirik.R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = AppNameResolver.getAppNameResId(this);
		}

		boolean isAd = false;
		// Restoring state: a non-null pendingTrack means a track info fetch was in progress and is
		// recorded in isAd, which makes the playlist load below use a zero max age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				isAd = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// A restored title is written to the view at once, so the control bar does not flash
			// the default text.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			boolean expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			playlistExpandable = expandable;

		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// getIntent() returns the launch intent on every recreation, so AutoPlayTrack is read
			// only on a fresh start.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// The pending flag is cleared on every create, so only a launch-intent index can trigger
		// auto-play from here.
		autoPlayPending = false;

		// When the playlist manager is neither loading nor expanding, the activity starts its own
		// playlist setup; otherwise it waits for the manager's broadcasts.
		if (!Audio447181_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this, com.bramelio.lagump3letralirik.R.array.Audio447181_track_types, com.bramelio.lagump3letralirik.R.array.Audio447181_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Example: on a fresh start with no dialog open the max age is 86400000 ms, which
				// is 24 × 60 × 60 × 1000, so the load asks for a saved playlist no older than 24
				// hours; with the info dialog shown or a fetch pending it passes 0.
				long age = (!showingTrackInfo && !isAd) ? 86400000L : 0L;
				loadPlaylistFile(age);
			} else {
				// A non-expandable playlist is built synchronously from four parallel resource
				// arrays, under the same name that expandPlaylist uses, with the effective shuffle
				// and repeat modes so the saved preferences apply.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio447181/playlist_11";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						com.bramelio.lagump3letralirik.R.array.Audio447181_track_files,
						com.bramelio.lagump3letralirik.R.array.Audio447181_track_titles,
						com.bramelio.lagump3letralirik.R.array.Audio447181_track_descriptions,
						com.bramelio.lagump3letralirik.R.array.Audio447181_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getEffectiveShuffleMode();
				resourceBuilder.repeatMode = getEffectiveRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		} else {
			// On a fresh start while the manager is busy, expandability is still computed so the
			// refresh action appears; after recreation the restored flags stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, com.bramelio.lagump3letralirik.R.array.Audio447181_track_types, com.bramelio.lagump3letralirik.R.array.Audio447181_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Resumes the refresh spinner when an expansion is already running.
			if (Audio447181_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(com.bramelio.lagump3letralirik.R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Initial tint from the toolbar theme, applied before any toolbar swatch arrives.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout)findViewById(com.bramelio.lagump3letralirik.R.id.contentAdLayout));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is only captured while the info dialog is shown, from the view that
		// onCreateDialog inflated.
		if (showingTrackInfo) {
			View view = trackInfoView;
			if (view != null) {
				view = view.findViewById(com.bramelio.lagump3letralirik.R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}

		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressStarted);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();


		if (playlistExpandable) {
			AdHelper.refresh();

				PlaylistStatus status = Audio447181_PlaylistManager.readStatus(this);
				if (status == PlaylistStatus.EXPANDED) {
					expandPlaylist();
				} else if (status == PlaylistStatus.SAVED) {
					loadPlaylistFile(86400000L);
				}
		}
	}

	@Override
	public void onPause() {
		// Saving the first visible row and the current track here lets restoreListPosition scroll
		// back when the playlist view is rebuilt.
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();


	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.bramelio.lagump3letralirik.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}


		if (audioReceiver == null) {
			// The audio receiver listens for the service's state, now-playing text, position,
			// track and error broadcasts.
			IntentFilter filter = new IntentFilter("com.bramelio.lagump3letralirik.broadcast.STATE_CHANGED");
			filter.addAction("com.bramelio.lagump3letralirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bramelio.lagump3letralirik.broadcast.POSITION_CHANGED");
			filter.addAction("com.bramelio.lagump3letralirik.broadcast.TRACK_CHANGED");
			filter.addAction("com.bramelio.lagump3letralirik.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bramelio.lagump3letralirik.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// The playlist receiver listens for the manager's loaded, not-loaded, saved, expanded and
		// error broadcasts for this activity's playlist.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bramelio.lagump3letralirik.Audio447181.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bramelio.lagump3letralirik.Audio447181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bramelio.lagump3letralirik.Audio447181.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bramelio.lagump3letralirik.Audio447181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bramelio.lagump3letralirik.Audio447181.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio447181_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		stopStatusBlink();
		// The connection is also unbound when the bind was only requested, since bindService
		// already registered it.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}


		// Dropping the cached views makes setTrackTitle and refreshPlaybackUi look them up again
		// after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled before super so its callbacks find no task; the service reference
		// is dropped along with it.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.bramelio.lagump3letralirik.R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem menuItem = menu.findItem(com.bramelio.lagump3letralirik.R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(com.bramelio.lagump3letralirik.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.bramelio.lagump3letralirik.R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set; a spinner that was deferred
		// while the item was missing (progressStarted) starts now that refreshItem exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(com.bramelio.lagump3letralirik.R.id.refresh);
			if (progressStarted) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(com.bramelio.lagump3letralirik.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem wrapper = menu.findItem(com.bramelio.lagump3letralirik.R.id.shuffle_mode);
		if (wrapper != null) {
			SubMenu submenu = wrapper.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getEffectiveShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? com.bramelio.lagump3letralirik.R.id.shuffle_mode_off : com.bramelio.lagump3letralirik.R.id.shuffle_mode_on;
				MenuItem check = submenu.findItem(id);
				if (check != null) {
					check.setChecked(true);
				}
			}
		}

		wrapper = menu.findItem(com.bramelio.lagump3letralirik.R.id.repeat_mode);
		if (wrapper != null) {
			SubMenu submenu = wrapper.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getEffectiveRepeatMode();
				int id = com.bramelio.lagump3letralirik.R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = com.bramelio.lagump3letralirik.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = com.bramelio.lagump3letralirik.R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem check = submenu.findItem(id);
				if (check != null) {
					check.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

			// The share text is the service's now-playing text formatted through listening_to,
			// plus a space and the item uri when the current item is a url; without a service
			// track it is built from the playlist's current item, and when still empty it falls
			// back to the app name.
			case com.bramelio.lagump3letralirik.R.id.share: {
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(com.bramelio.lagump3letralirik.R.string.no_track))) {
						message = getString(com.bramelio.lagump3letralirik.R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isUrl()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = formatNowPlaying(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(com.bramelio.lagump3letralirik.R.string.listening_to, AppNameResolver.getName(this, themeId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				handled = true;
				break;
			}

			// The shuffle choices leave handled false, so the selection is also passed on to
			// super.onOptionsItemSelected.
			case com.bramelio.lagump3letralirik.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case com.bramelio.lagump3letralirik.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// The repeat choices count as handled only when a playlist exists.
			case com.bramelio.lagump3letralirik.R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case com.bramelio.lagump3letralirik.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case com.bramelio.lagump3letralirik.R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case com.bramelio.lagump3letralirik.R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case com.bramelio.lagump3letralirik.R.id.refresh:
				// The list position is saved before the expansion, so the list can scroll back
				// once the new playlist arrives; expandPlaylist also starts the spinner.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case com.bramelio.lagump3letralirik.R.id.goto_current_track:
				Toast.makeText(this, com.bramelio.lagump3letralirik.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			switch (id) {
			// Hands this playlist to the service and starts at the selected index, or 0 without a
			// playlist, with player type 0.
			case com.bramelio.lagump3letralirik.R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
					startService(i);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case com.bramelio.lagump3letralirik.R.id.pause:
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			case com.bramelio.lagump3letralirik.R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			case com.bramelio.lagump3letralirik.R.id.prev:
				// When the service holds this playlist, rewind is delegated to it; otherwise only
				// the local selection moves and the list is redrawn, and without a playlist a
				// toast is shown.
				if (isCurrentPlaylistPlaying()) {
					Intent i = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case com.bramelio.lagump3letralirik.R.id.next:
				// Mirrors prev: it sends a skip to the service, or advances the local selection
				// with a MANUAL reason.
				if (isCurrentPlaylistPlaying()) {
					Intent i = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			// Toggles between SEQUENTIAL and SHUFFLE and announces the new mode in a toast.
			case com.bramelio.lagump3letralirik.R.id.indicator_shuffle:
				Playlist.ShuffleMode mode = getEffectiveShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.bramelio.lagump3letralirik.R.string.audio_shuffle_is_on));
				} else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.bramelio.lagump3letralirik.R.string.audio_shuffle_is_off));
				}
				break;

			case com.bramelio.lagump3letralirik.R.id.indicator_repeat:
				// Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing
				// each step.
				Playlist.RepeatMode repeat = getEffectiveRepeatMode();
				switch (repeat)
				{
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
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The track info entry is only offered when the row has an item.
			menu.add(6, position, 0, com.bramelio.lagump3letralirik.R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(com.bramelio.lagump3letralirik.R.string.audio_context_menu_title);
		}
		// The ringtone entry is only offered when hasTelephony reports a phone.
		if (showRingtoneItem && hasTelephony()) {
			menu.add(1, position, 0, com.bramelio.lagump3letralirik.R.string.audio_context_menu_ringtone);
		}
		if (showNotificationItem) {
			menu.add(2, position, 0, com.bramelio.lagump3letralirik.R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmItem) {
			menu.add(3, position, 0, com.bramelio.lagump3letralirik.R.string.audio_context_menu_alarm_sound);
		}
		if (showShareItem) {
			menu.add(4, position, 0, com.bramelio.lagump3letralirik.R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int index = menuItem.getItemId();
		if (index != -1) {
			switch (menuItem.getGroupId()) {
				// Ringtone, notification and alarm all first need write-settings access (API 23
				// and up), then storage permission, and only then call setRingtone.
				case 1:
					if (showRingtoneItem) {
						if (canWriteSettings()) {
							ensureStoragePermission(PLAYLIST_ITEM_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(PLAYLIST_ITEM_RINGTONE, index);
						}
					}
					break;
				case 2:
					if (showNotificationItem) {
						if (canWriteSettings()) {
							ensureStoragePermission(PLAYLIST_ITEM_NOTIFICATION, index);
						} else {
							requestWriteSettingsPermission(PLAYLIST_ITEM_NOTIFICATION, index);
						}
					}
					break;
				case 3:
					if (showAlarmItem) {
						if (canWriteSettings()) {
							ensureStoragePermission(PLAYLIST_ITEM_ALARM, index);
						} else {
							requestWriteSettingsPermission(PLAYLIST_ITEM_ALARM, index);
						}
					}
					break;
				case 4:
					if (showShareItem) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
								String message = formatNowPlaying(item);
								if (message.length() == 0) {
									message = getString(com.bramelio.lagump3letralirik.R.string.listening_to, AppNameResolver.getName(this, themeId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, com.bramelio.lagump3letralirik.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, com.bramelio.lagump3letralirik.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Track info stores the item in pendingTrack; the loading dialog then starts the
				// fetch in onPrepareDialog.
				case 6:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							pendingTrack = item;
							showDialog(DIALOG_TRACK_INFO_LOADING);
						}
					}
					break;
				// Download-then-play: items that are not downloadable or are live streams are
				// skipped. It builds a PendingIntent for AudioService PLAY carrying the index,
				// playlist id, manager prefix and title, plus one that reloads the playlist file,
				// and hands it to the cache service or sends a DOWNLOAD intent with AUTOPLAY set.
				case 11:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item == null || !item.isDownloadable() || item.type.isLiveStream())
						{
							return true;
						}
						// Each PendingIntent gets its own request code from RequestCodes.next, so
						// the system does not match it with an earlier one of equal intent.
						int requestCode = RequestCodes.next();

						Playlist playlist = this.playlist;
						String title = item.title;

						Intent playIntent = new Intent("com.bramelio.lagump3letralirik.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_MANAGER_PREFIX", Audio447181_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.bramelio.lagump3letralirik.extra.TITLE", title);
						}

						Intent loadIntent = Audio447181_PlaylistManager.createLoadIntent(this, "Audio447181_playlist.json");
						playIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent playAction = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playAction != null) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, true, playAction);
							} else {
								Intent intent2 = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", item.uri);
								intent2.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY", true);
								intent2.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY_INTENT", playAction);
								startService(intent2);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, com.bramelio.lagump3letralirik.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				// Queues a download without auto-play, through the bound cache service or a
				// DOWNLOAD intent.
				case 12:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item == null || !item.isDownloadable() || item.type.isLiveStream())
						{
							return true;
						}

						if (cacheService != null) {
							cacheService.queueDownload(item.uri);
						} else {
							Intent intent2 = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", item.uri);
							intent2.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY", false);
							startService(intent2);
						}
					}
					break;
				// Cancelling a download needs the bound cache service; without it nothing happens.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(index);
						if (item == null)
						{
							return true;
						}
						cacheService.cancelDownload(item.uri);
					}
					break;
				case 14:
				case 15:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the row is the current item of the playlist the
				// service is using; startPosition and auto-resume are reset before the action is
				// sent.
				case 16:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// Resets the saved progress to 0; when the row is the track being played, the
				// service also seeks to 0. The list redraws only when something was updated.
				case 18:
					if (audioService != null && playlist != null) {
						boolean updated = false;
						boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
						if (same && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getItemUri(index), 0);
							}
							updated = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(index), 0);
							updated = true;
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file through the bound service, or sends a DELETE intent when
				// it is not bound.
				case 19:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item == null)
						{
							return true;
						}
						if (cacheService != null) {
							cacheService.deleteItem(item.uri);
						} else {
							Intent intent2 = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", item.uri);
							startService(intent2);
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	private boolean isNewHtml(String html) {
		// A null value is never new; any other value is new unless it equals lastBadHtml.
		return html != null && !html.equals(lastBadHtml);
	}

	// Builds the "listening to" share text for an item: title (details) and url.
	private String formatNowPlaying(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					// Example: title "Song", artist "A", no album and year "1999" give "Song (A,
					// 1999)"; for a url item a space and the uri follow, and a titleless item
					// falls back to its uri. The text is always wrapped by listening_to.
					String details = title + " (";
					if (hasArtist) {
						details += item.artist;
						if (hasAlbum) {
							details += ", " + item.album;
						}
						if (hasYear) {
							details += ", " + item.year;
						}
					} else if (hasAlbum) {
						details += item.album;
						if (hasYear) {
							details += ", " + item.year;
						}
					} else if (hasYear) {
						details += item.year;
					}
					title = details + ")";
				}
				text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		return getString(com.bramelio.lagump3letralirik.R.string.listening_to, text);
	}

	// Ends a track info fetch without cancelling its task.
	void clearTrackInfo() {
		metadataTask = null;
		pendingTrack = null;
	}

	void prepareTrackInfoDialog() {
		// Resets the scroll offset so the next info dialog opens at the top.
		trackInfoScrollY = 0;
	}

	// showDialog(DIALOG_TRACK_INFO) fills the views in onPrepareDialog, so nothing is done here.
	void updateTrackInfoViews() {
	}

	/**
	 * Clears the fetch state at once, then on the main thread replaces the loading dialog with the
	 * info dialog. Example: item "Radio" with stream title "Live set" becomes "Radio", two line
	 * separators, then "Live set". Stream info adds status, listener, peak, max and bitrate lines,
	 * and artist, album and year are blanked so their sections hide.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		metadataTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					// The loading dialog is removed rather than dismissed, so the next showDialog
					// creates it fresh and runs a new fetch.
					removeDialog(DIALOG_TRACK_INFO_LOADING);

					String shoutcast = "";
					if (info != null && info != TrackInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getTitle();
						} else {
							trackInfoTitle = item.title;
						}
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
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
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is), plus the player state name and current
	 * index when a playlist exists; commit writes synchronously.
	 */
	void saveListPosition() {
		if (layoutManager != null) {
				int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
				if (firstItemIndex == RecyclerView.NO_POSITION) {
					firstItemIndex = 0;
				}
				SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
				if (prefs != null) {
					SharedPreferences.Editor editor = prefs.edit();
					if (editor != null) {
						editor.putInt("listIndex", firstItemIndex);
						if (playlist != null) {
							editor.putString("playerState", playlist.playerState.name());
							editor.putInt("currentTrack", playlist.getCurrentIndex());
						}
						editor.commit();
					}
				}

		}
	}

	/**
	 * Asks the manager to load Audio447181_playlist.json no older than the given age;
	 * PlaylistManagerReceiver adopts the result on PLAYLIST_LOADED and calls expandPlaylist on
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.bramelio.lagump3letralirik.Audio447181.PlaylistManager.action.LOAD", null, this, Audio447181_PlaylistManager.class);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio447181_playlist.json");
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Publishes a playlist holding only the name, source, modes and owner to the manager before
	 * starting it, passes the four resource array ids, and asks it to save after expanding. The
	 * spinner is stopped by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.bramelio.lagump3letralirik.Audio447181.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio447181_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio447181/playlist_11";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio447181_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILES_RES_ID", com.bramelio.lagump3letralirik.R.array.Audio447181_track_files);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.TITLES_RES_ID", com.bramelio.lagump3letralirik.R.array.Audio447181_track_titles);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.bramelio.lagump3letralirik.R.array.Audio447181_track_descriptions);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.bramelio.lagump3letralirik.R.array.Audio447181_track_types);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio447181_playlist.json");
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later calls only swap its playlist, and then the saved
		// scroll position is restored.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, com.bramelio.lagump3letralirik.R.layout.audio_list_row_audio447181);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// An auto-play request is consumed here even when playback is not started, so it cannot
		// fire later.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or when it is paused on a
				// different playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	// Hands the playlist to the audio service, keeping the track the service is on selected.
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.validate();

				// When the service's playlist differs in content from the activity's but is the
				// same playlist, it picks the service's current index if that index still holds
				// the playing item, otherwise it searches the new list by item and then by uri. A
				// different playlist returns without handing anything over.
				if (!current.isEqualTo(this.playlist)) {
					if (!current.isSamePlaylist(playlist)) {
						return;
					}
					int selectedIndex = current.getCurrentIndex();
					if (selectedIndex == -1 || !AudioItem.areSame(current.getItem(selectedIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							selectedIndex = playlist.indexOf(item);
							if (selectedIndex == -1) {
								selectedIndex = playlist.indexOfUri(item.uri);
							}
						} else {
							selectedIndex = -1;
						}
					}

					// The index is applied only when valid, so -1 or an out-of-range value keeps
					// the new playlist's own selection.
					if (playlist.isValidIndex(selectedIndex)) {
						playlist.setCurrentIndex(selectedIndex);
					}
				}
				// The service's playback state is copied onto the playlist before the service is
				// given it.
				playlist.playerState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Requires a bound cache service and a non-empty name, and checks the file on disk at the path
	 * the service maps the name to.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCacheFilePath(path)).exists();
	}

	/**
	 * One preference file holds both modes, under the keys below; getPrefs opens it in private
	 * mode.
	 */
	private static final String PREFERENCES_NAME = "com.bramelio.lagump3letralirik.AudioActivity";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	}

	/**
	 * The stored preference wins; with nothing stored the lookup yields OFF, and the playlist's or
	 * service's mode is consulted only when no preferences object is returned. Enum.valueOf throws
	 * IllegalArgumentException for a stored string that is not a constant name.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode effectiveMode = loadSavedRepeatMode();
		if (effectiveMode == null) {
			effectiveMode = playlist != null ? playlist.repeatMode :
					(audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
		}
		return effectiveMode;
	}

	/**
	 * Same precedence as the repeat mode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode effectiveMode = loadSavedShuffleMode();
		if (effectiveMode == null) {
			effectiveMode = playlist != null ? playlist.shuffleMode :
					(audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}
		return effectiveMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode savedMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			savedMode = Playlist.RepeatMode.valueOf(modeString);
		}
		return savedMode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode savedMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			savedMode = Playlist.ShuffleMode.valueOf(modeString);
		}
		return savedMode;
	}

	/**
	 * The local playlist takes the mode and is reshuffled for SHUFFLE. The service's playlist
	 * takes the mode too, but is shuffled only when its order differs from the local one, or when
	 * there is no local playlist. Switching to SEQUENTIAL reorders nothing here. The mode is then
	 * persisted, and a non-empty message is toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p;
		if (audioService != null) {
			p = audioService.getPlaylist();
		} else
		{
			p = null;
		}
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffled = playlist != null ? !p.hasSameOrder(playlist) : true;
				if (shuffled) {
					p.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service and on the local playlist, redraws the icon, persists the mode,
	 * and toasts a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(com.bramelio.lagump3letralirik.R.id.indicator_shuffle);
		if (button != null)
		{
			// SHUFFLE keeps the current drawable and tints it with themeColor; every other mode
			// resets to the shuffle drawable in accentColor.
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(com.bramelio.lagump3letralirik.R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(com.bramelio.lagump3letralirik.R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView button = (ImageView)findViewById(com.bramelio.lagump3letralirik.R.id.indicator_repeat);
		if (button != null)
		{
			// ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS uses the plain repeat
			// drawable in themeColor; OFF and any other mode use it in accentColor.
			switch (mode)
			{
				case OFF:
					button.setImageDrawable(getResources().getDrawable(com.bramelio.lagump3letralirik.R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(com.bramelio.lagump3letralirik.R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(com.bramelio.lagump3letralirik.R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getAttrColor(this, com.bramelio.lagump3letralirik.R.attr.colorPrimary));
					button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(com.bramelio.lagump3letralirik.R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updatePlayPauseButtons(boolean show) {
		// Exactly one of the two buttons is visible: pause only when asked to show it and the
		// service holds this playlist, play otherwise.
		boolean state = show && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.bramelio.lagump3letralirik.R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(state ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.bramelio.lagump3letralirik.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(state ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True when the bound service's playlist is the same playlist as this activity's, whatever its
	 * playback state; false when either is missing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setTrackTitle(String text)
	{
		// statusText is recorded even when the view cannot be found, so it can still be saved and
		// restored.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	private void setTimeCurrent(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}
	
	private void setTimeTotal(String text)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(text);
		}
	}
	
	/**
	 * Selects the index locally, then resolves the item through the adapter; without an item or a
	 * service nothing is sent. Otherwise it plays the index, and binds with the play intent when
	 * not yet bound, else refreshes the controls.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", index);

			startService(playIntent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}

		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * These codes serve both as the ringtone type selector and as permission request codes, so
	 * onRequestPermissionsResult can switch on the request code.
	 */
	protected static final int PLAYLIST_ITEM_RINGTONE = 1;
	protected static final int PLAYLIST_ITEM_NOTIFICATION = 2;
	protected static final int PLAYLIST_ITEM_ALARM = 3;

	/**
	 * Records the pending action first. Without WRITE_EXTERNAL_STORAGE it shows a rationale dialog
	 * whose OK requests the permission using pendingPermissionCode as the request code, or it
	 * requests directly. With the permission it maps the code to a RingtoneManager type, calls
	 * setRingtone and clears the pending state.
	 */
	private void ensureStoragePermission(final int type, final int index) {
		pendingPermissionCode = type;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(com.bramelio.lagump3letralirik.R.string.file_save_permission_request);
				showChoiceDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio447181.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case PLAYLIST_ITEM_RINGTONE:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case PLAYLIST_ITEM_NOTIFICATION:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PLAYLIST_ITEM_ALARM:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionCode = -1;
			pendingItemIndex = -1;
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 writing settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * The OK button opens the system write-settings screen for this package with request code 50;
	 * onActivityResult picks the flow up from there, while cancel or negative clears the pending
	 * action.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingPermissionCode = type;
		pendingItemIndex = index;
		String message = getString(com.bramelio.lagump3letralirik.R.string.write_settings_permission_request);
		showChoiceDialog(message,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.bramelio.lagump3letralirik"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionCode = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PLAYLIST_ITEM_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PLAYLIST_ITEM_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PLAYLIST_ITEM_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other type.
	 */
	private String getRingtoneTypeName(int type) {
		int resId = -1;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = com.bramelio.lagump3letralirik.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = com.bramelio.lagump3letralirik.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = com.bramelio.lagump3letralirik.R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist and a valid item exist,
	 * that the item is not a live stream, and that a ringtone has telephony; only then does it
	 * start SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setRingtone(int itemIndex, int type) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(com.bramelio.lagump3letralirik.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, com.bramelio.lagump3letralirik.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, com.bramelio.lagump3letralirik.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, com.bramelio.lagump3letralirik.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(com.bramelio.lagump3letralirik.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write-settings screen it checks the permission itself instead of
		// resultCode; when granted with a pending action it continues to the storage check,
		// otherwise it clears the pending action.
		if (requestCode == 50)
		{
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
					ensureStoragePermission(pendingPermissionCode, pendingItemIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Ids for the legacy managed dialogs; the loading dialog runs its fetch from onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_LOADING = 3;

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
				break;
			case DIALOG_TRACK_INFO_LOADING:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the loading dialog stops the fetch and removes the dialog so a later
				// request creates and prepares it again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);

							metadataTask = null;
							pendingTrack = null;

							removeDialog(DIALOG_TRACK_INFO_LOADING);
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
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id) 
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView v = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (v != null)
					{
						v.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					v = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (v != null)
						{
							v.setText(trackInfoArtist);
							v.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (v != null)
						{
							v.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					v = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (v != null)
						{
							v.setText(trackInfoAlbum);
							v.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (v != null)
						{
							v.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					v = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (v != null)
						{
							v.setText(trackInfoYear);
							v.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (v != null)
						{
							v.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					v = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (v != null)
						{
							v.setText(trackInfoShoutcast);
							v.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (v != null)
						{
							v.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					v = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (v != null)
						{
							v.setText(trackInfoDescription);
							v.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog is laid out,
							// restoring trackInfoScrollY or 0.
							final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null)
							{
								scroll.post(new Runnable()
							    {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
									
								});
							}
						}
					} else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (v != null)
						{
							v.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_TRACK_INFO_LOADING: {
				// Starts the fetch for pendingTrack. Live streams use TrackInfoLoader unless
				// isNewHtml rejects the uri, in which case empty info is shown at once; every
				// other item gets a TrackDetailsCallback. Without a pending track a failure
				// runnable is posted.
				final AudioItem item = pendingTrack;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingTrack = item;
							TrackInfoLoadCallback delegate = new TrackInfoLoadCallback(this, item);
							TrackInfoLoader loader = new TrackInfoLoader(delegate);
							metadataTask = loader;
							loader.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, TrackInfo.empty());
						return;
					}

					pendingTrack = item;
					TrackDetailsCallback delegate = new TrackDetailsCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(delegate);
						metadataTask = assetTask;
						try {
							// Asset paths are relative to the playlist folder: folder "music" and
							// uri "a.mp3" open "music/a.mp3"; an empty or missing folder uses the
							// uri alone.
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							return;
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and a
							// runnable is posted to the main thread.
							e.printStackTrace();
							metadataTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Audio447181ShowTrackInfoRunnable(this, item));
							}
							return;
						}
					}
					// Any other item is read from its uri by FileInfoTask.
					FileInfoTask urlTask = new FileInfoTask(delegate);
					metadataTask = urlTask;
					urlTask.execute(new String[]{item.uri});
					return;
				}
				if (handler != null) {
					handler.post(new TrackInfoFailedRunnable(this));
				}
				break;
			}
		}
	}


	/**
	 * Scrolls to the stored listIndex, or to 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	// Reconciles the cache states of the playlist items with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground dereferences it without a check and reads the
		 * activity's fields from the background thread.
		 */
		Audio447181 activity;

		@Override
		protected Object doInBackground(Object[] objects) {
			Playlist playlist = activity.playlist;
			boolean updated = false;

			if (playlist != null && activity.cacheService != null) {
				// QUEUED entries are re-queued only while NetworkState allows downloads.
				boolean wifi = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared against
					// AudioItem.empty(), so no row counts as current.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					updated = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String name = item.uri;
						boolean currentPlaylistTrack = item.isSameAs(currentItem);
						if (activity.cacheService.containsItem(name)) {
							CacheItem item2 = activity.cacheService.getItem(name);
							// A pinned entry is marked incomplete unless its file exists. A pinned
							// entry that passes is left as it is.
							if (item2.complete) {
								if (!activity.cachedFileExists(item2.fileName)) {
									activity.cacheService.setItemComplete(name, false);
									updated = true;
								}
							} else if (item2.state == CacheItem.CacheState.DOWNLOADED) {
								if (activity.cachedFileExists(item2.fileName)) {
									activity.cacheService.setItemComplete(name, true);
								} else {
									activity.cacheService.setItemState(name, CacheItem.CacheState.NONE);
								}
								updated = true;
							}

							CacheItem.CacheState state = item2.state;
							// QUEUED entries of downloadable, non-live items are queued again;
							// PLAYING or STREAMING entries that are not the service's current
							// track become STOPPED.
							if (wifi && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.queueDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!samePlaylist || !currentPlaylistTrack)) {
								activity.cacheService.setItemState(name, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}

						// The current track gets STREAMING, PLAYING or PAUSED from the service; in
						// any other state its entry is left unchanged.
						if (samePlaylist && currentPlaylistTrack) {
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setItemState(name, newState);
							updated = true;
						}
					}
				} else {
					int count = activity.playlist.size();
					updated = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String name = item.uri;
						if (activity.cacheService.containsItem(name)) {
							CacheItem item2 = activity.cacheService.getItem(name);
							// Without a service only file presence is checked: a complete entry
							// with a missing file loses its flag, and a DOWNLOADED one becomes
							// complete or NONE.
							if (item2.complete) {
								if (activity.cachedFileExists(item2.fileName)) {
									continue;
								}
								activity.cacheService.setItemComplete(name, false);
							} else {
								if (item2.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (activity.cachedFileExists(item2.fileName)) {
									activity.cacheService.setItemComplete(name, true);
								} else {
									activity.cacheService.setItemState(name, CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cache = activity.cacheService;
			}
			
			return updated;
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when the task was not cancelled and reported a change.
			Boolean updated = (Boolean)result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED is parsed
	 * with PlaybackState.valueOf, which throws for a null or unknown name, and the list is redrawn
	 * after every state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.bramelio.lagump3letralirik.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.STATE");
				intent.getIntExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(value);
				switch (newState) {
					// Preparing shows the service's title and the pause button, stops the blink
					// and rewinds the progress display to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopStatusBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					case Playing:
						// Playing refreshes the controls, which also restarts the one-second
						// position loop.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopStatusBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Stopped resets the progress and time, shows play, and blanks the title
					// unless it already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(com.bramelio.lagump3letralirik.R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						stopStatusBlink();
						if (statusText != null && !statusText.equals(getString(com.bramelio.lagump3letralirik.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.bramelio.lagump3letralirik.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is applied in the same unit as the seek bar maximum, which
				// refreshPlaybackUi takes from the service's duration; it is skipped while no seek
				// bar is cached.
				if (seekBar != null) {
					int index = intent.getIntExtra("com.bramelio.lagump3letralirik.extra.SEEK_POSITION", 0);
					seekBar.setProgress(index);
					setTimeCurrent(TimeFormat.format(index));
				}
			} else if ("com.bramelio.lagump3letralirik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String stringExtra = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.NOW_PLAYING_TEXT");
				String s;
				// Empty text shows no_track; while the service is stopped, any title other than
				// no_track is blanked instead.
				if (stringExtra != null && stringExtra.length() != 0) {
					s = stringExtra;
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(com.bramelio.lagump3letralirik.R.string.no_track))) {
						s = "";
					}
				} else {
					s = getString(com.bramelio.lagump3letralirik.R.string.no_track);
				}
				setTrackTitle(s);
			} else if ("com.bramelio.lagump3letralirik.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.bramelio.lagump3letralirik.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the track title.
				String error = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// switchPlaylists is computed against the old playlist before it is replaced, and the
			// modes are read first because their fallback uses the old playlist's fields.
			// playEnabled can only be true when audioService is non-null.
			if ("com.bramelio.lagump3letralirik.Audio447181.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean switchPlaylists = false;
				if (audioService != null) {
					switchPlaylists = audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist);
				}
				boolean playEnabled = switchPlaylists;

				Playlist.RepeatMode oldRepeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getEffectiveShuffleMode();

				// Adopts the manager's playlist with the kept modes, syncs it to the service,
				// redraws the list and icons, saves it, and resumes the blink when this playlist
				// is paused.
				Playlist p = Audio447181_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());

					savePlaylist();

					if (playEnabled) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();
					if (audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.bramelio.lagump3letralirik.Audio447181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or stale saved file leads to a full expansion.
				expandPlaylist();
			} else if ("com.bramelio.lagump3letralirik.Audio447181.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as PLAYLIST_LOADED, but without saving here, since the expansion
				// was started with SAVE_AFTER_EXPANDING; the spinner stops even when the manager
				// has no playlist.
				boolean switchPlaylists = false;
				if (audioService != null) {
					switchPlaylists = audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist);
				}
				boolean playEnabled = switchPlaylists;

				Playlist.RepeatMode oldRepeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getEffectiveShuffleMode();

				Playlist p = Audio447181_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());

					if (playEnabled) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.bramelio.lagump3letralirik.Audio447181.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.bramelio.lagump3letralirik.Audio447181.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the spinner; PlaylistStatus.valueOf throws for an
				// unknown status name.
				String value = intent.getStringExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.STATUS");
				if (value != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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
			if ("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.bramelio.lagump3letralirik.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * One Toast instance is reused, so quick repeated toggles replace its text instead of queuing
	 * new toasts.
	 */
	private void showToast(String s) {

		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * The intent carries only the file name, so the playlist is handed to the manager through its
	 * static setter before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.bramelio.lagump3letralirik.Audio447181.PlaylistManager.action.SAVE", null, this, Audio447181_PlaylistManager.class);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio447181_playlist.json");
		Audio447181_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * With a refresh item the spinner shows at once and progressStarted becomes false; without one
	 * progressStarted stays true, and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation() {
		boolean deferProgress = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			deferProgress = false;
		}

		progressStarted = deferProgress;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStarted = false;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog reaches the cancel listener instead.
	 */
	private void showChoiceDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canceledListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(canceledListener)
				.create()
				.show();
	}



	/**
	 * Looks the seek bar up on each call. When the service does not hold this playlist it disables
	 * the bar and resets the times, title and buttons; otherwise it sets the maximum from the
	 * duration, shows the position and total (-1 shown as 0:00), and schedules refreshRunnable one
	 * second ahead while playing.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopStatusBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is only replaced when the view is uncached or the status is
					// missing or no_track, so error texts or custom titles are not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormat.format(duration));
					} else {
						setTimeTotal("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(refreshRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service holds this playlist; the
				// current time follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setTimeCurrent(TimeFormat.format(progress));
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

			}
		}
	}

	private void stopStatusBlink() {
		// Runs only once the time view is cached, and restores its visibility because the blink
		// may have left it hidden.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();

			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// Updates the seek bar and current time once a second while playing.
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int index = audioService.getCurrentPosition();
					// A position of -1 is shown as 0:00; the loop reposts itself only while the
					// service is playing, and refreshPlaybackUi starts it again when the Playing
					// state arrives.
					if (index != -1) {
						seekBar.setProgress(index);
						setTimeCurrent(TimeFormat.format(index));
					} else {
						seekBar.setProgress(index);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(refreshRunnable, 1000);
					}
				}
			}
		}
	};

}
