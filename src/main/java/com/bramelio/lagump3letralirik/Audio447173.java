/*
 * Runs a music screen that lists one playlist's tracks, drives playback through a bound
 * AudioService and mirrors the service's state in a control bar with a seek bar, time labels,
 * play/pause buttons and shuffle/repeat indicators. The playlist is either built at once from
 * resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio447173_PlaylistManager, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers three local receivers, and
 * onStop undoes both, so service-driven UI updates happen only between those calls. Commands reach
 * the service as startService intents, and isCurrentPlaylistActive decides whether the service's
 * state belongs to this screen's playlist. Context-menu entries set sounds, share, download and
 * fetch track info; the last runs through managed dialogs whose onPrepareDialog starts a
 * background metadata task.
 */
package com.bramelio.lagump3letralirik;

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

public class Audio447173
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	private static boolean enabledByDefault = true;
	/**
	 * One helper shared by all instances; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // Preference keys
    private static final String PREFKEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Both keys store an enum constant's name in the file from getAudioPreferences.
     * loadSavedRepeatMode and loadSavedShuffleMode pass the stored text to valueOf, so a string
     * that is not a constant name throws IllegalArgumentException.
     */
    private static final String PREFKEY_SHUFFLE_MODE = "PLAYLIST_MODE";

	/** What color to use for theme, toolbar, etc. */
	private int toolbarColor;

	// Member fields

	protected RecyclerView recyclerView;
	/**
	 * Created in onCreate. saveListPosition and restoreListPosition use it to store and restore
	 * the first fully visible row, and both do nothing while it is null.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only then
	 * and holds it in refreshItem, which startRefreshAnimation and stopRefreshAnimation expand and
	 * collapse.
	 */
	private boolean needRefresh;
	private MenuItem refreshItem;

    /**
     * Created and registered with the local broadcast manager in onStart, then unregistered and
     * set to null in onStop. The null checks in onStart keep a receiver from being registered
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Contents of the track-info dialog. onTrackInfoLoaded fills them, onPrepareDialog copies them
	 * into the views, and onSaveInstanceState with onCreate carries them across recreation so the
	 * same text and scroll position come back.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched. It is set when Track Info is chosen and cleared when a
	 * result or failure arrives or the fetch is cancelled. It is saved as a parcelable, and a
	 * restored non-null value makes onCreate load the playlist with a zero age limit.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task, held so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of a stream whose metadata was found unusable; isNewBadHtml compares against it so that
	 * stream is not queried again. volatile makes a write from any thread visible to the UI thread
	 * that reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated in onCreateDialog, then read by onPrepareDialog to fill rows and by
	 * onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;

    /**
     * Playlist shown by this screen. It can be a different object from the one inside
     * AudioService; onServiceConnected adopts the service's object when both are the same
     * playlist, so later changes act on the instance that is playing.
     */
    private Playlist playlist;
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when none.
	 * onServiceConnected plays it and resets it; refreshPlaylistView resets it whenever both a
	 * playlist and a service exist, whether or not it started playback.
	 */
	private int autoPlayTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;

	private boolean serviceBound = false;
    /**
     * serviceBound is true only from onServiceConnected until onServiceDisconnected or onStop.
     * bindRequested is set as soon as bindService is called, so onStart does not bind twice and
     * onStop unbinds even before the connection is reported.
     */
    private boolean bindRequested = false;
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Cast binder to concrete class
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // updateSeekBar reads audioService, so it has to come after the assignment above; it
            // also sets the enabled state and time labels before any playlist swap.
            updateSeekBar();

            // A paused session of this playlist restarts the blinking time label that onStop
            // stopped.
            if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist means nothing is queued, so this screen's
                // playlist is installed with start position 0 and auto-resume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // There isn't a playlist currently being used, so start this one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    // When the service holds another instance of the same playlist, the activity
                    // adopts the service's instance and points the adapter at it, so the current
                    // index and player state in the list come from playback. A service busy with a
                    // different playlist is left as it is.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // This playlist is already loaded and just needs to be applied to the view
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay here runs whatever the service's state, unlike refreshPlaylistView,
                // which starts only when the service is stopped or paused on another playlist. A
                // specific track takes precedence over the first-track flag, and both flags are
                // cleared once used.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Update the indicator icons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only serviceBound is cleared; bindRequested stays set, so onStart will not bind
            // again until onStop has reset both flags.
            serviceBound = false;
        }
    };
    private AudioService audioService;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Connection to AudioCacheService. On connect it selects the shared cache file and merges this
     * screen's own cache file into it; on disconnect it also drops pendingCacheLoad.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio447173_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            pendingCacheLoad = null;
        }
    };

    /**
     * Control views are looked up lazily and cached; onStop clears trackTitleView and seekBar so
     * they are found again in the next visible session.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Starts at -1 and is filled once in onCreate from AppNameResolver.getAppNameResId; the share
     * actions pass it back to AppNameResolver.getName for their fallback text.
     */
    int defaultColor = -1;
	/**
	 * Set when a refresh animation was requested before the menu item existed; onCreateOptionsMenu
	 * then starts it. It is also saved in the instance state so the spinner resumes after
	 * recreation.
	 */
	private boolean refreshAnimating;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;
    private int displayRotation = -1;
    /**
     * Set to true by onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configRetained;

    /**
     * Gates for the context-menu sound and share actions: each flag decides whether
     * onCreateItemContextMenu adds the entry and is checked again in onContextItemSelected.
     * shareActionShown decides whether the toolbar share item is kept or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionShown = true;

    /**
     * A Handler made without a Looper uses the creating thread's looper, the UI thread here, so
     * runnables posted from metadata callbacks run where views may be touched.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoadTask pendingCacheLoad;
    /**
     * Each BlinkTimer tick flips the current-time label between visible and invisible, so a paused
     * track shows a flashing time. It is started when the service reports Paused, and stopBlinking
     * stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null)
            {
                if (textBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                // Toggle the visible flag
                textBlinkVisible = ! textBlinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the label and the next one shows it again.
     */
    private boolean textBlinkVisible = false;
    /**
     * Polls the service once a second while it plays: each run copies the position into the seek
     * bar and time label, then reposts itself only if isPlaying is true, so the loop ends by
     * itself after pause or stop and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                // Positions and durations are in milliseconds, as passed to TimeFormat.format. A
                // position of -1 means none is known.
                int seek = audioService.getCurrentPosition();
                if (seek != -1)
                {
                    seekBar.setProgress(seek);
                    setCurrentTimeText(TimeFormat.format(seek));
                }
                else
                {
                    seekBar.setProgress(seek);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
                return;
        }
    };

	// Local constants

    private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Managed-dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids. Each entry's item id is the track position, and the three sound
	 * groups also serve as runtime-permission request codes that onRequestPermissionsResult
	 * matches again.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

	// Request code for permission requests
	private int permissionRequestType = -1;
	/**
	 * Sound request remembered across the permission dialogs and the system settings screen; both
	 * values are -1 when nothing is pending, and the grant, refusal and cancel paths all reset
	 * them.
	 */
	private int permissionTrackIndex = -1;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one showing instead
	 * of queueing behind it.
	 */
	private Toast toast = null;
	// Translucent white until the theme colors are applied
    private int primaryColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;


    // Regular methods

	private static String getEventName()
	{
		// Example: "Audio" lower-cased becomes "audio", giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio447173_activity_title);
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
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

    /**
     * Builds share text for a track: the title, then the non-empty parts of artist, album and year
     * in parentheses, then the uri when the item is a url, all placed inside the listening_to
     * format string. Example: title "Song", no artist, album "Best", year "1999" gives "Song
     * (Best, 1999)". Without a title only the uri is used, and a null track gives an empty
     * argument.
     */
    private String describeTrack(AudioItem track)
    {
        String result = "";
        String title;

        if (track != null &&
                (title = track.title) != null && title.length() > 0)
        {
            result = title;
            boolean hasArtist = false;
            boolean hasAlbum = false;
            boolean hasYear = false;

            String artist, album, year;
            if ((artist = track.artist) != null && artist.length() > 0)
                hasArtist = true;
            if ((album = track.album) != null && album.length() > 0)
                hasAlbum = true;
            if ((year = track.year) != null && year.length() > 0)
                hasYear = true;

            // The nested branches put ", " only between parts that exist, so the parentheses never
            // hold a leading or doubled separator.
            if (hasArtist || hasAlbum || hasYear)
            {
                result += " (";
                if (hasArtist)
                {
                    result += artist;
                    if (hasAlbum)
                    {
                        result += ", " + album;
                        if (hasYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        result += ", " + year;
                    }
                }
                else if (hasAlbum)
                {
                    result += album;
                    if (hasYear)
                    {
                        result += ", " + year;
                    }
                }
                else if (hasYear)
                {
                    result += year;
                }
                result += ")";
            }

            // Append the link if it can be shared
            if (track.isUrl())
                result = (result.length() > 0 ? result + " " : result) + track.uri;
        }
        else
        {
            // Untitled track: fall back to the raw uri, or leave the argument empty when there is
            // none.
            String filename = track != null ? track.uri : null;
            if (filename != null && filename.length() > 0)
                result = track.uri;
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Second step of setting a sound, reached once writing system settings is allowed. With
     * storage write permission it calls setRingtone at once; otherwise it asks for the permission,
     * after a confirmation when the platform says a rationale should be shown. The type is used as
     * the request code so onRequestPermissionsResult can tell which sound was meant.
     */
    private void setSoundWithPermission(int type, int trackIndex)
	{
		boolean authorized = false;

		// Stored before any dialog opens, because the dialog callbacks and
		// onRequestPermissionsResult read the request from these fields rather than from
		// arguments.
		permissionRequestType = type;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED)
		{
			authorized = true;
		}

		if (! authorized)
		{
			// Must request permission from the user
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain to the user and then request
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case Dialog.BUTTON_POSITIVE:
										// The request code is permissionRequestType, which still
										// holds the type stored above unless a cancel path has
										// cleared it.
										ActivityCompat.requestPermissions(Audio447173.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestType);
										break;

									case Dialog.BUTTON_NEGATIVE:
									default:
										// Clear the permission request
										permissionRequestType = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Clear the permission request
								permissionRequestType = -1;
								permissionTrackIndex = -1;
							}
						});
			}
			else
			{
				// Request permission to write to external storage
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			// The setRingtone call will set the ringtone, etc.
			switch (type)
			{
				// Each menu group maps to the matching RingtoneManager type; setRingtone then
				// checks storage, the track and the device.
				case MENU_GROUP_SET_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case MENU_GROUP_SET_NOTIFICATION:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case MENU_GROUP_SET_ALARM:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Clear the permission request
			permissionRequestType = -1;
			// The request is complete, so the pending state is cleared and a later permission
			// result will not replay it.
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks Audio447173_PlaylistManager to read the saved JSON playlist and passes maxAgeMillis
	 * along, e.g. 86,400,000 (60*60*24*1000, one day) from onCreate and onRestart. The result
	 * comes back later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, not as a return
	 * value.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// Use the saved file to load the playlist
		Intent intent = new Intent("com.bramelio.lagump3letralirik.Audio447173.PlaylistManager.action.LOAD", null, this,
				Audio447173_PlaylistManager.class);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio447173_playlist.json");
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}


	/**
	 * Completion point for every metadata path. It clears the task state at once, then on the UI
	 * thread removes the progress dialog, composes the title and stream block, stores the dialog
	 * fields and shows DIALOG_TRACK_INFO, whose onPrepareDialog copies them into the views.
	 */
	void onTrackInfoLoaded(final AudioItem item, final TrackInfo trackInfo)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String title = "";
					String shoutcastInfo = "";

					// TrackInfo.empty() is compared by identity; it marks the no-data result used
					// when a stream was already found unusable, so only the item title is shown.
					if (trackInfo != null && trackInfo != TrackInfo.empty())
					{
						String newLine = System.getProperty("line.separator");

						// Use the returned title
						String trackTitle = trackInfo.getTitle();
						// Example: item title "Radio One" and stream title "Live Set" give "Radio
						// One", two line separators, then "Live Set".
						if (trackTitle.length() > 0)
							title = item.title + newLine + newLine + trackInfo.getTitle();
						else
							title = item.title;

						// Add the Shoutcast metadata
						shoutcastInfo = getString(trackInfo.status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else
					{
						// Use previously determined title
						title = item.title;
					}

					// Artist, album and year are cleared, so onPrepareDialog hides those rows on
					// this path; the scroll position starts at the top again.
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True when the uri is non-null and differs from lastBadHtml. A null uri counts as not new, so
	 * no stream query starts for it.
	 */
	private boolean isNewBadHtml(String dataSource)
	{
		return dataSource != null && ! dataSource.equals(lastBadHtml);
	}

	// Hooks for the track-info callbacks Audio447173StreamInfoListener, Audio447173TagInfoListener,
	// Audio447173TrackInfoFailure and Audio447173TrackInfoDismiss.
	void clearTrackInfo()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	void updateTrackInfoViews()
	{
		// showDialog(2) fills the views again in onPrepareDialog.
	}

	/**
	 * SEQUENTIAL resets the drawable and tints it with the muted iconColor; SHUFFLE keeps the
	 * current drawable and tints it with primaryColor, so the state shows by color alone. Any
	 * other value gets the plain icon and iconColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;

			switch (shuffleMode)
			{
				case SEQUENTIAL:
					// Sequential
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;

				case SHUFFLE:
					// Shuffle
					color = primaryColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

    /**
     * Applies the mode to this screen's playlist and to the service's, saves it and updates the
     * indicator. The service's playlist is reshuffled only when hasSameOrder reports that it
     * differs from the screen's, which keeps a playlist that is the same object from being
     * shuffled a second time right after the first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		// Must update the display manually
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean differentPlaylist = true;
				if (playlist != null)
					differentPlaylist = ! servicePlaylist.hasSameOrder(playlist);

				if (differentPlaylist)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

        // Saving the constant's name makes the mode outlast restarts; getShuffleMode reads it back
        // before any other source.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFKEY_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

	/**
	 * OFF uses the plain icon with iconColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the
	 * plain icon, both with primaryColor. The filter set after the switch replaces any filter set
	 * inside it.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
        ImageView repeatIndicatorImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImageView != null)
        {
			int color;

            switch (repeatMode)
            {
                case OFF:
                    // Repeat off
                    repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColor;
                    break;

                case ONE_TRACK:
                    // Repeat current
                    repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
                    break;

                case ALL_TRACKS:
                    // Repeat all
                    repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

			repeatIndicatorImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to this screen's playlist, tints the indicator and saves
     * the mode's name, so a later getRepeatMode returns it first. An empty or null message shows
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFKEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }


	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers a back press or touch outside, where no button is reported.
	 */
	private void showConfirmDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

    /**
     * show means playback is running. Pause replaces play only when the service is playing this
     * screen's playlist; in every other case the play button is visible.
     */
    private void updatePlayPauseButtons(boolean show)
    {
        boolean actuallyShow = show && isCurrentPlaylistActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (actuallyShow)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (actuallyShow)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

	/**
	 * True only when the cache service is bound and the file for that cache name exists on disk;
	 * an empty or null name counts as not cached.
	 */
	private boolean isCachedFile(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * Installs a newly loaded playlist in the service without breaking playback. If the service
	 * holds a different playlist it is kept and nothing is applied; otherwise the new playlist
	 * takes the service's current track and player state before replacing it. With no service
	 * playlist, the new one is installed directly.
	 */
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				if (! servicePlaylist.isEqualTo(playlist))
				{
					if (! servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// Keep the track the service is playing as the current one
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service's playlist reports index 3, but the item there is not
					// the one playing; the playing item is looked up in the new playlist, first as
					// an item and then by uri, and if found at 5 the new playlist's current index
					// becomes 5.
					if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes the service's playback state so the list shows playing or
				// paused correctly.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * First step for setting a sound when the app may not write system settings. After the user
	 * confirms, it opens the system page for this package with REQUEST_WRITE_SETTINGS, and
	 * onActivityResult continues with the remembered type and track; declining or cancelling
	 * clears them.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		permissionRequestType = type;
		permissionTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								// Open the system screen to allow writing settings
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.bramelio.lagump3letralirik"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								// Clear the permission request
								permissionRequestType = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Clear the permission request
						permissionRequestType = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	/**
	 * Empty or null messages are ignored. The Toast is created once with empty text and then only
	 * has its text replaced.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

	/**
	 * A color of -1 means derive it from the toolbar theme's control color; any other value is
	 * used as given. With -1 and no toolbar theme, primaryColor keeps its previous value, at first
	 * translucent white. iconColor is the theme's inactive variant of primaryColor, or
	 * primaryColor itself without a theme. Transport buttons and labels take primaryColor; the two
	 * indicators take iconColor until updateShuffleIcon or updateRepeatIcon tints them again.
	 */
	private void applyThemeColor(int color)
	{
		if (color == -1)
		{
			int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resourceId != 0)
			{
				color = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, resourceId));
				primaryColor = color;
			}
		}
		else
			primaryColor = color;

        iconColor = primaryColor;
        int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0)
        {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, resourceId), primaryColor);
        }

		// Set color for the controls
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(primaryColor);

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(primaryColor);

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
			indicatorShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
			indicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		timeView = (TextView) findViewById(R.id.time_total);
		if (timeView != null)
			timeView.setTextColor(primaryColor);
	}

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for ringtones, the device has telephony; each failure
     * shows its own long toast. Only when all pass is the work handed to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int type)
    {
        // The sound file must be copied to external storage
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (track != null)
                {
                    // A live stream has no single file that could be copied to storage.
                    if (track.type.isLiveStream())
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSetSoundLabel(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    else
                    if (! hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    {

                        // SetRingtoneService gets the item, the playlist's folder and the
                        // RingtoneManager type, and reports through broadcasts that
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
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
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSetSoundLabel(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setCurrentTimeText(String text)
    {
        // Seek time
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);

	}

    /**
     * Moves the playlist cursor, installs this playlist in the service and sends the play action
     * with the index. The item comes from the adapter, so nothing is sent before the list has an
     * adapter or for an index it cannot resolve. If the service is not bound yet, the same intent
     * is used to bind, and onServiceConnected refreshes the controls later.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(index);

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Start playback of the track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", index);
            startService(intent);

			// Clearing the cached title view makes updateSeekBar take the new title from the
			// service, since its check treats a null view as no title shown.
			this.trackTitleView = null;
            if (! serviceBound)
            {
                // Bind to the service
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException,
     * and setRingtone only receives the three handled types.
     */
    private String getSetSoundLabel(int type)
    {
        int titleResId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                titleResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                titleResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                titleResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(titleResId);
    }

    private String statusText;
    /**
     * statusText is kept even when the view is missing; it is saved in the instance state and
     * compared with the no_track text to decide when to replace or clear the title.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

		if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through Audio447173_PlaylistManager. It
     * creates an empty playlist with the name, modes and owner class, hands it over through the
     * manager's static setter, then sends the EXPAND intent with the array ids and the JSON file
     * name, which is saved after expanding. The result arrives as a PLAYLIST_EXPANDED broadcast,
     * which stops the spinner started here.
     */
    private void expandPlaylist()
	{
		// Expand the playlist from the resource
		Intent intent = new Intent("com.bramelio.lagump3letralirik.Audio447173.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio447173_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio447173/playlist_9";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Playlist playlist = builder.build();
		Audio447173_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio447173_track_files);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio447173_track_titles);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio447173_track_descriptions);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio447173_track_types);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio447173_playlist.json");
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Gate used throughout: true only when a service exists and its playlist is the same playlist
	 * as this screen's. Service broadcasts and transport buttons act on this screen only while it
	 * holds.
	 */
	private boolean isCurrentPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Attaches the playlist to the list, creating the adapter on first use and swapping its
	 * playlist later, then restores the scroll position. Pending autoplay starts only if the
	 * service is stopped, or paused on a different playlist, so a track that is playing is not
	 * interrupted; a pending track index is cleared either way.
	 */
	private void refreshPlaylistView()
	{
		if (this.recyclerView == null)
		{
			// Activity view may have been destroyed already
			return;
		}

		// Apply the playlist to the view
		if (this.recyclerView.getAdapter() == null)
		{
			// Create the adapter and set on the view
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio447173));
		}
		else
		{
			// This is only a reload
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Automatically start playback of this item
				boolean isNewPlaylist = ! playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && isNewPlaylist) )
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				// Automatically start playback of the first track
				boolean isNewPlaylist = ! playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && isNewPlaylist) )
				{
					playTrack(0);
				}
			}
			else
				return;

			autoPlayFirst = false;
		}
	}

	/**
	 * Shared by name rather than per activity, so repeat and shuffle preferences are read from the
	 * same file wherever it is opened under this name.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.bramelio.lagump3letralirik.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins. loadSavedRepeatMode falls back to OFF's name when nothing is
	 * stored, so the playlist, service and OFF chain below only runs when getSharedPreferences
	 * returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = loadSavedRepeatMode();
		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}

		return result;
	}

	/**
	 * Same order as getRepeatMode: saved preference, then this playlist, then the service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = loadSavedShuffleMode();
		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	/**
	 * Returns null only when there is no preferences object; a missing key yields OFF.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences prefs = getAudioPreferences();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREFKEY_REPEAT_MODE,
				Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		SharedPreferences prefs = getAudioPreferences();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PREFKEY_SHUFFLE_MODE,
				Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

    /**
     * Uses the activity's own getPreferences file, not the shared audio preferences; with no saved
     * value the list scrolls to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, together with the
     * playlist's player state name and current index. Example: rows 4 to 9 fully visible store
     * listIndex 4.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisibleListItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleListItemIndex == RecyclerView.NO_POSITION)
            {
                firstVisibleListItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleListItemIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 (M) apps may write settings without asking, so the result is true; from M it
     * depends on Settings.System.canWrite.
     */
    private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * False only when the TelephonyManager reports no phone type; without a TelephonyManager the
	 * device is treated as having phone hardware.
	 */
	private boolean hasPhoneHardware()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null)
			return telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		else
			return true;
	}

	private static boolean isExternalStorageMounted()
	{
		// Get the external storage state
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Without a menu item yet, the request is remembered in refreshAnimating so
	 * onCreateOptionsMenu can start the animation later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			this.refreshAnimating = false;
		}
		else
			this.refreshAnimating = true;
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		refreshAnimating = false;
	}

    /**
     * Brings the control bar in line with the service. When this playlist is the active one it
     * enables the seek bar, sets its maximum to the duration, shows position and total time,
     * restarts the one-second updater while playing and installs the seek listener. Otherwise it
     * disables the bar, shows 0:00 and the no_track title, stops blinking and redraws the list.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isCurrentPlaylistActive())
        {
            seekBar.setEnabled(true);

			if (audioService.hasTrack())
			{
				// Set the maximum and current value
				seekBar.setMax(audioService.getDuration());

				// The service's text replaces the title only when none is shown yet or the title
				// is the no_track text, so an error message set from a broadcast is not
				// overwritten here.
				if (trackTitleView == null || this.statusText == null ||
						this.statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());

				int seekPos = audioService.getCurrentPosition();
				String timeText;
				if (seekPos != -1)
				{
					seekBar.setProgress(seekPos);
					timeText = TimeFormat.format(seekPos);
				}
				else
				{
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);

				int totalSeconds = audioService.getDuration();
				// A duration of -1 means none is known and is shown as 0:00.
				if (totalSeconds != -1)
				{
					timeText = TimeFormat.format(totalSeconds);
				}
				else
				{
					timeText = "0:00";
				}
				setTotalTimeText(timeText);

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);

            }
            else
            {
                seekBar.setProgress(0);
            }

            // Handle seeks by the user
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // Do Nothing
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    // Do Nothing
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user seek the service, and only while this playlist is
                    // active; otherwise just the label follows the thumb. Calls to setProgress
                    // from code arrive with fromUser false and are ignored.
                    if (fromUser && audioService != null)
                    {
                        if (isCurrentPlaylistActive())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            String timeText;
            timeText = "0:00";
            setCurrentTimeText(timeText);
            setTotalTimeText(timeText);

            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent is
     * sent.
     */
    private void savePlaylist()
    {
		// Save the playlist to the file
		Intent intent = new Intent("com.bramelio.lagump3letralirik.Audio447173.PlaylistManager.action.SAVE", null, this,
				Audio447173_PlaylistManager.class);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio447173_playlist.json");
		Audio447173_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

    /**
     * Does nothing until the time label has been found, since the label is what it makes visible
     * again.
     */
    private void stopBlinking()
    {
        if (this.blinker != null && this.currentTimeView != null)
        {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other tap starts that track through playTrack.
     */
    @Override
	public void onItemClick(int position)
	{
		if (position < 0)
			// Invalid item
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Entries use the track position as item id so onContextItemSelected can recover the index.
	 * The track-info entry appears only when the item exists, and the ringtone entry also needs
	 * phone hardware.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (this.ringtoneEnabled && hasPhoneHardware())
            {
                // Add option to set item as phone ringtone
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled)
            {
                // Add option to set item as notification sound
                menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled)
            {
                // Add option to set item as alarm sound
                menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled)
            {
                // Add option to share item via text message, etc.
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }

        }
	}

	/**
	 * Dispatches a context-menu choice by group id, with the item id taken as the track index.
	 * Unknown groups and an id of -1 go to the superclass; handled groups return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			int group = item.getGroupId();
			switch (group)
			{
				// Showing DIALOG_GETTING_TRACK_INFO is what starts the fetch: onPrepareDialog
				// reads trackInfoItem and launches the matching task.
				case MENU_GROUP_TRACK_INFO:
					if (playlist != null)
					{
						// Need title for display
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				// Writing system settings is checked first; only when it is allowed does the flow
				// move on to the storage permission in setSoundWithPermission.
				case MENU_GROUP_SET_RINGTONE:
					if (this.ringtoneEnabled)
					{
						if (canWriteSettings())
							setSoundWithPermission(MENU_GROUP_SET_RINGTONE, trackIndex);
						else
							requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, trackIndex);
					}
					break;

				case MENU_GROUP_SET_NOTIFICATION:
					if (this.notificationEnabled)
					{
						if (canWriteSettings())
							setSoundWithPermission(MENU_GROUP_SET_NOTIFICATION, trackIndex);
						else
							requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION, trackIndex);
					}
					break;

				case MENU_GROUP_SET_ALARM:
					if (this.alarmEnabled)
					{
						if (canWriteSettings())
							setSoundWithPermission(MENU_GROUP_SET_ALARM, trackIndex);
						else
							requestWriteSettingsPermission(MENU_GROUP_SET_ALARM, trackIndex);
					}
					break;

				// Shares the track description as plain text; when describeTrack returns nothing
				// the app name is used. A missing playlist or item shows an error toast instead of
				// opening the chooser.
				case MENU_GROUP_SHARE:
					if (shareEnabled)
					{
						Intent intent = null;
						int messageId = 0;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								String text = describeTrack(audioItem);

								if (text.length() == 0)
									text = getString(R.string.listening_to, AppNameResolver.getName(this, defaultColor));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
								messageId = R.string.error_could_not_get_selected_item;
						}
						else
							messageId = R.string.error_no_playlist;

						if (messageId != 0)
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						if (intent != null)
							startActivity(intent);
					}
					break;

                // Downloads a non-live, downloadable track and passes a PendingIntent that would
                // play it through AudioService. The play intent carries the track index, playlist
                // id, manager action prefix and title, plus a nested PendingIntent that reloads
                // the saved playlist. A bound cache service gets the download directly; otherwise
                // a DOWNLOAD intent with AUTOPLAY true starts the cache service.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                (! audioItem.type.isLiveStream()))
                        {
                            // Extras are not part of PendingIntent identity, so reusing a request
                            // code with an equal intent would hand back an existing PendingIntent
                            // with its old extras; RequestCodes.next gives each one its own code.
                            int requestCode = RequestCodes.next();

                            // Create an intent to trigger playback
                            Playlist savePlaylist = playlist;
                            String title = audioItem.title;

							// This will get sent to AudioService
							Intent playIntent = new Intent("com.bramelio.lagump3letralirik.audio.action.PLAY", null,
									this, AudioService.class);
							playIntent.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
							if (savePlaylist != null)
								playIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_ID", savePlaylist.id);
							playIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_MANAGER_PREFIX",
									Audio447173_PlaylistManager.getActionPrefix());
							if (title != null && ! title.isEmpty())
								playIntent.putExtra("com.bramelio.lagump3letralirik.extra.TITLE", title);

							// Intent to load the saved playlist
							Intent loadPlaylistIntent = Audio447173_PlaylistManager.createLoadIntent(this,
									"Audio447173_playlist.json");
							playIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(),
											loadPlaylistIntent, 0));

							PendingIntent pendingIntent =
									PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true,
                                            pendingIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;

                // Download without playback: a bound cache service queues it, otherwise the cache
                // service is started with AUTOPLAY false. Live streams and items that are not
                // downloadable are skipped.
                case MENU_GROUP_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
						{
							if (audioCacheService == null)
							{
								// This will download without starting playback when complete
								Intent cacheIntent = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
							else
								audioCacheService.queueDownload(audioItem.uri);
						}
					}
					break;

				// Cancelling needs the bound cache service; without it the choice is silently
				// ignored.
				case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
					break;

				case MENU_GROUP_PLAY:
				case MENU_GROUP_RESUME:
                    playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;

                // Pause and stop act only when the chosen track is the current one of the playlist
                // the service is playing, so other rows do not affect playback.
                case MENU_GROUP_PAUSE:
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;

                case MENU_GROUP_STOP:
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						// Stop the currently playing track
						Intent stopIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;

                // Rewinds the track to zero: a track playing in this playlist is also seeked to 0,
                // and the cache's stored progress for its uri is reset whenever the cache service
                // is bound. The list is redrawn only if something changed.
                case MENU_GROUP_RESET:
                {
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
                }

				// Deletes the cached file, directly through the bound cache service or with a
				// DELETE intent when it is not bound.
				case MENU_GROUP_DELETE_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent cacheIntent = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                            else
                                audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Returning from the system settings page: if writing settings is now allowed, a pending sound
	 * request continues to the storage permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
			{
				// Check if permission was granted
				if (canWriteSettings())
				{
					if (this.permissionRequestType != -1 && this.permissionTrackIndex != -1)
						setSoundWithPermission(this.permissionRequestType, this.permissionTrackIndex);
				}
				else
				{
					this.permissionRequestType = -1;
					this.permissionTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    /**
     * Handles the control bar. Play, pause and stop send intents to the service; prev and next do
     * so only while this playlist is active and otherwise move the local cursor and redraw. The
     * two indicators toggle shuffle and cycle repeat.
     */
    @Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int i = view.getId();

			if (i == R.id.play)
			{
				if (audioService != null)
				{
					// Send a service control message to start playing a track
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					// This will get sent to AudioService
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Resumes at the playlist's current index, or 0 when there is no playlist.
					playIntent.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);

					// Start the service
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else
			if (i == R.id.pause)
			{
				if (audioService != null)
				{
                    Intent playIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(playIntent);
                }
			}
			else
			if (i == R.id.stop)
			{
				if (audioService != null)
				{
                    Intent playIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(playIntent);
                }
			}
			else
			if (i == R.id.prev)
			{
				// Another playlist is playing or there is no service, so only this playlist's
				// cursor moves and the list redraws to show it.
				if (isCurrentPlaylistActive())
				{
                    Intent previousIntent = new Intent(audioService.getRewindAction(), null,
                            this, audioService.getClass());
                    startService(previousIntent);
                }
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else
			if (i == R.id.next)
			{
				if (isCurrentPlaylistActive())
				{
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                }
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else
			if (i == R.id.indicator_shuffle)
			{
				// Two-state toggle: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL,
				// each with its toast.
				Playlist.ShuffleMode currentMode = getShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else
			if (i == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
                // new mode.
                String toastMessage = "";
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode)
                {
                    case OFF:
                        toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
                        break;

                    case ONE_TRACK:
                        toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
                        break;

                    case ALL_TRACKS:
                        toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
                        break;
                }
            }
		}
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged; the title text color is always
	 * passed to applyThemeColor as the new primary color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
	{
		if (swatchColor != -1)
		{
			// Apply the chosen color to the controls layout's background
			toolbarColor = swatchColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}

		// Apply the theme color
		applyThemeColor(titleTextColor);
	}

    /**
     * Builds the screen: inflates the control bar, wires the buttons, sets up the list and
     * restores saved dialog and title state. It then obtains the playlist: an expandable one is
     * requested from the playlist manager, and the result arrives later by broadcast; otherwise it
     * is built at once from resource arrays and shown. The service itself is bound later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		// Initialize the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio447173_activity_title);

		// The control bar is inflated into the ViewStub at runtime; if inflation yields nothing,
		// the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
        {
			stub.setLayoutResource(R.layout.music_controls);

			// 'Inflate' the stub without replacing its id
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up controls for user actions
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
            defaultColor = AppNameResolver.getAppNameResId(this);

		boolean skipTransaction = false;

        // Restores the dialog fields, title, refresh flags and expandability saved in
        // onSaveInstanceState; the keys must match the ones written there.
        if (savedInstanceState != null)
        {
			// Restore the state saved before the activity was recreated
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A track-info dialog that was showing or being fetched marks the restore, which makes
			// the playlist load below use a zero age limit instead of one day.
			skipTransaction = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			if ((trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null)
            {
                skipTransaction = true;
            }

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The autoplay index is read only on a fresh start; after recreation the saved state takes
		// over and autoPlayTrack stays -1.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is not already loading or expanding, the playlist is requested or built
		// here; when it is, its broadcast will deliver the result, and only the flags and spinner
		// are set.
		if (! Audio447173_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Check if the playlist must be expanded from the resources
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio447173_track_types,
					R.array.Audio447173_track_files);

			if (playlistExpandable)
			{
				// Load the saved playlist
				needRefresh = true;
				// 60*60*24*1000 = 86,400,000 ms, one day; 0 is passed instead after a restore
				// involving the track-info dialog.
				loadPlaylist(skipTransaction ? 0 : 60 * 60 * 24 * 1000);
			}
			else
			{
				// Create a playlist to use with our recycler view
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio447173/playlist_9";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio447173_track_files, R.array.Audio447173_track_titles,
						R.array.Audio447173_track_descriptions, R.array.Audio447173_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// Expandability is computed only on a fresh start, since a restored state already
			// carries it.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio447173_track_types,
						R.array.Audio447173_track_files);
				needRefresh = playlistExpandable;
			}

            // See if the playlist is expanding in the Audio447173_PlaylistManager
            if (Audio447173_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume buttons only affect audio
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display ads if available
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation time is stored in displayRotation.
        if (display != null)
			displayRotation = display.getRotation();

		// Make sure we theme now
		applyThemeColor(-1);
    }

    /**
     * Builds the two managed dialogs: the track-info dialog around an inflated layout whose rows
     * onPrepareDialog fills, and an indeterminate progress dialog shown during the fetch. OK and
     * cancel both clear showingTrackInfo so a recreated activity does not reopen it.
     */
    @Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				result = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and removes the dialog, so
                // a later showDialog creates and prepares it afresh.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
					public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                result = dialog;
                break;
            }

        }

		if (result == null)
			result = super.onCreateDialog(id);

		return result;
	}

	/**
	 * Keeps or removes the share and refresh items according to shareActionShown and needRefresh,
	 * and starts a refresh animation that was requested before this menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareActionShown)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is set only when the refresh item is kept, so startRefreshAnimation and
        // stopRefreshAnimation skip the menu otherwise.
        if (needRefresh)
		{
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
		else
		{
			refreshItem = null;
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

	/**
	 * Cancels a running metadata task so its listener has no activity to update; audioService is
	 * dropped, and unbinding has already happened in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.trackInfoItem = null;
		this.audioService = null;

		super.onDestroy(); // Always call the superclass
	}

	/**
	 * Handles the options menu. Repeat entries need a playlist to count as handled; stop sends the
	 * stop action when a service exists; refresh saves the list position and expands the playlist
	 * again; share builds a listening_to text.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// Stop the audio playback service
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// With a track loaded in the service, the text uses its now-playing title (unless it
			// is the no_track text) plus the uri for url items; otherwise it describes this
			// playlist's current track, and if still empty it names the app.
			case R.id.share:
                String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					// See what is currently playing
					String statusTitle = audioService.getNowPlayingText();
					if (statusTitle != null && statusTitle.length() > 0 &&
							! statusTitle.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, statusTitle);

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrl())
					{
						if (text.length() > 0)
							text = text + " ";

						text = text + audioItem.uri;
					}
				}
                else
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeTrack(playlist.getCurrentItem());
                }

				if (text.length() == 0)
					text = getString(R.string.listening_to, AppNameResolver.getName(this, defaultColor));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
				break;
		}

		return handled ? handled : super.onOptionsItemSelected(item);
	}

	/**
	 * The list position is saved on every pause so restoreListPosition can return to it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

        saveListPosition();

        configRetained = false;

	}

	/**
	 * Runs each time a managed dialog is shown. For the track-info dialog it fills the title and
	 * shows only the artist, album, year, stream and description rows whose text is non-empty. For
	 * the progress dialog it starts the metadata fetch for trackInfoItem, or posts a dismiss when
	 * no item is set.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (this.showingTrackInfo && trackInfoView != null)
				{
					TextView textView;
					View heading;
					View line;

					// Track title is displayed prominently
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
						textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                                this.trackInfoTitle : getString(R.string.track_has_no_title));

                    // Each optional row has a heading, a divider line and a text view; all three
                    // are shown or hidden together so no empty heading remains.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(this.trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
                    heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
                    heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(this.trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
                    heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
						}
						else
							break;
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
						break;
					}

                    // Reached only when description text was shown; the breaks in the description
                    // branch leave the switch otherwise, so the scroll position is restored only
                    // in that case.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Restore the scroll position after the text is laid out
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
				else
					return;
				break;

            // Starts the metadata fetch for the stored item. Live streams use TrackInfoLoader,
            // assets use AssetInfoTask and other files use FileInfoTask. Each result reopens the
            // track-info dialog on the main thread.
            case DIALOG_GETTING_TRACK_INFO:
            {
                // The item is copied into a final local so listeners and posted runnables keep
                // this item even if the field is cleared meanwhile.
                final AudioItem trackInfoItem = this.trackInfoItem;
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLiveStream()) {
                        // Streams already found unusable go straight to onTrackInfoLoaded with the
                        // empty result instead of querying again.
                        if (this.isNewBadHtml(trackInfoItem.uri)) {
                            this.trackInfoItem = trackInfoItem;

                            // Gather the stream metadata
                            TrackInfoLoader streamInfoTask = new TrackInfoLoader(new Audio447173StreamInfoListener(this, trackInfoItem));
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackInfoItem.uri});
                        } else {
                            // Bad HTML was found earlier, do not try again
                            onTrackInfoLoaded(trackInfoItem, TrackInfo.empty());
                        }
                    } else {
                        this.trackInfoItem = trackInfoItem;
                        TrackInfoListener trackInfoListener = new Audio447173TagInfoListener(this, trackInfoItem);

                        if (trackInfoItem.isAsset()) {
                            // The file is in the application assets
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                            this.trackInfoTask = assetInfoTask;

                            try {
                                // A non-empty playlist folder prefixes the asset name, e.g. folder
                                // "music" and uri "a.mp3" open "music/a.mp3" through
                                // AssetManager.openFd.
                                String filename = trackInfoItem.uri;
                                String sourceFolder = this.playlist != null ? this.playlist.folder : null;
                                if (sourceFolder != null && ! "".equals(sourceFolder))
                                    filename = sourceFolder + "/" + filename;

                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                // An asset that cannot be opened clears the fetch state and posts
                                // a failure runnable, so the callback runs on the UI thread after
                                // this method returns.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio447173TrackInfoFailure(this, trackInfoItem));
                                }
                            }
                        } else {
                            // Anything that is neither a live stream nor an asset is treated as a
                            // file path or uri and read by FileInfoTask.
                            FileInfoTask fileInfoTask = new FileInfoTask(trackInfoListener);
                            this.trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{trackInfoItem.uri});
                        }
                    }
                } else {
                    // A progress dialog shown without an item has nothing to fetch, so a dismiss
                    // runnable is posted to close it.
                    if (handler != null) {
                        handler.post(new Audio447173TrackInfoDismiss(this));
                    }
                    return;
                }
                break;
            }

			default:
				return;
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes before the menu
	 * is displayed; an unknown repeat mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update shuffle mode menu items
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		// Update repeat mode menu items

        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                MenuItem menuItemToCheck;
                switch (repeatMode) {
                    case OFF:
                    default:
                        menuItemToCheck = subMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        menuItemToCheck = subMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        menuItemToCheck = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                }

                if (menuItemToCheck != null)
                    menuItemToCheck.setChecked(true);
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the menu group passed by setSoundWithPermission, so it selects the sound
	 * type, and the track comes from permissionTrackIndex. Only a granted first result sets the
	 * sound; the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case MENU_GROUP_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case MENU_GROUP_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case MENU_GROUP_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Clear the permission request
		this.permissionRequestType = -1;
		this.permissionTrackIndex = -1;
	}

    /**
     * For an expandable playlist, the manager's status picks the reload path: an expanded playlist
     * is expanded again and a saved one is reloaded with a one-day age limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

		if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio447173_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// Expand the playlist again
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
            {
                // Load the saved playlist
                loadPlaylist(1000 * 60 * 60 * 24);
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
		this.configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Writes the keys that onCreate reads back. The scroll offset is read from the live track-info
     * view only while the dialog is showing; otherwise the previous trackInfoScrollY is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && trackInfoView != null)
		{
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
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

    /**
     * Binds to AudioService if not yet bound or requested, registers the three local receivers and
     * refreshes the control bar. Binding with BIND_AUTO_CREATE creates the service without
     * startService; playback starts later through startService intents.
     */
    @Override
	public void onStart()
	{
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service if it isn't already bound
        if (! serviceBound && ! bindRequested)
        {
            bindRequested = true;

            // Create (but don't start yet) the audio service
            Intent intent = new Intent("com.bramelio.lagump3letralirik.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

		// Register a broadcast receiver with an intent filter
		if (this.audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.bramelio.lagump3letralirik.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.bramelio.lagump3letralirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.bramelio.lagump3letralirik.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.bramelio.lagump3letralirik.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.bramelio.lagump3letralirik.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
		}

        // Register a broadcast receiver for results of ringtone assignment
        if (this.setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bramelio.lagump3letralirik.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

		// Listen for playlist update messages
		if (this.playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.bramelio.lagump3letralirik.Audio447173.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.bramelio.lagump3letralirik.Audio447173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.bramelio.lagump3letralirik.Audio447173.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.bramelio.lagump3letralirik.Audio447173.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.bramelio.lagump3letralirik.Audio447173.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

        this.updateSeekBar();
	}

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache task, stops blinking, unbinds, unregisters the receivers,
     * forgets cached views and stops the refresh animation.
     */
    @Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist if not handled by the Audio447173_PlaylistManager service
		if (this.playlistExpandable && ! Audio447173_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (this.cacheTask != null)
		{
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

        stopBlinking();
        // bindRequested covers a bind whose connection has not been reported yet, so that
        // connection is released too.
        if (this.serviceBound || this.bindRequested)
        {
            unbindService(playerConnection);
            this.serviceBound = false;
            bindRequested = false;
        }

		if (this.audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
        if (this.setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

		if (this.playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// These are re-acquired when active again
		this.trackTitleView = null;
		this.seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Receives AudioService broadcasts and updates the control bar. Every broadcast is ignored
	 * unless this screen's playlist is the one the service plays.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			if (! isCurrentPlaylistActive())
			{
				// This broadcast isn't for this activity
				return;
			}

			if ("com.bramelio.lagump3letralirik.broadcast.STATE_CHANGED".equals(intentAction))
			{
				String extraValue = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.STATE");
				intent.getIntExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);

				// The state extra is an enum constant's name; valueOf throws for text that is not
				// one, and a missing extra is passed to valueOf as null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extraValue);
				switch (state)
				{
					// Stopped: reset position and buttons, stop blinking, and clear the title
					// unless it already shows the no_track text.
					case Stopped:
						// Try re-finding the seekBar
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						// Make sure the seek bar is initialized correctly
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
						break;

					// Preparing shows the pause button already, so the user can stop a track that
					// is still loading.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// Paused shows the play button and starts the blinking time label.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
				}

				// Every state change redraws the list, since rows show the state of the current
				// track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			if ("com.bramelio.lagump3letralirik.broadcast.POSITION_CHANGED".equals(intentAction))
			{
				if (seekBar != null)
				{
					// The position extra defaults to 0 when missing and is shown through
					// TimeFormat.format like the updater's values.
					int seconds = intent.getIntExtra("com.bramelio.lagump3letralirik.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seconds);

					setCurrentTimeText(TimeFormat.format(seconds));
				}
			}
			else
			if ("com.bramelio.lagump3letralirik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
			{
                // An empty text shows the no_track title; with the service stopped and a real
                // title on screen, the title is cleared instead of being replaced.
                String nowPlaying = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else
                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        ! statusText.equals(getString(R.string.no_track)))
                {
                    // Clear the text when playback has stopped
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
			}
			else
            if ("com.bramelio.lagump3letralirik.broadcast.TRACK_CHANGED".equals(intentAction))
            {
                // Nothing to do when the track changes

            }
            else
			if ("com.bramelio.lagump3letralirik.broadcast.ERROR".equals(intentAction))
			{
				String errorMessage = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_SET".equals(intentAction))
			{

			}
			else
			if ("com.bramelio.lagump3letralirik.SetRingtoneService.ERROR".equals(intentAction))
			{

			}
		}
	}

	/**
	 * Handles playlist manager broadcasts. Loaded and expanded results become this screen's
	 * playlist, keep the saved modes, are applied to the service and shown; a failed load triggers
	 * an expansion; an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			boolean playlistLoaded = true;

			if ("com.bramelio.lagump3letralirik.Audio447173.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
			{
				// playlistLoaded is false whenever there is no service or the service uses another
				// playlist, which also keeps the later audioService calls from running without a
				// service.
				if (audioService == null || (audioService.getPlaylist() != null &&
						! audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					// The service is not using this playlist
					playlistLoaded = false;
				}

				// Modes are read before the playlist is replaced, so any fallback comes from the
				// previous playlist and not from the loaded one.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio447173_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Make sure modes are correct after loading the playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// applyPlaylistToService moves the playing track's position into the loaded
					// playlist before it is installed.
					applyPlaylistToService(playlist);

					// Make sure the user sees the loaded playlist
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist is saved again right away.
					savePlaylist();

                    if (playlistLoaded)
                    {
                        // Apply the selected playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Set the UI to match the service state
					updateSeekBar();

					// Resume blinking when paused
					if (audioService != null && isCurrentPlaylistActive() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else
			if ("com.bramelio.lagump3letralirik.Audio447173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // The playlist could not be loaded, so expand and save it
                expandPlaylist();
            }
            else if ("com.bramelio.lagump3letralirik.Audio447173.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
			{
				// Same steps as the loaded case, without saving, and with the refresh spinner
				// stopped afterwards.
				if (audioService == null || (audioService.getPlaylist() != null &&
						! audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					// The service is not using this playlist
					playlistLoaded = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio447173_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Make sure modes are correct after loading the playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);

					// Make sure the user sees the loaded playlist
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

                    if (playlistLoaded)
                    {
                        // Apply the selected playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

				stopRefreshAnimation();
			}
			else
			if ("com.bramelio.lagump3letralirik.Audio447173.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
			{

			}
			else
			if ("com.bramelio.lagump3letralirik.Audio447173.PlaylistManager.broadcast.ERROR".equals(intentAction))
			{
				// The status extra is an enum constant's name; only ERROR_EXPANDING has an effect,
				// stopping the spinner.
				String statusEnum = intent.getStringExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.STATUS");
				if (statusEnum != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusEnum);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

    /**
     * Background pass that reconciles cache records with files on disk and with what is playing,
     * then redraws the list if any record changed. activity has to be set before execute, because
     * every step reads the playlist and services through it.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        Audio447173 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Collects whether any record changed; it becomes the task's result and onPostExecute
            // redraws only when it is true.
            boolean needRefresh = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null)
            {
                // The download flag is read once per pass. Local files are checked whatever the
                // network state.
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                CacheItem item;

                // Scan the current playlist, verify what is cached and start queued downloads
                if (this.activity.audioService != null)
                {
                    boolean isPlaylistActive = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // With another playlist active, AudioItem.empty() stands for the current track
                    // so no item here matches it.
                    AudioItem currentTrack = isPlaylistActive ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = this.activity.playlist.size();
                    for (int i = 0; i < itemCount; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String audioFileUri = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                        // Check if the file has been downloaded before
                        if (this.activity.audioCacheService.containsItem(audioFileUri))
                        {
                            item = this.activity.audioCacheService.getItem(audioFileUri);
                            // A complete record whose file is gone loses its complete flag; a
                            // DOWNLOADED record becomes complete if its file exists, and otherwise
                            // falls back to NONE.
                            if (item.complete)
                            {
                                // Track is downloaded, check that the file is still there
                                boolean isCached = this.activity.isCachedFile(item.fileName);

                                if (! isCached)
                                {
                                    // Items were downloaded but have been deleted locally
                                    this.activity.audioCacheService.setItemComplete(audioFileUri, false);
                                    needRefresh = true;
                                }
                            }
                            else
                            {
                                // Track is not marked as complete but the file may now be local
                                if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Verify that the file is on the device
                                    boolean isCached = this.activity.isCachedFile(item.fileName);

                                    if (isCached)
                                    {
                                        this.activity.audioCacheService.setItemComplete(audioFileUri, true);
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setItemState(audioFileUri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    needRefresh = true;
                                }
                            }

                            // Queued items start downloading when downloads are allowed; items
                            // still marked PLAYING or STREAMING that are not the current track of
                            // the active playlist become STOPPED.
                            CacheItem.CacheState cacheItemState = item.state;
                            if (downloadAllowed && cacheItemState == CacheItem.CacheState.QUEUED)
                            {
                                // Start downloading queued items
                                if (audioItem.isDownloadable() && (! audioItem.type.isLiveStream()))
                                    this.activity.audioCacheService.queueDownload(audioItem.uri);
                            }
                            else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                                    cacheItemState == CacheItem.CacheState.STREAMING) &&
                                    (! isPlaylistActive || ! isCurrentTrack))
                            {
                                // Track is no longer playing, update the state
                                this.activity.audioCacheService.setItemState(audioFileUri,
                                        CacheItem.CacheState.STOPPED);

                                needRefresh = true;
                            }
                        }

                        // Update playing track information
                        if (isPlaylistActive && isCurrentTrack)
                        {
                            // The current track of the active playlist is marked STREAMING,
                            // PLAYING or PAUSED from the service's state; a stopped service leaves
                            // its record as it is.
                            if (this.activity.audioService.isPlaying())
                            {
                                if (this.activity.audioService.isStreaming())
                                    this.activity.audioCacheService.setItemState(audioFileUri,
                                            CacheItem.CacheState.STREAMING);
                                else
                                    this.activity.audioCacheService.setItemState(audioFileUri,
                                            CacheItem.CacheState.PLAYING);

                                needRefresh = true;
                            }
                            else if (this.activity.audioService.isPaused())
                            {
                                this.activity.audioCacheService.setItemState(audioFileUri,
                                        CacheItem.CacheState.PAUSED);

                                needRefresh = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; no play states are changed and
                    // no queued downloads start.
                    int itemCount = this.activity.playlist.size();

                    for (int i = 0; i < itemCount; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String audioFileUri = audioItem.uri;

                        // Determine if each file has been downloaded before
                        if (! this.activity.audioCacheService.containsItem(audioFileUri))
                            continue;
                        item = this.activity.audioCacheService.getItem(audioFileUri);

                        if (item.complete)
                        {
                            boolean isCached = this.activity.isCachedFile(item.fileName);

                            if (isCached)
                                continue;

                            // Items were downloaded but have been deleted locally
                            this.activity.audioCacheService.setItemComplete(audioFileUri, false);
                            needRefresh = true;
                        }
                        else
                        {
                            if (item.state != CacheItem.CacheState.DOWNLOADED)
                                continue;

                            boolean isCached = this.activity.isCachedFile(item.fileName);

                            if (isCached)
                            {
                                this.activity.audioCacheService.setItemComplete(audioFileUri, true);
                            }
                            else
                            {
                                this.activity.audioCacheService.setItemState(audioFileUri,
                                        CacheItem.CacheState.NONE);
                            }

                            needRefresh = true;
                        }
                    }
                }
            }
            else if (this.activity.playlist != null)
            {

            }

            // The boolean is boxed to Boolean, which onPostExecute unboxes.
            return needRefresh;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Redraw the list if any items have changed
            boolean needRefresh = (Boolean) result;
            // A cancelled task never redraws, even if it changed records before being cancelled.
            if (! isCancelled() && needRefresh)
            {
                if (this.activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
            // Do Nothing

        }
    }
}
