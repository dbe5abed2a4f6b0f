/*
 * Lists the tracks of one playlist and controls their playback through a bound AudioService, with
 * play, pause, skip, seek, shuffle, repeat, share and per-track context actions. The playlist is
 * either built at once from resource arrays or loaded, expanded and saved by
 * Audio447128_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. Playback state reaches the screen as local broadcasts to
 * AudioServiceReceiver, which updates the seek bar, times, title, buttons and the paused blink.
 * Shuffle and repeat choices persist in shared preferences and seed each new playlist. The player
 * binding and the three receivers are set up in onStart and released in onStop.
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

/**
 * Audio list activity: shows the playlist and controls playback through the {@link AudioService}.
 */
public class Audio447128 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance of the activity; isParentReachable delegates to it with the
	 * "material" argument.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Bundle keys for the track info dialog state; onSaveInstanceState writes each one and
	 * onCreate reads it back, so renaming a key on only one side loses that value after
	 * recreation.
	 */
	private static final String GETTING_INFO_TAG = "GettingTrackInfo";
	private static final String TRACK_INFO_VIEW_Y_TAG = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE_TAG = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_TAG = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_TAG = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_TAG = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_TAG = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_TAG = "TrackInfoDescription";
	/**
	 * Key for lastBadHtml, which survives recreation so an item URI equal to it keeps skipping the
	 * stream metadata fetch.
	 */
	private static final String LAST_BAD_HTML_TAG = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_TAG = "ShowingTrackInfo";

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog:
	 * GET_TRACK_INFO_DIALOG is the indeterminate progress dialog shown while metadata loads,
	 * TRACK_INFO_DIALOG shows the result.
	 */
	private static final int GET_TRACK_INFO_DIALOG = 3;
	private static final int TRACK_INFO_DIALOG = 2;

	/**
	 * Cache index file name handed to AudioCacheService.setCurrentFile when the cache connection
	 * comes up.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; it can stay non-null
	 * after onServiceDisconnected, which only clears serviceBound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set in cacheConnection; while null, the download and delete actions fall back to starting
	 * AudioCacheService with an intent, and isCachedFileAvailable reports false.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop, so a sync does not run past the point where the screen
	 * stops.
	 */
	private Audio447128.CacheSyncTask cacheSyncTask;

	/**
	 * Root of the inflated track info layout, kept so onPrepareDialog and onSaveInstanceState can
	 * reach its child views.
	 */
	private View trackInfoView;
	/**
	 * Values shown by the track info dialog; filled by fillStationTrackInfo or by the track info
	 * callbacks, read by onPrepareDialog and carried across recreation through the Bundle keys
	 * above.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; onSaveInstanceState stores it only while non-null, and
	 * onCreate treats a restored value as a track info dialog in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * Background metadata task currently running; cancelled when the progress dialog is cancelled
	 * and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI that hasNewHtml compares against; when an item's URI equals it, onPrepareDialog skips
	 * the stream fetch and shows empty info. Volatile, so a write made on another thread is seen
	 * by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that Audio447128_PlaylistManager must load
	 * or expand; it decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first point at which both the playlist and the service exist
	 * (onServiceConnected or refreshPlaylistView) starts track 0 and clears the flag.
	 */
	private boolean playPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation asked for before the options menu existed; onCreateOptionsMenu
	 * starts it once refreshMenuItem is found, and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;

	// showingTrackInfo is set to true while the track info dialog is active.
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheLoadTask pendingTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Resolved once in onCreate while still -1, then used to name the app in share text when
	 * nothing else is available.
	 */
	int appVariant = -1;
	/**
	 * Pending set-sound request kept across the asynchronous permission steps: the code is 1 for
	 * ringtone, 2 for notification and 3 for alarm, and -1 in either field means no request is
	 * pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	// The "toast" is a small, short-lived popup message.
	// It is created when the first message is sent and reused afterwards.
	private Toast toast = null;
	/**
	 * Colours for active controls (themeColor) and inactive ones (tintColor); these start values
	 * hold until applyThemeColors replaces them.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * bindRequested is set whenever bindService is called, so onStart does not bind twice while a
	 * connection is pending; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * Next visibility the blinker applies to the current time view; flipped on each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Handler created with no looper argument, so it posts to the thread that constructs the
	 * activity; showTrackInfo and onPrepareDialog post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
	 * consumed once, by onServiceConnected or refreshPlaylistView, whichever first finds both the
	 * playlist and the service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService; onStart and playTrackAt bind with it and onStop unbinds it.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The service comes out of the binder's serviceReference; the later checks on
			// audioService cover the case where that yields null.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;
			// The controls are refreshed first, so the seek bar and times reflect whatever the
			// service is already doing.
			updateProgressUi();
			// A paused track from this playlist resumes the blink that marks the pause.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with a non-empty playlist keeps it: for the same playlist the activity
				// adopts the service's instance, so both sides share one current index and state;
				// a different playlist is left alone on both sides. A null or empty service
				// playlist is replaced by the activity's.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						// The adapter is pointed at the shared instance, so the list draws from
						// the same object the service advances.
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// A pending auto-play track takes priority over playPending; both are cleared so
				// the start happens only once.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playPending = false;
				}
				else if (playPending)
				{
					playTrackAt(0);
					playPending = false;
				}
			}
			// Indicators are refreshed now that the service can supply a fallback mode.
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only serviceBound is cleared; bindRequested stays set, so onStart does not bind
			// again before onStop unbinds.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// Connection to AudioCacheService; on connect it selects the cache file and asks the
			// service to load and merge "Audio447128_cache.dat".
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile(CACHE_FILENAME);
			audioCacheService.loadAndMerge("Audio447128_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The pending cache load task is dropped together with the connection.
			pendingTask = null;
		}
	};

	// Blinking the current time shows that playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// While the time view has not been looked up the tick does nothing, and blinkVisible
			// keeps its value.
			if (currentTimeView != null)
			{
				// Each tick applies blinkVisible and then flips it: starting from false, the first
				// tick hides the time, the second shows it, and so on; stopBlinking forces it
				// visible again.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes position and time once a second; it posts itself again only while the service is
	 * playing, so the chain ends by itself after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getCurrentPosition();
					// getPosition can return -1 if there is no position for the current item.
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					}
					else
					{
						// The -1 goes to the bar unchanged; ProgressBar clamps progress to its
						// range, so the bar shows 0.
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// Builds the "listening to" text used for sharing a track.
	private String buildListeningToText(AudioItem item)
	{
		// Builds "title (details)" where details joins artist, album and year with commas,
		// skipping empty parts. With title "Song", artist "A", no album and year "1999" the text
		// is "Song (A, 1999)"; album "B" alone gives "Song (B)"; year alone gives "Song (1999)". A
		// null item, or one with neither title nor URI, leaves the text empty.
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum)
					{
						if (hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// URL items get their URI after the title and a space; an item with no title falls
				// back to its URI alone below.
				text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		// The chosen text is substituted into the listening_to string resource, so callers receive
		// the formatted sentence, not the raw title.
		return getString(R.string.listening_to, text);
	}

	//
	// Code for managing device ringtone and notification sounds.
	//

	private void startSetSoundFlow(int requestCode, int trackIndex)
	{
		// Stored before any check because the permission answer arrives later in
		// onRequestPermissionsResult, which reads pendingTrackIndex; the rationale dialog's OK
		// button also reads permissionRequestCode.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Without storage write permission the method only starts the request and returns;
		// setRingtone then runs from onRequestPermissionsResult if the grant comes.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system advises a rationale, a confirm dialog explains it first; OK requests
			// the permission, while Cancel or dismissal clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The user agreed, so make the request.
								ActivityCompat.requestPermissions(Audio447128.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, clickListener, cancelListener);
			}
			else
			{
				// No need for rationale, make the request.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			return;
		}
		// Permission already held: codes 1, 2 and 3 map to the ringtone, notification and alarm
		// types, and any other code does nothing before the fields are cleared.
		switch (requestCode)
		{
			case 1:
			{
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
			{
				break;
			}
		}
		// Reset here because they are only needed for async permission checks.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks Audio447128_PlaylistManager to load the saved JSON playlist, passing maxAgeInMillis
	 * with it; onCreate and onRestart pass 86400000, which is 24 hours, and onCreate passes 0 when
	 * the track info dialog was up. PlaylistManagerReceiver reacts to the manager's LOADED and
	 * NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(long maxAgeInMillis)
	{
		Intent intent = new Intent("com.bramelio.lagump3letralirik.Audio447128.PlaylistManager.action.LOAD", null, this, Audio447128_PlaylistManager.class);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio447128_playlist.json");
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	// Fills the track info fields from a station metadata result.
	private void fillStationTrackInfo(AudioItem item, TrackInfo info)
	{
		// Fills the dialog fields for a live stream. Info that is not the TrackInfo.empty()
		// instance (compared by reference) makes the title the item title, a blank line, then the
		// stream's title, and builds five lines: online or offline (any non-zero status counts as
		// online), current and unique listeners, peak, maximum and bitrate, joined by the platform
		// line separator. Otherwise only the item title is kept. Artist, album and year are always
		// emptied so onPrepareDialog hides those rows.
		String metadata;
		if (info != null && info != TrackInfo.empty())
		{
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getTitle().length() > 0 ? item.title + newline + newline + info.getTitle() : item.title;
			metadata = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			metadata = "";
		}
		trackInfoShoutcast = metadata;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears infoTask and trackInfoItem at once, so a state save from here on no longer records a
	 * fetch, then posts the dialog work to the handler: it removes the progress dialog, fills the
	 * fields, resets the scroll, and sets showingTrackInfo before showDialog because
	 * onPrepareDialog fills the views only when that flag is true.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		infoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GET_TRACK_INFO_DIALOG);
					fillStationTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	// Hooks for the track-info callbacks Audio447128StreamInfoListener, Audio447128TagInfoListener,
	// Audio447128TrackInfoFailure and Audio447128TrackInfoDismiss.
	void clearTrackInfo()
	{
		// Clears the same two fields as showTrackInfo without showing anything, ending the fetch
		// as far as state saving is concerned.
		infoTask = null;
		trackInfoItem = null;
	}

	void prepareTrackInfoDialog()
	{
		// Resets the saved scroll so the next track info dialog opens at the top.
		trackInfoScrollY = 0;
	}

	void updateTrackInfoViews()
	{
		// showDialog(TRACK_INFO_DIALOG) fills the views again in onPrepareDialog.
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive tintColor and SHUFFLE tints the icon
	 * already set with themeColor; any other mode resets the icon with tintColor and returns
	 * early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		// The indicator is an <ImageButton> element.
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				}
				case SHUFFLE:
				{
					color = themeColor;
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist, shuffling it when turning shuffle on, then to
	 * the service's playlist. The service's copy is shuffled only when its order differs from the
	 * activity's, or when the activity has no playlist. The mode is then saved as PLAYLIST_MODE,
	 * which getShuffleMode reads before any playlist or service value.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}
		Playlist playlist;
		if (audioService != null)
		{
			playlist = audioService.getPlaylist();
		}
		else
		{
			playlist = null;
		}
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist)))
			{
				playlist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// Save the mode as default for the next playlist.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu paths pass null, so only the shuffle button on the controls bar shows a toast.
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end up tinted with
	 * themeColor by the filter set after the switch, and OFF with tintColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		// The indicator is an <ImageView> element.
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				}
				case ONE_TRACK:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = themeColor;
					break;
				}
				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = themeColor;
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service first, then the activity's playlist, the indicator and the saved
	 * REPEAT_MODE; menu paths pass a null message and get no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		// Save the mode as default for the next playlist.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	//
	// Code for showing a simple confirm/cancel dialog box.
	//

	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share clickListener, so the listener tells them apart by its which
		// argument; dismissing the dialog goes to cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playing counts only when the service is on this playlist, so another playlist's playback
		// shows the play button here. When both buttons exist, exactly one is visible afterwards.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// False while the cache service is unbound or the name is null or empty; otherwise asks
		// the service for the full path and checks that the file exists.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	private boolean hasNewHtml(String html)
	{
		// True for any non-null value other than lastBadHtml; null always gives false. Callers
		// pass an item URI.
		return html != null && !html.equals(lastBadHtml);
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// Stores the request the same way startSetSoundFlow does, then asks for confirmation; OK
		// opens the system screen for changing system settings for this package with request code
		// 50, and onActivityResult resumes the flow from the stored fields. Cancel or dismissal
		// clears them.
		this.permissionRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Return here (request code 50) after the settings screen.
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.bramelio.lagump3letralirik"));
						startActivityForResult(permissionIntent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						Audio447128.this.permissionRequestCode = -1;
						Audio447128.this.pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				Audio447128.this.permissionRequestCode = -1;
				Audio447128.this.pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, clickListener, cancelListener);
	}

	// Hands the given playlist to the service, keeping the current track where possible.
	private void syncServicePlaylist(Playlist playlist)
	{
		// Hands the playlist to the service while keeping the service's current track. With no
		// service playlist it is handed over directly. A service playlist that is not the same
		// playlist makes it return with nothing changed. When the service playlist equals the
		// activity's current one the index step below is skipped.
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				if (!servicePlaylist.isEqualTo(this.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(playlist))
					{
						return;
					}
					// The service's index is trusted only if its item matches the service's
					// current item; otherwise the current item is searched by identity, then by
					// URI. For example, a track playing at index 4 that sits at index 2 in the
					// reloaded list ends up current at index 2.
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							currentTrackIndex = playlist.indexOf(item);
							if (currentTrackIndex == -1)
							{
								currentTrackIndex = playlist.indexOfUri(item.uri);
							}
						}
						else
						{
							currentTrackIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentTrackIndex))
					{
						playlist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The player state is copied whenever the service had a playlist, even when the
				// index step was skipped.
				playlist.playerState = audioService.getState();
			}
			// startPosition is reset to 0 with each hand-over, as in the other places in this
			// class that call setPlaylist.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	// Show a Toast message.
	private void showToast(String message)
	{
		// Null or empty messages are ignored. One Toast is created and reused, so a new message
		// replaces the text of one still on screen instead of queueing another.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int toolbarTextColor)
	{
		// -1 means no colour was supplied: the control colour of the toolbar theme is used, and if
		// that theme attribute is 0, themeColor keeps its previous value. tintColor is the theme's
		// inactive variant of themeColor, or themeColor itself when no toolbar theme is set. Play,
		// pause, previous, next, title and both times get themeColor; the shuffle and repeat icons
		// get tintColor.
		if (toolbarTextColor == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				toolbarTextColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeId));
				this.themeColor = toolbarTextColor;
			}
		}
		else
		{
			this.themeColor = toolbarTextColor;
		}
		this.tintColor = this.themeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), this.themeColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView statusTextView = (TextView) findViewById(R.id.track_title);
		if (statusTextView != null)
		{
			statusTextView.setTextColor(themeColor);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null)
		{
			currentTimeTextView.setTextColor(themeColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null)
		{
			prevIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null)
		{
			nextIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null)
		{
			totalTimeTextView.setTextColor(themeColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, an item at the index, not a live
	 * stream, and telephony when the type is a ringtone; each failure shows a long toast and
	 * stops. Otherwise SetRingtoneService gets the item, the playlist folder and the type, and its
	 * results come back as the broadcasts SetRingtoneReceiver is registered for.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	// Set the initial values, then show time.
	private void setTotalTimeText(String text)
	{
		// The view is looked up once and cached; unlike seekBar and trackTitleView, onStop leaves
		// this reference in place.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void playTrackAt(int trackIndex)
	{
		// Moves the activity playlist's cursor, then takes the item from the adapter; with no item
		// or no service nothing starts, though the cursor has moved. Otherwise the service gets
		// the playlist and a play intent with TRACK_INDEX, and trackTitleView is cleared so the
		// next title update looks the view up again.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			// audioService can still be set after onServiceDisconnected cleared serviceBound; then
			// the same play intent is used to bind again, and onServiceConnected refreshes the
			// controls in place of updateProgressUi below.
			if (!this.serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updateProgressUi();
		}
	}

	// Set the initial values, then show time.
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private static String getEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int type)
	{
		// Only the three RingtoneManager types used in this class have names; any other value
		// throws IllegalArgumentException.
		String selectedTypeName;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				selectedTypeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				selectedTypeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				selectedTypeName = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return selectedTypeName;
	}

	// Set the initial values, then show text.
	private void setTrackTitle(String text)
	{
		// statusText is stored even when the view is missing; it is saved across recreation and
		// compared with the no_track string by updateProgressUi and AudioServiceReceiver.
		this.statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void expandPlaylist()
	{
		// Builds a playlist from only the name, source, current modes and owner class, hands it to
		// the manager through setLoadedPlaylist before starting the service, and passes the four
		// resource arrays to expand from, asking for a save afterwards. The refresh animation runs
		// until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		Intent intent = new Intent("com.bramelio.lagump3letralirik.Audio447128.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio447128_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio447128/playlist_7";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio447128_PlaylistManager.setLoadedPlaylist(builder.build());
		// These are the same four arrays onCreate uses to build a local playlist when nothing
		// needs expanding.
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio447128_track_files);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio447128_track_titles);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio447128_track_descriptions);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio447128_track_types);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio447128_playlist.json");
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	// Create a new adapter if needed, and set the playlist.
	private void refreshPlaylistView()
	{
		// The first call creates the adapter with this activity as click and context menu
		// listener; later calls only swap its playlist. The saved scroll position is restored
		// after either.
		if (this.playlistView == null)
		{
			return;
		}
		if (this.playlistView.getAdapter() == null)
		{
			this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio447128));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			// A pending track starts only if the service is stopped, or paused on another
			// playlist, so playback already running is not interrupted; for example, a service
			// paused on another playlist plays autoPlayTrack here. The track is consumed either
			// way.
			if (autoPlayTrack >= 0)
			{
				// If the service is not playing this playlist's track, start a new track.
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending request there is nothing to start, and playPending stays as it
				// is.
				if (!playPending)
				{
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrackAt(0);
				}
			}
			playPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// Named file holding the PLAYLIST_MODE and REPEAT_MODE defaults; the list position uses
		// the activity's own getPreferences file instead.
		return getSharedPreferences("com.bramelio.lagump3letralirik.AudioActivity", MODE_PRIVATE);
	}

	// Use the saved mode, otherwise the mode from the playlist, if any,
	// otherwise the mode from the service, if any, otherwise the default mode.
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	// See the comments in getRepeatMode().
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// Get the stored repeat mode preference setting.
	// It may be null.
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name, so
		// only enum names may be written under REPEAT_MODE, as setRepeatMode does.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	// Get the stored shuffle mode preference setting.
	// It may be null.
	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		// Same rule as loadSavedRepeatMode: only ShuffleMode names may be stored under
		// PLAYLIST_MODE, as setShuffleMode writes them.
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	//
	//  Code for moving to specific location in the list, and updating the list position.
	//

	private void restoreListPosition()
	{
		// Scrolls to the row index saved by saveListPosition, or to 0 when none was saved.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int lastPosition = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(lastPosition);
			}
		}
	}

	// Save the list position, playback state and current track.
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// First fully visible row, or -1 when no row is fully visible (an empty list, for
			// example), which is stored as 0.
			int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentPosition == -1)
			{
				currentPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", currentPosition);
					if (playlist != null)
					{
						// The player state name and current index are written in the same commit
						// as the position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetProgress()
	{
		// Looks the seek bar up again when onStop has released it.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private boolean isPlayingThisPlaylist()
	{
		// False while either the service or the playlist is missing; otherwise asks whether the
		// service holds the same playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Changing system settings needs a runtime grant from API 23 on; earlier versions report
		// true.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none, which
		// hides the ringtone context entry and blocks setting a ringtone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	// Return true if the external storage volume is mounted.
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshAnimation()
	{
		// Expands the refresh item's action view when the menu already exists; otherwise
		// startProgressWhenReady is set and onCreateOptionsMenu starts it later.
		boolean startLater;
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			startLater = false;
		}
		else
		{
			// Start the refresh animation when refreshMenuItem is set.
			startLater = true;
		}
		this.startProgressWhenReady = startLater;
	}

	private void stopRefreshAnimation()
	{
		// Also clears startProgressWhenReady, so a later menu creation does not start the
		// animation again.
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	private void updateProgressUi()
	{
		// The seek bar is looked up on every call because onStop releases it. When the service
		// plays this playlist, the bar is enabled and sized to the track duration, the title is
		// filled if it is empty or reads no_track, position and total are shown (-1 becomes 0:00),
		// and progressUpdater starts if playing. Otherwise every control returns to its idle state
		// and the blink stops.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					String progressText;
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						progressText = TimeFormat.format(progress);
					}
					else
					{
						seekBar.setProgress(0);
						progressText = "0:00";
					}
					setCurrentTimeText(progressText);
					int total = audioService.getDuration();
					setTotalTimeText(total != -1 ? TimeFormat.format(total) : "0:00");
					// If playing, start the updater tick.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A user drag seeks the service only while it plays this playlist; in every case
				// the time label follows the thumb.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			// The list is redrawn to match the idle state.
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylist()
	{
		// The manager reads the playlist through the static setLoadedPlaylist, so it is set before
		// the service is started; PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED
		// reply.
		Intent intent = new Intent("com.bramelio.lagump3letralirik.Audio447128.PlaylistManager.action.SAVE", null, this, Audio447128_PlaylistManager.class);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio447128_playlist.json");
		Audio447128_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void stopBlinking()
	{
		// Acts only once the time view exists; it then stops the blinker and forces the time
		// visible, since a stop between ticks could leave it hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes are ignored; any other index plays that track.
		if (index < 0)
		{
			return;
		}
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Each entry's group id names the action and its item id carries the track index, which
		// onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3
		// alarm, 4 share. The ringtone entry also needs telephony, and track info needs a non-null
		// item.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && hasTelephony())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio447128_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared parentChecker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the return from the settings screen opened by requestWriteSettingsPermission;
		// if the grant now holds and a request is stored, the set-sound flow resumes, otherwise
		// the stored request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Continue with set sound operation.
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
				{
					startSetSoundFlow(permissionRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Play resends the activity's playlist and asks for its current index, or 0 with
				// no playlist, with PLAYER_TYPE 0.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next go to the service while it plays this playlist; otherwise they
				// only move the activity playlist's cursor and redraw the list, without starting
				// playback.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Items without an id go to the superclass. Otherwise the group id picks the action and
		// the item id is the track index; unknown groups also go to the superclass, and each
		// handled group returns true whether or not it did anything.
		int itemId = menuItem.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId())
		{
			case 6:
			{
				// Track info.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						trackInfoItem = item;
						showDialog(GET_TRACK_INFO_DIALOG);
					}
				}
				break;
			}
			case 1:
			{
				// Each set-sound action needs the write settings grant first; without it
				// requestWriteSettingsPermission stores the request and onActivityResult resumes
				// it.
				if (showRingtoneMenu)
				{
					if (canWriteSettings())
					{
						startSetSoundFlow(1, itemId);
					}
					else
					{
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			}
			case 2:
			{
				if (showNotificationMenu)
				{
					if (canWriteSettings())
					{
						startSetSoundFlow(2, itemId);
					}
					else
					{
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			}
			case 3:
			{
				if (showAlarmMenu)
				{
					if (canWriteSettings())
					{
						startSetSoundFlow(3, itemId);
					}
					else
					{
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			}
			case 4:
			{
				if (showShareMenu)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							String shareText = buildListeningToText(item);
							// Falls back to the app name when the built text is empty.
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppNameResolver.getName(this, appVariant));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 11:
			{
				// Download the track and play it when done.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from RequestCodes.next(),
						// so play intents for different downloads, which differ only in extras,
						// are not matched as the same PendingIntent.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String title = item.title;
						// The play intent, handed to the cache service as the autoplay intent,
						// carries the track index, playlist id, manager prefix, an optional title
						// and a PendingIntent that loads the saved playlist JSON.
						Intent playIntent = new Intent("com.bramelio.lagump3letralirik.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_MANAGER_PREFIX", Audio447128_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.bramelio.lagump3letralirik.extra.TITLE", title);
						}
						Intent loadIntent = Audio447128_PlaylistManager.createLoadIntent(this, "Audio447128_playlist.json");
						playIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlayIntent != null)
						{
							// A bound cache service is called directly; otherwise
							// AudioCacheService is started with a DOWNLOAD intent carrying the
							// same URI and autoplay intent.
							if (audioCacheService != null)
							{
								audioCacheService.download(item.uri, false, true, pendingPlayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				// Download the track.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						// Without a bound cache service the download is requested by intent with
						// autoplay off; with one it is queued directly.
						if (audioCacheService == null)
						{
							Intent downloadIntent = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							audioCacheService.queueDownload(item.uri);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancel the download.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			// Groups 14 and 15 both play the track.
			case 14:
			case 15:
			{
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the service holds this playlist and the track is its
			// current one; other rows are ignored.
			case 16:
			{
				// Pause.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17:
			{
				// Stop.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// Resetting position seeks the service to 0 only for the current track of this
			// playlist; other tracks only get their stored progress cleared, which needs the cache
			// service. The list is redrawn only when something changed.
			case 18:
			{
				// Reset the playback position.
				if (audioService != null && playlist != null)
				{
					boolean hasChanges = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						}
						hasChanges = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						hasChanges = true;
					}
					if (hasChanges)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletion goes through the bound cache service, or by a DELETE intent when it is not
			// bound.
			case 19:
			{
				// Delete the download.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						if (audioCacheService == null)
						{
							Intent deleteIntent = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
						else
						{
							audioCacheService.deleteItem(item.uri);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Views are wired before saved state is read, since restoring statusText calls
		// setTrackTitle, and the playlist is produced last because refreshPlaylistView needs
		// playlistView and layoutManager.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio447128_activity_title);
		ViewStub themeStub = (ViewStub) findViewById(R.id.music_controls);
		if (themeStub != null)
		{
			themeStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own id.
			themeStub.setInflatedId(-1);
			if (themeStub.inflate() == null)
			{
				themeStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, so adapter updates skip resizing it.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (appVariant == -1)
		{
			appVariant = AppNameResolver.getAppNameResId(this);
		}
		// True if the track info dialog was showing or being prepared.
		boolean showingInfo;
		if (savedInstanceState != null)
		{
			showingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_TAG);
			this.showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_TAG);
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_INFO_TAG);
			// A restored fetch item counts as the dialog showing, so the playlist load below uses
			// a zero max age.
			if (this.trackInfoItem != null)
			{
				showingInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_TAG);
			this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_TAG);
			this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_TAG);
			this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_TAG);
			this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_TAG);
			this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_TAG);
			this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_VIEW_Y_TAG, 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			showingInfo = false;
		}
		Intent intent = getIntent();
		// Auto-play is read only on a fresh start; after recreation the same extra would otherwise
		// start the track again.
		if (intent != null && savedInstanceState == null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playPending = false;
		// When the manager is idle, an expandable playlist is loaded through it; otherwise the
		// playlist is built from the resource arrays at once. When the manager is busy, its
		// broadcast will deliver the playlist, so only the flags are set on a fresh start and the
		// animation resumes if it is expanding.
		if (!Audio447128_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio447128_track_types, R.array.Audio447128_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				// A load after the track info dialog was up passes a zero max age instead of 24
				// hours.
				loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
			}
			else
			{
				// There is no remote playlist, so create a playlist using the local resources.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio447128/playlist_7";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio447128_track_files, R.array.Audio447128_track_titles, R.array.Audio447128_track_descriptions, R.array.Audio447128_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				this.playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio447128_track_types, R.array.Audio447128_track_files);
			}
			if (Audio447128_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			lastRotation = defaultDisplay.getRotation();
		}
		// -1 lets applyThemeColors derive colours from the toolbar theme until
		// onToolbarSwatchReady passes a title colour.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs: the framework calls this once per id and onPrepareDialog before each
		// showing, and removeDialog forces a rebuild. The info dialog keeps its inflated view in
		// trackInfoView, and both OK and cancel clear showingTrackInfo. Cancelling the progress
		// dialog cancels a running fetch and discards the dialog.
		Dialog dialog;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case GET_TRACK_INFO_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Share is forced to an always-visible action with its icon when showShareAction is set,
		// and removed otherwise. Refresh stays only when needRefreshAction is set; its item is
		// kept for the animation, and an animation requested earlier starts now.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running metadata fetch and drops its item and the service reference before the
		// superclass tears down.
		if (this.infoTask != null)
		{
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// Handled cases set result; the shuffle entries leave it false, so the superclass also
		// receives them.
		boolean result = false;
		switch (menuItem.getItemId())
		{
			case R.id.goto_current_track:
			{
				// goto_current_track always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved before expanding so refreshPlaylistView can scroll
				// back to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.share:
			{
				String shareText = "";
				// Share text prefers the service's now-playing text, plus the URI for URL items;
				// with no service track it uses the activity playlist's current item, and the app
				// name as a last resort.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isUrl())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += item.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildListeningToText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppNameResolver.getName(this, this.appVariant));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				result = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			}
			default:
			{
				break;
			}
		}
		return result || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the list position each time the screen leaves the foreground.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// For the info dialog, each of artist, album, year, station data and description shows its
		// heading, divider and text only when its value is non-empty; an empty title falls back to
		// track_has_no_title.
		if (id == TRACK_INFO_DIALOG)
		{
			if (this.showingTrackInfo && this.trackInfoView != null)
			{
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					titleTextView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(this.trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null)
					{
						albumTextView.setText(this.trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null)
					{
						yearTextView.setText(this.trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(this.trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(this.trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is restored after layout through post, and only when a
						// description is shown.
						final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null)
						{
							scroller.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GET_TRACK_INFO_DIALOG)
		{
			// For the progress dialog, preparing starts the fetch for trackInfoItem: live streams
			// query the station unless the URI equals lastBadHtml, assets are read from the app's
			// assets, and other items go through FileInfoTask with their URI. No item posts the
			// dismiss callback.
			final AudioItem item = this.trackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (hasNewHtml(item.uri))
					{
						this.trackInfoItem = item;
						TrackInfoLoader task = new TrackInfoLoader(new Audio447128StreamInfoListener(this, item));
						infoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo.empty());
					return;
				}
				this.trackInfoItem = item;
				// The callback clears the task and the item first, so a state save after this
				// point no longer records a fetch. The dialog keeps the playlist title; the tags
				// fill artist, album and year.
				TrackInfoListener callback = new Audio447128TagInfoListener(this, item);
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					infoTask = task;
					try
					{
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path prefixes the playlist folder when there is one: folder
						// "music" and URI "a.mp3" give "music/a.mp3", while a null or empty folder
						// gives "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// An unreadable asset clears the fetch state and posts
						// Audio447128TrackInfoFailure to the handler.
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Audio447128TrackInfoFailure(this, item));
						}
						return;
					}
				}
				FileInfoTask task = new FileInfoTask(callback);
				infoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no item to fetch, the progress dialog is closed right away and a toast says so.
			if (handler != null)
			{
				handler.post(new Audio447128TrackInfoDismiss(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the shuffle and repeat submenu entries matching the current modes each time the
		// menu is shown.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				int checkedItemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						checkedItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						checkedItemId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						checkedItemId = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem subItem = subMenu.findItem(checkedItemId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the ones startSetSoundFlow requests with; a grant resumes setRingtone
		// for the stored index and a denial does nothing further. The stored request is cleared
		// for every code, including those passed to the superclass.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Reset here because they are only needed for async permission checks.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed: an EXPANDED status expands again, and a SAVED
		// status loads the saved file with the 24-hour max age.
		if (this.playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio447128_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Called during a configuration change; the flag is cleared again in onPause.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// trackInfoItem is stored only while a fetch is pending. The scroll offset is read from
		// the live dialog view while it is showing; otherwise no offset is written and onCreate
		// reads 0.
		if (this.trackInfoItem != null)
		{
			outState.putParcelable(GETTING_INFO_TAG, this.trackInfoItem);
		}
		outState.putString(LAST_BAD_HTML_TAG, this.lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_TAG, this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_VIEW_Y_TAG, this.trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_TAG, this.trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_TAG, this.trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_TAG, this.trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_TAG, this.trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_TAG, this.trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_TAG, this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Binds AudioService with a START intent and BIND_AUTO_CREATE unless already bound or
		// pending, registers each of the three local receivers that is not already registered,
		// then refreshes the controls.
		this.streamType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested)
		{
			this.bindRequested = true;
			Intent intent = new Intent("com.bramelio.lagump3letralirik.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null)
		{
			// The five service actions share one receiver, which dispatches again by action name.
			IntentFilter filter = new IntentFilter("com.bramelio.lagump3letralirik.broadcast.STATE_CHANGED");
			filter.addAction("com.bramelio.lagump3letralirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bramelio.lagump3letralirik.broadcast.POSITION_CHANGED");
			filter.addAction("com.bramelio.lagump3letralirik.broadcast.TRACK_CHANGED");
			filter.addAction("com.bramelio.lagump3letralirik.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bramelio.lagump3letralirik.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null)
		{
			// The manager's five result actions share one receiver, which dispatches by action
			// name.
			IntentFilter filter = new IntentFilter("com.bramelio.lagump3letralirik.Audio447128.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bramelio.lagump3letralirik.Audio447128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bramelio.lagump3letralirik.Audio447128.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bramelio.lagump3letralirik.Audio447128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bramelio.lagump3letralirik.Audio447128.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		updateProgressUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the cache sync, stops the blink, and unbinds even a bind still pending. Receivers are
		// unregistered and nulled so onStart registers fresh ones.
		if (this.playlistExpandable && !Audio447128_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		stopBlinking();
		if (this.serviceBound || this.bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (this.audioServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Release these references; they are looked up again on restart.
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int titleTextColor)
	{
		// -1 means no status bar colour; otherwise the controls bar takes it as background. The
		// title colour is then applied, with -1 again meaning derive from the theme.
		if (statusBarColor != -1)
		{
			this.toolbarColor = statusBarColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.bramelio.lagump3letralirik.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Turns the manager's broadcasts into screen updates: LOADED and EXPANDED install the
	 * manager's playlist, NOT_LOADED falls back to expanding from resources, and an ERROR carrying
	 * ERROR_EXPANDING stops the refresh animation; PLAYLIST_SAVED takes no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.bramelio.lagump3letralirik.Audio447128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// nowPlaying is worked out before the playlist is replaced: true when a service
				// exists and either has no playlist or holds the same one; no service gives false.
				boolean nowPlaying = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio447128.this.playlist));
				// The modes are read before the swap, so the saved preferences or the old playlist
				// decide them and the loaded playlist's own modes are overwritten.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio447128_PlaylistManager.getLoadedPlaylist();
				if (playlist != null)
				{
					Audio447128.this.playlist = playlist;
					Audio447128.this.playlist.repeatMode = repeatMode;
					Audio447128.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio447128.this.playlist);
					refreshPlaylistView();
					updateIndicators();
					// Only the load path saves right away; the expand request already asked the
					// manager to save afterwards.
					savePlaylist();
					if (nowPlaying)
					{
						audioService.setPlaylist(Audio447128.this.playlist);
						audioService.startPosition = 0;
					}
					updateProgressUi();
					// Restart blinking if still paused.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
				return;
			}
			if ("com.bramelio.lagump3letralirik.Audio447128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			if ("com.bramelio.lagump3letralirik.Audio447128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean nowPlaying = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio447128.this.playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio447128_PlaylistManager.getLoadedPlaylist();
				if (playlist != null)
				{
					Audio447128.this.playlist = playlist;
					Audio447128.this.playlist.repeatMode = repeatMode;
					Audio447128.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio447128.this.playlist);
					refreshPlaylistView();
					updateIndicators();
					if (nowPlaying)
					{
						audioService.setPlaylist(Audio447128.this.playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			if (!"com.bramelio.lagump3letralirik.Audio447128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.bramelio.lagump3letralirik.Audio447128.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws on a status string that is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast while the service is not on this playlist. State changes update
	 * title, buttons, progress and blink and then redraw the list; position changes move the bar;
	 * now-playing text updates the title; errors show their message as the title; TRACK_CHANGED
	 * takes no action.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Listen for events that relate to this playlist, ignore the rest.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.bramelio.lagump3letralirik.broadcast.STATE_CHANGED".equals(action))
			{
				String name = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.STATE");
				intent.getIntExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
				// A missing STATE extra makes valueOf throw NullPointerException, and an unknown
				// name throws IllegalArgumentException.
				switch (AudioService.PlaybackState.valueOf(name))
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing already counts as playing for the buttons, so pause is offered
						// while the track loads.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped service blanks the title unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						// Playing does a full refresh, which also restarts the one-second progress
						// tick.
						updateProgressUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						// Blink the current position to show that playback is paused.
						startBlinking();
						break;
					}
					default:
					{
						break;
					}
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.bramelio.lagump3letralirik.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int progress = intent.getIntExtra("com.bramelio.lagump3letralirik.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormat.format(progress));
				}
				return;
			}
			if ("com.bramelio.lagump3letralirik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.NOW_PLAYING_TEXT");
				if (trackTitle != null && trackTitle.length() != 0)
				{
					// While stopped, new now-playing text is blanked unless the title currently
					// reads no_track; empty or missing text becomes no_track.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						trackTitle = "";
					}
				}
				else
				{
					trackTitle = getString(R.string.no_track);
				}
				setTrackTitle(trackTitle);
				return;
			}
			if (!"com.bramelio.lagump3letralirik.broadcast.TRACK_CHANGED".equals(action)
					&& "com.bramelio.lagump3letralirik.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	//
	// Code used to sync cached audio file states with the playlist.
	//

	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Reconciles the cache service's entries for each playlist item with the files on disk and
		 * with the current playback, then redraws the list in onPostExecute if anything changed.
		 * activity must be set before execute, since doInBackground reads the playlist and both
		 * services through it on a background thread; cancellation stops the loops between items.
		 */
		Audio447128 activity;

		@Override
		protected final Object doInBackground(Object... args)
		{
			Playlist playlist = activity.playlist;
			boolean dirty = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				// Queued downloads are handed back only when NetworkState allows downloading.
				boolean isOnline = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean nowPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// isCurrent only matters together with nowPlaying, so the item compared
					// against when another playlist plays does not affect the checks below.
					AudioItem nowPlayingItem = nowPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrent = item.isSameAs(nowPlayingItem);
							if (activity.audioCacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A permanent entry stays complete only with its file present. A
								// non-permanent DOWNLOADED entry becomes complete under the same
								// test, or falls back to NONE.
								if (cacheItem.complete)
								{
									if (!activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setItemComplete(url, false);
										dirty = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setItemComplete(url, true);
									}
									else
									{
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
								// Queued entries are handed back to queueDownload; PLAYING or
								// STREAMING entries that are not the service's current track of
								// this playlist are set to STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								// Start downloading if queued and we are online.
								if (isOnline && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!nowPlaying || !isCurrent))
								{
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}
							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; any other service state leaves
							// the entry untouched.
							if (nowPlaying && isCurrent)
							{
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										state = CacheItem.CacheState.STREAMING;
									}
									else
									{
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemState(url, state);
								dirty = true;
							}
						}
					}
				}
				else
				{
					// Without the service only the file checks run; entries that need no change
					// are skipped without setting dirty.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.complete)
								{
									if (activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemComplete(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setItemComplete(url, true);
									}
									else
									{
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								dirty = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				// The cache service is not bound yet.
			}
			return dirty;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object resultObject)
		{
			// The Boolean is the autoboxed dirty flag; the list redraws only for an uncancelled
			// run that changed something.
			Boolean result = (Boolean) resultObject;
			if (!isCancelled() && result && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
